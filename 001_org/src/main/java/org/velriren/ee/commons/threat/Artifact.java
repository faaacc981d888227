package org.velriren.ee.commons.threat;

public interface Artifact {

	String getGroupId();

	void setGroupId(String groupId);

	String getArtifactId();

	void setArtifactId(String artifactId);

	String getVersion();

	void setVersion(String version);

	ClassLoader getClassLoader();
}
