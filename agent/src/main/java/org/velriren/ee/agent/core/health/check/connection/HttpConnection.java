/*
 * Adds HttpURLConnection-specific operations to BaseConnection, mapping each interface method
 * directly onto the wrapped connection.
 */
package org.velriren.ee.agent.core.health.check.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.velriren.ee.agent.core.health.check.ProxySettings;

public class HttpConnection<C extends HttpURLConnection> extends BaseConnection<C>
    implements org.velriren.ee.agent.core.health.check.HttpConnection {

    public HttpConnection(URL url, ProxySettings config, C connection) {
        super(url, config, connection);
    }

    @Override
    public void disconnect2() {
        connection.disconnect();
    }

    @Override
    public void setRequestMethod2(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    /**
     * Uses the per-instance setting, so the JVM-wide default for other HttpURLConnection objects
     * is untouched.
     */
    @Override
    public void setFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * HttpURLConnection opens the connection implicitly if needed, which goes straight to the
     * wrapped connection rather than through BaseConnection.connect.
     */
    @Override
    public int getResponseCode2() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage2() throws IOException {
        return connection.getResponseMessage();
    }

    /**
     * The int from HttpURLConnection, -1 when the length is unknown, is widened to long.
     */
    @Override
    public long getContentLength() {
        return connection.getContentLength();
    }
}
