/*
 * Routes one SSL connection through either of two underlying sockets, picking the socket by a
 * trust check on the address passed to connect. Every overridden method wraps its operation in a
 * SocketCall and passes it to invoke. Until connect sets activeSocket, invoke runs the operation
 * on both wrapped sockets, so settings made early end up on whichever socket is picked. A bind
 * before connect is only recorded in bound and localAddress, and select applies it to the chosen
 * socket. Checked exceptions are tunnelled through UndeclaredThrowableException and unwrapped
 * again by invokeIO or invokeSocket.
 */
package org.velriren.ee.agent.core.health.check.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.RoutingSocketFactory;

/**
 * SSLSocket that holds two sockets and picks one at connect time, using the factory's trust check
 * on the target address. Until connect picks one, calls reach both sockets. After that, every
 * call goes to the chosen socket only, except close, which also closes the unchosen socket.
 */
public class RoutingSslSocket extends SSLSocket {
	/**
	 * Used only by select, to log at debug level when the connect target is not an
	 * InetSocketAddress.
	 */
	private static final Logger log = LoggerFactory.getLogger(RoutingSslSocket.class);

	/**
	 * Source of the routing decision; select asks its isTrusted on every connect call.
	 */
	private final RoutingSocketFactory selector;
	/**
	 * Wraps the trusted socket; it is chosen when isTrusted returns true, and before connect its
	 * result is the one invoke returns.
	 */
	private final SslSocketWrapper primarySocket;
	/**
	 * Wraps the untrusted socket; it is chosen for untrusted addresses and for any address that is
	 * not an InetSocketAddress.
	 */
	private final SslSocketWrapper secondarySocket;

	/**
	 * Null until connect assigns it; this class never resets it to null, and invoke and close both
	 * test it to tell the unconnected state from the connected one.
	 */
	private SSLSocket activeSocket;

	/**
	 * Set by bind and read by select; bind(null) still sets it, so select then passes null on to
	 * the chosen socket's bind.
	 */
	private boolean bound = false;
	private SocketAddress localAddress = null;

	/**
	 * Only wraps the two sockets and stores the factory; no I/O and no trust check happen here.
	 */
	public RoutingSslSocket(final RoutingSocketFactory ssf, final Socket trustedSocket, final Socket untrustedSocket) {
		selector = ssf;
		primarySocket = new SslSocketWrapper(trustedSocket);
		secondarySocket = new SslSocketWrapper(untrustedSocket);
	}

