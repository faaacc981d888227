package org.velriren.ee.commons.app.model;

import java.io.Serializable;

/**
 * The request a threat was found in.
 */
public class RequestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String rawUri;

	public final String method;

	public final String remoteHostIp;

	public final String queryString;

	/**
	 * The client's address as forwarded by a proxy; the remote address when none is.
	 */
	public String forwardedIp;

	public String sessionId;

	public String userName;

	public RequestInfo(String rawUri) {
		this(rawUri, null, null, null);
	}

	public RequestInfo(String rawUri, String method, String remoteHostIp, String queryString) {
		this.rawUri = rawUri;
		this.method = method;
		this.remoteHostIp = remoteHostIp;
		this.queryString = queryString;
		this.forwardedIp = remoteHostIp;
	}
}
