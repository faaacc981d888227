/*
 * Only construction, connect and close add behaviour: the tracker comes from ConnectionFactory, an
 * already-connected socket is reported at construction, each connect is reported before it is
 * attempted, and close is reported before the socket closes. Every other SSLSocket and Socket
 * method passes through to the wrapped socket, whose state is the only one that matters, since the
 * wrapper's own inherited socket is never connected.
 */
package org.velriren.ee.agent.core.health.check.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import org.velriren.ee.agent.core.health.check.ConnectionFactory;

/*
 * Delegates to the wrapped SSL socket and reports its connects and closes to the socket tracker.
 */
public class SslSocketWrapper extends SSLSocket {

    /**
     * Named wrapper but holds the SocketTracker; fetched once per instance at construction.
     */
    protected final SocketTracker wrapper;

    /**
     * The tracker always receives this inner socket, never the wrapper, so it sees the same object
     * from onConnect to onClose.
     */
    protected SSLSocket socket;

    public SslSocketWrapper(Socket socket) {
        // Cast without a check, so passing a socket that is not an SSLSocket throws
        // ClassCastException.
        this.socket = (SSLSocket) socket;
        this.wrapper = ConnectionFactory.INSTANCE.socketTracker();
        // A socket connected before wrapping never goes through connect() here, so it is reported
        // now.
        if (socket.isConnected()) {
            String host = hostOf(socket.getRemoteSocketAddress());
            this.wrapper.onConnect(host, this.socket);
        }
    }

    /**
     * Returns null for a null or non-Inet address; otherwise getHostName, which may perform a
     * reverse lookup when the address was built from an IP.
     */
    private String hostOf(SocketAddress address) {
        if (address == null) {
            return null;
        }

        String host = null;
        if (address instanceof InetSocketAddress) {
            host = ((InetSocketAddress) address).getHostName();
        }
        return host;
    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        // The tracker is told before connecting, so it also hears about attempts that then fail;
        // the host passed may be null.
        String host = hostOf(remoteAddr);
        wrapper.onConnect(host, socket);
        socket.connect(remoteAddr);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        String host = hostOf(remoteAddr);
        wrapper.onConnect(host, socket);
        socket.connect(remoteAddr, timeout);
    }

    @Override
    public void close() throws IOException {
        // Reported before closing, so if onClose throws the socket stays open; calling close twice
        // reports twice.
        wrapper.onClose(socket);
        socket.close();
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        // Binding is not reported to the tracker.
        socket.bind(localAddr);
    }

    @Override
    public void startHandshake() throws IOException {
        // The handshake runs on the inner socket, using the cipher suites and protocols configured
        // through the methods below.
        socket.startHandshake();
    }

    /**
     * Cipher suites and protocols are stored only in the wrapped socket, so a value set here reads
     * back the same through this wrapper and through the inner socket.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return socket.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return socket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return socket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return socket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        socket.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        // Sessions come from the wrapped socket, so they reflect its handshake.
        return socket.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return socket.getHandshakeSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Listeners attach to the wrapped socket, so handshake events come from it rather than
        // from this wrapper.
        socket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // Client mode and the client-auth flags configure the inner socket's handshake and have to
        // be set before that handshake begins.
        socket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return socket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        socket.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return socket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        socket.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return socket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        socket.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return socket.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        // SSLParameters also go straight through and can override values set by the individual
        // setters above.
        return socket.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters p) {
        socket.setSSLParameters(p);
    }

    @Override
    public InetAddress getInetAddress() {
        // Address and port queries describe the inner socket's endpoints, the same socket the
        // tracker was given.
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return socket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Streams belong to the inner socket, so reads and writes bypass the wrapper and the
        // tracker sees no traffic.
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        // Socket options land only on the inner socket; the wrapper's inherited socket never
        // receives them.
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        socket.sendUrgentData(value);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        socket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return socket.getOOBInline();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // The read timeout applies to the inner socket's input stream, which is the one
        // getInputStream returns.
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        socket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        socket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    @Override
    public void shutdownInput() throws IOException {
        // Half-closing either direction is not reported; only close() reaches onClose.
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public String toString() {
        // Logs show the inner socket's description, not the wrapper class.
        return socket.toString();
    }

    @Override
    public boolean isConnected() {
        // State flags are read from the inner socket, so isConnected and isClosed follow it, not
        // the wrapper's own inherited state.
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(
            int connectionTime,
            int latency,
            int bandwidth) {
        // These preferences are only hints and are forwarded unchanged to the inner socket.
        socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
