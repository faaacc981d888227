/*
 * Presents an HTTPS connection and a plain HTTP connection to the same URL as one HttpConnection.
 * Setters go to both, so either can carry the request; connect() tries HTTPS first and, on any
 * exception, HTTP, remembering the winner in active. Response getters connect first and read from
 * active, while getUrl, getConnectTimeout and adapt use the HTTPS side before any connection
 * exists.
 */
package org.velriren.ee.agent.core.health.check.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.ProxySettings;

public class FallbackConnection implements org.velriren.ee.agent.core.health.check.HttpConnection {

    private static final Logger logger = LoggerFactory.getLogger(FallbackConnection.class);

    private final org.velriren.ee.agent.core.health.check.HttpConnection primary;

    private final org.velriren.ee.agent.core.health.check.HttpConnection fallback;

    /**
     * Null until connect() succeeds on one side; once set it is never changed, so later connect()
     * calls do nothing.
     */
    private volatile org.velriren.ee.agent.core.health.check.HttpConnection active = null;

    public FallbackConnection(URL url, ProxySettings config, HttpsURLConnection connection, HttpURLConnection fallbackConnection) {
        // Both wrappers share url and config; the HTTPS one connects through
        // BaseConnection.connect, so its certificate retry runs before this class considers
        // falling back.
        this.primary = new HttpConnection<HttpsURLConnection>(url, config, connection);
        this.fallback = new HttpConnection<HttpURLConnection>(url, config, fallbackConnection);
    }

    /**
     * For getters that cannot declare IOException: a failed connect surfaces as a RuntimeException
     * wrapping the cause.
     */
    private void ensureConnected() {
        try {
            this.connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T adapt(Class<T> type) {
        // Before connecting, lookups go to the HTTPS side, so adapting at that point may return
        // the HTTPS connection even if the request later goes over HTTP.
        if (type.isInstance(this)) {
            return type.cast(this);
        } else if (active != null) {
            return active.adapt(type);
        } else {
            return primary.adapt(type);
        }
    }

    @Override
    public void connect() throws IOException {
        if (active == null) {
            try {
                primary.connect();
                active = primary;
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to connect using HTTPS connection, falling back to the proxy", e);
                }
                fallback.connect();
                active = fallback;
            }
        }

        if (active == null) {
            throw new IOException("Error connecting via HTTPS or the proxy");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Every response accessor calls connect() first; after the first success this is only a
        // null check.
        connect();
        return active.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        return active.getOutputStream();
    }

    @Override
    public String getHeader(String header) {
        ensureConnected();
        return active.getHeader(header);
    }

    @Override
    public String getRequestMethod() {
        ensureConnected();
        return active.getRequestMethod();
    }

    @Override
    public int getResponseCode2() throws IOException {
        connect();
        return active.getResponseCode2();
    }

    @Override
    public String getResponseMessage2() throws IOException {
        connect();
        return active.getResponseMessage2();
    }

    @Override
    public long getContentLength() {
        ensureConnected();
        return active.getContentLength();
    }

    /**
     * Both sides are disconnected whichever one was used, and an exception from the first is
     * discarded so the second still runs.
     */
    @Override
    public void disconnect2() {
        try {
            primary.disconnect2();
        } catch (Exception e) {
            // Ignore
        }
        try {
            fallback.disconnect2();
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public URL getUrl() {
        // Read without connecting, so these report the HTTPS side until a connection has been
        // made.
        if (active == null) {
            return primary.getUrl();
        }

        return active.getUrl();
    }

    @Override
    public int getConnectTimeout() {
        if (active == null) {
            return primary.getConnectTimeout();
        }
        return active.getConnectTimeout();
    }

    @Override
    public void setHeader(String header, String value) {
        // Applied to both sides before connecting so the fallback request matches the primary one.
        primary.setHeader(header, value);
        fallback.setHeader(header, value);
    }

    @Override
    public void addHeader(String header, String value) {
        primary.addHeader(header, value);
        fallback.addHeader(header, value);
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        primary.setConnectTimeout(connectTimeout);
        fallback.setConnectTimeout(connectTimeout);
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        primary.setReadTimeout(readTimeout);
        fallback.setReadTimeout(readTimeout);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        primary.setDoOutput(doOutput);
        fallback.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        primary.setDoInput(doInput);
        fallback.setDoInput(doInput);
    }

    /**
     * If the HTTPS side rejects the method with ProtocolException, the HTTP side is not updated.
     */
    @Override
    public void setRequestMethod2(String method) throws ProtocolException {
        primary.setRequestMethod2(method);
        fallback.setRequestMethod2(method);
    }

    @Override
    public void setFollowRedirects(boolean followRedirects) {
        primary.setFollowRedirects(followRedirects);
        fallback.setFollowRedirects(followRedirects);
    }

    @Override
    public InputStream getErrorStream2() {
        ensureConnected();
        return active.getErrorStream2();
    }
}
