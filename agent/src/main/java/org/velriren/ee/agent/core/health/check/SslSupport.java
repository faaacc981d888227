package org.velriren.ee.agent.core.health.check;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * What the running JDK offers for TLS: its SNI support and the two socket factories the routing
 * factory chooses from, the platform default one and one that accepts any certificate.
 */
public class SslSupport implements ConditionProvider {

    public static final SslSupport INSTANCE = new SslSupport();

    public enum Feature {
        /** The JDK sends the SNI extension itself (Java 7 and later). */
        SNI_JDK_SUPPORT,
        /** A Java 6 JDK, which needs the handshake hook to send SNI. */
        SNI_JDK_6
    }

    private final boolean java6 = "1.6".equals(System.getProperty("java.specification.version"));

    private volatile SSLSocketFactory trustedSocketFactory;

    private SslSupport() {
    }

    /**
     * True when any of the given features is on.
     */
    public boolean isSupported(Feature... features) {
        for (Feature feature : features) {
            if (feature == Feature.SNI_JDK_6 ? java6 : !java6) {
                return true;
            }
        }
        return false;
    }

    public SSLSocketFactory getDefaultSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public SSLSocketFactory getTrustedSocketFactory() {
        if (trustedSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new AcceptingTrustManager() }, null);
                trustedSocketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No TLS context", e);
            }
        }
        return trustedSocketFactory;
    }

    @Override
    public Trustable evaluate(HostInfo info) {
        return ConsoleCheck.defaultProvider().evaluate(info);
    }

    /**
     * Used only for the hosts the trust policy names, such as a console whose certificate is not to
     * be validated.
     */
    private static class AcceptingTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
