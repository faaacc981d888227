package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.threat.Artifact;

/**
 * The name, artifact and context path found for a web application.
 */
public interface AppResolvedInfo {

	String getName();

	void setName(String name);

	Artifact getArtifact();

	String getContextPath();

	void setContextPath(String contextPath);
}
