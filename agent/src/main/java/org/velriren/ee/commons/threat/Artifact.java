package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.app.SecurityInfo;

public interface Artifact extends SecurityInfo {

	String getGroupId();

	void setGroupId(String groupId);

	String getArtifactId();

	void setArtifactId(String artifactId);

	String getVersion();

	void setVersion(String version);

	ClassLoader getClassLoader();
}
