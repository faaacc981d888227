/*
 * HostnameVerifier that passes every verify call to a delegate, by default the JVM's
 * HttpsURLConnection default verifier, and adds debug logging.
 */
package org.velriren.ee.agent.core.health.check;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

/**
 * HostnameVerifier that verifies hostnames through the delegate verifier for all servers.
 *
 */
public class SniHostnameVerifier implements HostnameVerifier {

	private static final Logger log = LoggerFactory.getLogger(SniHostnameVerifier.class);

	private final HostnameVerifier delegate;
	private final ConditionProvider trustPolicy;

	public SniHostnameVerifier(ConditionProvider trustPolicy) {
		this(HttpsURLConnection.getDefaultHostnameVerifier(), trustPolicy);
	}

	public SniHostnameVerifier(HostnameVerifier delegate, ConditionProvider trustPolicy) {
		this.delegate = delegate;
		this.trustPolicy = trustPolicy;
	}

	@Override
	public boolean verify(String host, SSLSession sslSession) {
		return selectVerifier(host).verify(host, sslSession);
	}

	private HostnameVerifier selectVerifier(String host) {

		// The SNI support query runs only when debug logging is on and only feeds the log line.
		// Every host gets the delegate back.
		if (log.isDebugEnabled()) {
			boolean sniSupported = SslSupport.INSTANCE.isSupported(SslSupport.Feature.SNI_JDK_SUPPORT, SslSupport.Feature.SNI_JDK_6);
			log.debug("Verifying {} (SNI = {})", host, sniSupported);
		}

		return delegate;

	}

}
