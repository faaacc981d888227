package org.velriren.ee.agent.core.health.check;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.connection.BaseConnection;
import org.velriren.ee.agent.core.health.check.connection.FallbackConnection;
import org.velriren.ee.agent.core.health.check.connection.HttpConnection;
import org.velriren.ee.agent.core.health.check.socket.SocketTracker;
import org.velriren.ee.commons.Codec;

/**
 * Opens the connections of the agent, the console client and the licence check: through the proxy
 * of the settings, with HTTPS sockets routed by the trust policy, and with the HTTP fallback URL
 * when the settings name one. As a trust policy of its own it validates every certificate.
 */
public class ConnectionFactory implements ConditionProvider {

    private static final Logger log = LoggerFactory.getLogger(ConnectionFactory.class);

    public static final ConnectionFactory INSTANCE = new ConnectionFactory();

    private final SocketTracker socketTracker = new SocketTracker() {

        @Override
        public void onConnect(String host, SSLSocket socket) {
            log.debug("TLS socket to {} opened", host);
        }

        @Override
        public void onClose(SSLSocket socket) {
            log.debug("TLS socket {} closed", socket);
        }
    };

    private ConnectionFactory() {
    }

    public HttpExchange open(String url, ProxySettings settings) {
        try {
            return open(new URL(url), settings);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + url, e);
        }
    }

    public HttpExchange open(URL url, ProxySettings settings) {
        try {
            URLConnection connection = openUrl(url, settings);
            if (settings.getHttpProxyUrl() != null && connection instanceof HttpsURLConnection) {
                HttpURLConnection fallback = (HttpURLConnection) openUrl(new URL(settings.getHttpProxyUrl()), settings);
                return new FallbackConnection(url, settings, (HttpsURLConnection) connection, fallback);
            }
            if (connection instanceof HttpURLConnection) {
                return new HttpConnection<HttpURLConnection>(url, settings, (HttpURLConnection) connection);
            }
            return new BaseConnection<URLConnection>(url, settings, connection);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + url, e);
        }
    }

    private URLConnection openUrl(URL url, ProxySettings settings) throws IOException {
        boolean proxied = settings.getHost() != null && settings.getPort() != null;
        URLConnection connection = proxied
                ? url.openConnection(new Proxy(settings.getType(), new InetSocketAddress(settings.getHost(), settings.getPort())))
                : url.openConnection();

        if (proxied && settings.getUser() != null) {
            String credentials = settings.getUser() + ':' + settings.getPassword();
            connection.setRequestProperty("Proxy-Authorization", "Basic " + Codec.encode(credentials.getBytes("UTF-8")));
        }

        if (connection instanceof HttpsURLConnection) {
            ConditionProvider trustPolicy = settings.getTrustPolicy() == null ? this : settings.getTrustPolicy();
            ((HttpsURLConnection) connection).setSSLSocketFactory(new RoutingSocketFactory(trustPolicy));
            ((HttpsURLConnection) connection).setHostnameVerifier(new SniHostnameVerifier(trustPolicy));
        }
        return connection;
    }

    public SocketTracker socketTracker() {
        return socketTracker;
    }

    @Override
    public Trustable evaluate(HostInfo info) {
        return HealthChecks.check();
    }
}
