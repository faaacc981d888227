/*
 * Holds proxy type, host, port, credentials, non-proxy hosts, a trust policy and a fallback plain
 * HTTP URL in final fields. The private constructor leaves Builder as the only way to create one.
 * toBuilder copies every field back into a fresh Builder, so one setting can be changed and a new
 * instance built.
 */
package org.velriren.ee.agent.core.health.check;

import java.net.Proxy;

/**
 * Immutable proxy configuration.
 */
public class ProxySettings {

	private final Proxy.Type type;
	private final String host;
	private final Integer port;
	private final String user;

	private final String password;
	private final String nonProxyHosts;
	private final ConditionProvider trustPolicy;
	/**
	 * Plain HTTP URL tried when the HTTPS connection fails; null for none.
	 */
	private final String httpProxyUrl;
	
	private ProxySettings(Proxy.Type type, String host, Integer port,
			String user, String password,ConditionProvider trustHosts,String nonProxyHosts,String httpProxyUrl) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.trustPolicy = trustHosts;
		this.nonProxyHosts = nonProxyHosts;
		this.httpProxyUrl = httpProxyUrl;
	}

	public Proxy.Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public ConditionProvider getTrustPolicy() {
		return trustPolicy;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}

	public String getHttpProxyUrl() {
		return httpProxyUrl;
	}

	public Builder toBuilder() {
		return builder().setType(type).setHost(host).setPort(port)
				.setUser(user).setPassword(password).setNonProxyHosts(nonProxyHosts).setTrustPolicy(trustPolicy).setHttpProxyUrl(httpProxyUrl);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Object clone() {
		return toBuilder();
	}

	public static class Builder {

		private Proxy.Type type;
		private String host;
		private Integer port;
		private String user;
		private String password;
		private ConditionProvider trustPolicy;
		private String nonProxyHosts;
		private String httpProxyUrl;

		/**
		 * A new builder starts with an HTTP proxy type. Every other field starts null, and build()
		 * passes nulls through without checks.
		 */
		public Builder() {
			type = Proxy.Type.HTTP;
		}

		public Builder setType(Proxy.Type type) {
			this.type = type;
			return this;
		}

		public Builder setHost(String host) {
			this.host = host;
			return this;
		}

		public Builder setPort(Integer port) {
			this.port = port;
			return this;
		}

		public Builder setUser(String user) {
			this.user = user;
			return this;
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		public Builder setNonProxyHosts(String nonProxyHosts) {
			this.nonProxyHosts = nonProxyHosts;
			return this;
		}

		public Builder setHttpProxyUrl(String httpProxyUrl) {
			this.httpProxyUrl = httpProxyUrl;
			return this;
		}

		public Builder setTrustPolicy(ConditionProvider trustPolicy) {
			this.trustPolicy = trustPolicy;
			return this;
		}

		/**
		 * Replaces any current policy with a fixed true or false one from ConsoleCheck.fixed.
		 */
		public Builder setTrustFlag(boolean trusted) {
			return setTrustPolicy(ConsoleCheck.fixed(Boolean.valueOf(trusted)));
		}

		/**
		 * Wraps the policy set so far with ConsoleCheck.consoleAware, so it must follow
		 * setTrustPolicy or setTrustFlag; a later call to either replaces the wrapped policy.
		 */
		public Builder applyTrustPolicy() {
			return setTrustPolicy(ConsoleCheck.consoleAware(trustPolicy));
		}

		public ProxySettings build() {
			return new ProxySettings(type, host, port, user, password,trustPolicy,nonProxyHosts,httpProxyUrl);
		}

	}

}