	/**
	 * Runs one operation and returns its result, wrapping any Exception, checked or unchecked, in
	 * UndeclaredThrowableException so that methods declaring no exceptions can still use it.
	 */
	private <E> E invoke(final SocketCall<? extends E> call) {
		try {
			// After connect only the chosen socket sees the call; the other socket gets nothing
			// more except the close in close.
			if (activeSocket != null) {
				return call.apply(activeSocket);
			}

			// Not connected yet: apply to both sockets, the primary one's result is returned
			call.apply(secondarySocket);
			return call.apply(primarySocket);
		} catch (final Exception e) {
			// Because the catch takes every Exception, an IllegalArgumentException from, for
			// example, setEnabledProtocols reaches the caller as an UndeclaredThrowableException,
			// not as itself.
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * For methods declaring IOException: rethrows the original IOException, including
	 * SocketException and SSL exceptions, which are subclasses; any other cause stays wrapped.
	 */
	private <E> E invokeIO(final SocketCall<? extends E> call) throws IOException {
		try {
			return invoke(call);
		} catch (final UndeclaredThrowableException e) {
			if (e.getUndeclaredThrowable() instanceof IOException) {
				throw (IOException) e.getUndeclaredThrowable();
			}
			throw e;
		}
	}

	/**
	 * For methods declaring only SocketException: an IOException that is not a SocketException,
	 * such as an SSLException, stays wrapped in UndeclaredThrowableException.
	 */
	private <E> E invokeSocket(final SocketCall<? extends E> call) throws SocketException {
		try {
			return invoke(call);
		} catch (final UndeclaredThrowableException e) {
			if (e.getUndeclaredThrowable() instanceof SocketException) {
				throw (SocketException) e.getUndeclaredThrowable();
			}
			throw e;
		}
	}

	/**
	 * Returns the chosen socket without assigning the field; connect stores it. The local variable
	 * shadows the field of the same name.
	 */
	private SSLSocket select(final SocketAddress socketAddress) throws IOException {
		SSLSocket activeSocket;
		if (socketAddress instanceof InetSocketAddress) {
			final InetSocketAddress addr = (InetSocketAddress) socketAddress;

			// A true result picks the trusted socket; false picks the untrusted one.
			if (selector.isTrusted(addr)) {
				activeSocket = primarySocket;
			} else {
				activeSocket = secondarySocket;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Address of type {} not supported, it will be validated by default", socketAddress.getClass());
			}

			// The untrusted socket is the default whenever the address type cannot be checked.
			activeSocket = secondarySocket;
		}

		// Apply a bind requested before the target socket was known
		if (bound) {
			// If this bind throws, connect exits before assigning activeSocket, so later calls
			// still go to both sockets.
			activeSocket.bind(localAddress);
		}

		return activeSocket;
	}

	@Override
	public void connect(final SocketAddress endpoint) throws IOException {
		// activeSocket is assigned before connecting, so if the connect throws, later calls, close
		// included, are already routed to the chosen socket.
		activeSocket = select(endpoint);
		activeSocket.connect(endpoint);
	}

	@Override
	public void connect(final SocketAddress endpoint, final int timeout) throws IOException {
		// Same routing as the single-argument connect; the timeout is passed through unchanged.
		activeSocket = select(endpoint);
		activeSocket.connect(endpoint, timeout);
	}

	/**
	 * Only records the request: neither socket is touched and nothing is thrown here. A second
	 * bind before connect replaces the address, and select reads these fields on each connect.
	 */
	@Override
	public void bind(final SocketAddress bindpoint) {
		bound = true;
		localAddress = bindpoint;
	}

	@Override
	public SSLSession getHandshakeSession() {
		// Before connect, both sockets are asked and the trusted socket's session is returned.
		return invoke(new SocketCall<SSLSession>() {
			public SSLSession apply(final SSLSocket activeSocket) {
				return activeSocket.getHandshakeSession();
			}
		});
	}

	@Override
	public SSLParameters getSSLParameters() {
		return invoke(new SocketCall<SSLParameters>() {
			public SSLParameters apply(final SSLSocket activeSocket) {
				return activeSocket.getSSLParameters();
			}
		});
	}

	@Override
	public void setSSLParameters(final SSLParameters p) {
		// Before connect the same parameters object goes to both sockets, so the socket connect
		// later picks already carries them; apply returns null, which is discarded.
		invoke(new SocketVoidAction() {
			@Override
			void perform(final SSLSocket activeSocket) {
				activeSocket.setSSLParameters(p);
			}
		});
	}

	@Override
	public InetAddress getInetAddress() {
		return invoke(new SocketCall<InetAddress>() {
			public InetAddress apply(final SSLSocket activeSocket) {
				return activeSocket.getInetAddress();
			}
		});
	}

	@Override
	public InetAddress getLocalAddress() {
		return invoke(new SocketCall<InetAddress>() {
			public InetAddress apply(final SSLSocket activeSocket) {
				return activeSocket.getLocalAddress();
			}
		});
	}

	@Override
	public int getPort() {
		// apply returns an Integer that invoke passes back and is unboxed here.
		return invoke(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) {
				return activeSocket.getPort();
			}
		});
	}

