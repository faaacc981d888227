package org.velriren.ee.commons.analyzers;

/**
 * Values the analyzers keep in the user's session.
 */
public interface SessionContainer {

	String getSessionAttribute(Session.SessionAttribute attribute);

	void setSessionAttribute(Session.SessionAttribute attribute, String value);
}
