/*
 * SSLSocketFactory that asks a trust policy about the remote host of each socket. It then
 * delegates to a trusted factory from SslSupport or to a plain default factory. Sockets created
 * for a known host or address come back wrapped in SslSocketWrapper. When no remote address exists
 * yet, it returns a RoutingSslSocket holding one socket from each factory plus this factory, so
 * the choice can be made later. Cipher suite queries always go to the plain factory.
 */
package org.velriren.ee.agent.core.health.check;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.socket.RoutingSslSocket;
import org.velriren.ee.agent.core.health.check.socket.SslSocketWrapper;

/**
 * Implementation of SslSocketFactory that switches between two socket factories
 * based on whether a remote hostname can be trusted.
 *
 */
public class RoutingSocketFactory extends SSLSocketFactory {

	private static final Logger log = LoggerFactory.getLogger(RoutingSocketFactory.class);
	private static volatile RoutingSocketFactory instance;
	private final SSLSocketFactory plainFactory;
	private final SSLSocketFactory trustedFactory;
	private final ConditionProvider trustPolicy;

	/**
	 * Lazily builds one shared instance with SslSupport.INSTANCE as the trust policy. The volatile
	 * field and the second null check under the class lock keep concurrent first callers from
	 * building two.
	 */
	public static SocketFactory getInstance() {
		if (instance == null) {
			synchronized (RoutingSocketFactory.class) {
				if (instance == null) {
					instance = new RoutingSocketFactory(SslSupport.INSTANCE);
				}
			}
		}
		return instance;
	}

	public RoutingSocketFactory(ConditionProvider trustConditionProvider) {
		this(SslSupport.INSTANCE.getDefaultSocketFactory(), trustConditionProvider );
	}

	public RoutingSocketFactory(SSLSocketFactory defaultSocketFactory, ConditionProvider trustConditionProvider) {
		this.trustPolicy = trustConditionProvider;
		this.plainFactory = defaultSocketFactory;
		// The trusted factory always comes from SslSupport, whatever plain factory the caller
		// supplies.
		this.trustedFactory = SslSupport.INSTANCE.getTrustedSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return plainFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return plainFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, InputStream inputStream, boolean autoClose) throws IOException {
		// Without a remote address the trust decision cannot be made yet,
		// so both sockets are created and the choice is deferred
		if (socket.getInetAddress() == null) {
			Socket trustedSocket = trustedFactory.createSocket(socket, inputStream, autoClose);
			Socket plainSocket = plainFactory.createSocket(socket, inputStream, autoClose);
			return new RoutingSslSocket(this, trustedSocket, plainSocket);
		} else {
			// A connected socket already has a peer, so its address decides the factory now.
			return new SslSocketWrapper((SSLSocket) selectFactoryForAddress(socket.getInetAddress()).createSocket(socket, inputStream, autoClose));
		}
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Choosing by host name goes through HostInfo.fromHost, which may do a DNS lookup. An
		// unresolvable name is judged on the name alone, with a null address.
		return new SslSocketWrapper((SSLSocket) selectFactoryForHost(host).createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new SslSocketWrapper((SSLSocket) selectFactoryForHost(host).createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return new SslSocketWrapper((SSLSocket) selectFactoryForHost(host).createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return new SslSocketWrapper((SSLSocket) selectFactoryForAddress(address).createSocket(address, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return new SslSocketWrapper((SSLSocket) selectFactoryForAddress(address).createSocket(address, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket has no peer yet, so both delegates create one and RoutingSslSocket
		// receives both.
		return new RoutingSslSocket(this, trustedFactory.createSocket(), plainFactory.createSocket());
	}

	/**
	 * The policy's result is read through isEnabled, and debug logging shows each host with its
	 * outcome.
	 */
	public boolean isTrusted(HostInfo host) {
		boolean trusted = trustPolicy.evaluate(host).isEnabled();
		if (log.isDebugEnabled()) {
			log.debug("Is {} trusted? {}", host, trusted);
		}
		return trusted;
	}

	/**
	 * Uses the socket address's resolved IP when present, else its hostname, as
	 * HostInfo.fromSocketAddress decides.
	 */
	public boolean isTrusted(InetSocketAddress address) {
		return isTrusted(HostInfo.fromSocketAddress(address));
	}

	private SSLSocketFactory selectFactory(HostInfo host) {
		return isTrusted(host) ?  trustedFactory : plainFactory;
	}

	private SSLSocketFactory selectFactoryForHost(String hostname) {
		return selectFactory(HostInfo.fromHost(hostname));
	}

	private SSLSocketFactory selectFactoryForAddress(InetAddress address) {
		return selectFactory(HostInfo.fromAddress(address));
	}

}
