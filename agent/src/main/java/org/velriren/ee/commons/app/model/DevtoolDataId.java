package org.velriren.ee.commons.app.model;

import java.util.UUID;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.Session;

/**
 * The keys the devtool data of a request is stored under: a toolbar id kept in the session and the remote IP.
 */
public class DevtoolDataId {

	private static final Session.SessionAttribute TOOLBAR_ID = Session.TOOLBAR.toAttribute("ID");

	private final String sessionId;

	private final String remoteHostIp;

	public DevtoolDataId(String sessionId, String remoteHostIp) {
		this.sessionId = sessionId;
		this.remoteHostIp = remoteHostIp;
	}

	/**
	 * The toolbar id is created and put in the session on the first request that lacks it.
	 */
	public static DevtoolDataId createFromRequest(HttpRequest request) {
		String sessionId = request.getSessionAttribute(TOOLBAR_ID);
		if (sessionId == null) {
			sessionId = UUID.randomUUID().toString();
			request.setSessionAttribute(TOOLBAR_ID, sessionId);
		}
		RequestInfo info = request.getRequestInfo();
		return new DevtoolDataId(sessionId, info != null ? info.remoteHostIp : null);
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getRemoteHostIp() {
		return remoteHostIp;
	}
}
