/*
 * Wraps a URLConnection behind the HttpExchange interface, forwarding settings to it while
 * recording every header call for replay. connect() catches a failure whose cause chain holds an
 * InvalidAlgorithmParameterException mentioning trustAnchors, opens a replacement through
 * ConnectionFactory with the trust policy ConsoleCheck.fixed(false), copies timeouts, I/O flags,
 * headers and request method onto it, swaps it in and connects again. Other failures propagate
 * unchanged.
 */
package org.velriren.ee.agent.core.health.check.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.ConnectionFactory;
import org.velriren.ee.agent.core.health.check.ConsoleCheck;
import org.velriren.ee.agent.core.health.check.HttpExchange;
import org.velriren.ee.agent.core.health.check.ProxySettings;

public class BaseConnection<C extends URLConnection> implements HttpExchange {

    private static final Logger logger = LoggerFactory.getLogger(BaseConnection.class);

    protected final URL url;

    protected final ProxySettings config;

    /**
     * Not final: retryTrusting replaces it, so every later call, including adapt, reaches the
     * replacement.
     */
    protected C connection;

    /**
     * Each entry is {operation, name, value} with operation "set" or "add", kept in call order so
     * a replay reproduces replace-versus-append behaviour.
     */
    private final List<String[]> requestHeaders = new ArrayList<>();

    public BaseConnection(URL url, ProxySettings config, C connection) {
        this.connection = connection;
        this.url = url;
        this.config = config;
    }

    @Override
    public <T> T adapt(Class<T> type) {
        // Checks this wrapper first, then the current wrapped connection; any other type raises
        // IllegalArgumentException rather than returning null.
        if (type.isInstance(this)) {
            return type.cast(this);
        } else if (type.isInstance(connection)) {
            return type.cast(connection);
        } else {
            throw new IllegalArgumentException(
                    "This connection " + this.getClass() + " wrapping " + connection.getClass() + " is not assignable to " + type);
        }
    }

    @Override
    public InputStream getErrorStream2() {
        if (connection instanceof HttpURLConnection) {
            return ((HttpURLConnection) connection).getErrorStream();
        }

        return null;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        connection.setConnectTimeout(connectTimeout);
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        connection.setReadTimeout(readTimeout);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public void setHeader(String header, String value) {
        connection.setRequestProperty(header, value);
        // Recorded only after the connection accepts the header, so a call the connection rejects
        // is not replayed on a retry.
        requestHeaders.add(new String[] {"set", header, value});
    }

    @Override
    public void addHeader(String header, String value) {
        connection.addRequestProperty(header, value);
        requestHeaders.add(new String[] {"add", header, value});
    }

    @Override
    public URL getUrl() {
        return connection.getURL();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public String getHeader(String header) {
        return connection.getHeaderField(header);
    }

    @Override
    public String getRequestMethod() {
        return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getRequestMethod() : null;
    }

    @Override
    public void connect() throws IOException {
        try {
            connection.connect();
        } catch (IOException e) {
            if (!isCertificateError(e)) {
                throw e;
            }

            retryTrusting(e);

        } catch (RuntimeException e) {
            if (!isCertificateError(e)) {
                throw e;
            }
            retryTrusting(e);

        }
    }

    /**
     * Rebuilds the request on a fresh connection; a failure of the second connect() propagates to
     * the caller with no further retry.
     */
    private void retryTrusting(Throwable throwable)
        throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Received InvalidAlgorithmParameterException so falling back to trust the certificate", throwable);
        }

        // ConsoleCheck.fixed(false) gives a Trustable with isTrusted() false and isEnabled() true,
        // replacing the trust policy the original settings carried.
        ProxySettings settings = config.toBuilder().setTrustPolicy(ConsoleCheck.fixed(false)).build();
        C previous = connection;
        // The cast to C is unchecked and erased, so no type check happens at this point.
        C fresh = (C) ConnectionFactory.INSTANCE.open(url, settings).adapt(URLConnection.class);
        fresh.setConnectTimeout(previous.getConnectTimeout());
        fresh.setReadTimeout(previous.getReadTimeout());
        fresh.setDoOutput(previous.getDoOutput());
        fresh.setDoInput(previous.getDoInput());
        // Replay keeps recorded order: set("Accept","a") then add("Accept","b") leaves both
        // values, whereas replaying the add first would leave only "a".
        for (String[] h : requestHeaders) {
            if ("set".equals(h[0])) {
                fresh.setRequestProperty(h[1], h[2]);
            } else {
                fresh.addRequestProperty(h[1], h[2]);
            }
        }
        // Request method exists only on HTTP connections, so it is copied only when both the old
        // and the new connection are HttpURLConnection.
        if (previous instanceof HttpURLConnection && fresh instanceof HttpURLConnection) {
            ((HttpURLConnection) fresh).setRequestMethod(((HttpURLConnection) previous).getRequestMethod());
        }
        // Swapped in before connecting, so even if this connect fails the wrapper now points at
        // the replacement.
        connection = fresh;

        connection.connect();
    }

    /**
     * Inspects only the first InvalidAlgorithmParameterException found in the chain and requires
     * its message to contain trustAnchors.
     */
    private boolean isCertificateError(Throwable throwable) {
        InvalidAlgorithmParameterException cause = findCause(throwable, InvalidAlgorithmParameterException.class);
        if (cause == null) {
            return false;
        }

        return cause.getMessage().contains("trustAnchors");
    }

    /**
     * Walks getCause() from the throwable itself outward and returns the first instance of type,
     * or null when the chain ends.
     */
    private <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        Throwable cause = throwable;
        while (cause != null) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
            cause = cause.getCause();
        }

        return null;
    }

}