	@Override
	public int getLocalPort() {
		return invoke(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) {
				return activeSocket.getLocalPort();
			}
		});
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return invoke(new SocketCall<SocketAddress>() {
			public SocketAddress apply(final SSLSocket activeSocket) {
				return activeSocket.getRemoteSocketAddress();
			}
		});
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return invoke(new SocketCall<SocketAddress>() {
			public SocketAddress apply(final SSLSocket activeSocket) {
				return activeSocket.getLocalSocketAddress();
			}
		});
	}

	@Override
	public SocketChannel getChannel() {
		// Before connect, returns the trusted socket's channel; after, the chosen socket's.
		return invoke(new SocketCall<SocketChannel>() {
			public SocketChannel apply(final SSLSocket activeSocket) {
				return activeSocket.getChannel();
			}
		});
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Before connect both sockets are asked for a stream and only the trusted socket's is
		// returned; an IOException comes out unwrapped through invokeIO.
		return invokeIO(new SocketCall<InputStream>() {
			public InputStream apply(final SSLSocket activeSocket) throws IOException {
				return activeSocket.getInputStream();
			}
		});
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return invokeIO(new SocketCall<OutputStream>() {
			public OutputStream apply(final SSLSocket activeSocket) throws IOException {
				return activeSocket.getOutputStream();
			}
		});
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		// Uses invokeSocket because the method declares only SocketException.
		return invokeSocket(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getTcpNoDelay();
			}
		});
	}

	@Override
	public void sendUrgentData(final int data) throws IOException {
		// Uses invokeIO because the method declares IOException.
		invokeIO(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws IOException {
				activeSocket.sendUrgentData(data);
			}
		});
	}

	@Override
	public void setTcpNoDelay(final boolean on) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setTcpNoDelay(on);
			}
		});
	}

	@Override
	public void setSoLinger(final boolean on, final int linger) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setSoLinger(on, linger);
			}
		});
	}

	@Override
	public int getSoLinger() throws SocketException {
		return invokeSocket(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getSoLinger();
			}
		});
	}

	@Override
	public void setOOBInline(final boolean on) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setOOBInline(on);
			}
		});
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return invokeSocket(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getOOBInline();
			}
		});
	}

	@Override
	public synchronized void setSoTimeout(final int timeout) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setSoTimeout(timeout);
			}
		});
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return invokeSocket(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getSoTimeout();
			}
		});
	}

	@Override
	public synchronized void setSendBufferSize(final int size) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setSendBufferSize(size);
			}
		});
	}

	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return invokeSocket(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getSendBufferSize();
			}
		});
	}

	@Override
	public synchronized void setReceiveBufferSize(final int size) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setReceiveBufferSize(size);
			}
		});
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return invokeSocket(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getReceiveBufferSize();
			}
		});
	}

	@Override
	public void setKeepAlive(final boolean on) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setKeepAlive(on);
			}
		});
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return invokeSocket(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getKeepAlive();
			}
		});
	}

	@Override
	public void setTrafficClass(final int tc) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setTrafficClass(tc);
			}
		});
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return invokeSocket(new SocketCall<Integer>() {
			public Integer apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getTrafficClass();
			}
		});
	}

	@Override
	public void setReuseAddress(final boolean on) throws SocketException {
		invokeSocket(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws SocketException {
				activeSocket.setReuseAddress(on);
			}
		});
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return invokeSocket(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) throws SocketException {
				return activeSocket.getReuseAddress();
			}
		});
	}

	/**
	 * Closes both sockets, before and after connect.
	 */
	@Override
	public synchronized void close() throws IOException {
		// Before connect, invoke closes the untrusted socket and then the trusted one; after
		// connect it closes only the chosen socket, and the finally block covers the other.
		try {
			invokeIO(new SocketVoidAction() {
				@Override
				public void perform(final SSLSocket activeSocket) throws IOException {
					activeSocket.close();
				}
			});
		} finally {
			// The finally block runs even if closing the chosen socket threw, so the unchosen
			// socket is still closed; an exception from this second close replaces the first.
			if (activeSocket != null) {
				(activeSocket == primarySocket ? secondarySocket : primarySocket).close();
			}
		}
	}

	@Override
	public void shutdownInput() throws IOException {
		invokeIO(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws IOException {
				activeSocket.shutdownInput();
			}
		});
	}

	@Override
	public void shutdownOutput() throws IOException {
		invokeIO(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws IOException {
				activeSocket.shutdownOutput();
			}
		});
	}

	@Override
	public boolean isConnected() {
		// Before connect this reports the trusted socket's state.
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.isConnected();
			}
		});
	}

	@Override
	public boolean isBound() {
		// Reports the wrapped socket's own state, not the bound field; before connect a bind has
		// only been recorded, not applied.
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.isBound();
			}
		});
	}

	@Override
	public boolean isClosed() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.isClosed();
			}
		});
	}

	@Override
	public boolean isInputShutdown() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.isInputShutdown();
			}
		});
	}

	@Override
	public boolean isOutputShutdown() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.isOutputShutdown();
			}
		});
	}

	@Override
	public void setPerformancePreferences(final int connectionTime, final int latency, final int bandwidth) {
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
			}
		});
	}

	@Override
	public String[] getSupportedCipherSuites() {
		// Before connect, returns the trusted socket's array; the untrusted socket's array is
		// discarded.
		return invoke(new SocketCall<String[]>() {
			public String[] apply(final SSLSocket activeSocket) {
				return activeSocket.getSupportedCipherSuites();
			}
		});
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return invoke(new SocketCall<String[]>() {
			public String[] apply(final SSLSocket activeSocket) {
				return activeSocket.getEnabledCipherSuites();
			}
		});
	}

	@Override
	public void setEnabledCipherSuites(final String[] suites) {
		// The same array reference is passed to both sockets before connect.
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setEnabledCipherSuites(suites);
			}
		});
	}

	@Override
	public String[] getSupportedProtocols() {
		return invoke(new SocketCall<String[]>() {
			public String[] apply(final SSLSocket activeSocket) {
				return activeSocket.getSupportedProtocols();
			}
		});
	}

	@Override
	public String[] getEnabledProtocols() {
		return invoke(new SocketCall<String[]>() {
			public String[] apply(final SSLSocket activeSocket) {
				return activeSocket.getEnabledProtocols();
			}
		});
	}

	@Override
	public void setEnabledProtocols(final String[] protocols) {
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setEnabledProtocols(protocols);
			}
		});
	}

	@Override
	public SSLSession getSession() {
		return invoke(new SocketCall<SSLSession>() {
			public SSLSession apply(final SSLSocket activeSocket) {
				return activeSocket.getSession();
			}
		});
	}

	@Override
	public void addHandshakeCompletedListener(final HandshakeCompletedListener listener) {
		// A listener added before connect is registered on both sockets; one added after connect
		// reaches only the chosen socket.
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.addHandshakeCompletedListener(listener);
			}
		});
	}

	@Override
	public void removeHandshakeCompletedListener(final HandshakeCompletedListener listener) {
		// Before connect, removes the listener from both sockets; after connect, only from the
		// chosen one.
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.removeHandshakeCompletedListener(listener);
			}
		});
	}

	@Override
	public void startHandshake() throws IOException {
		// Before connect, the handshake is started on the untrusted socket first and then on the
		// trusted one.
		invokeIO(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) throws IOException {
				activeSocket.startHandshake();
			}
		});
	}

	@Override
	public void setUseClientMode(final boolean mode) {
		// Before connect the mode is set on both sockets so it holds for either choice.
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setUseClientMode(mode);
			}
		});
	}

	@Override
	public boolean getUseClientMode() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.getUseClientMode();
			}
		});
	}

	@Override
	public void setNeedClientAuth(final boolean need) {
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setNeedClientAuth(need);
			}
		});
	}

	@Override
	public boolean getNeedClientAuth() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.getNeedClientAuth();
			}
		});
	}

	@Override
	public void setWantClientAuth(final boolean want) {
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setWantClientAuth(want);
			}
		});
	}

	@Override
	public boolean getWantClientAuth() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.getWantClientAuth();
			}
		});
	}

	@Override
	public void setEnableSessionCreation(final boolean cl) {
		invoke(new SocketVoidAction() {
			@Override
			public void perform(final SSLSocket activeSocket) {
				activeSocket.setEnableSessionCreation(cl);
			}
		});
	}

	@Override
	public boolean getEnableSessionCreation() {
		return invoke(new SocketCall<Boolean>() {
			public Boolean apply(final SSLSocket activeSocket) {
				return activeSocket.getEnableSessionCreation();
			}
		});
	}

	/**
	 * One forwarded operation taking the socket to act on; it may throw IOException so that
	 * checked exceptions reach invoke and are wrapped there.
	 */
	interface SocketCall<E> {
		E apply(SSLSocket socket) throws IOException;
	}

	/**
	 * Adapter for operations without a result: apply runs perform and returns null, which the void
	 * methods ignore. As a non-static inner class, each instance holds a reference to the
	 * enclosing socket.
	 */
	abstract class SocketVoidAction implements SocketCall<Void> {
		abstract void perform(SSLSocket socket) throws IOException;

		public Void apply(final SSLSocket socket) throws IOException {
			perform(socket);
			return null;
		}
	}

}
