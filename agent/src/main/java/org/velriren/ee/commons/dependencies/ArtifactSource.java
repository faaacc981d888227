package org.velriren.ee.commons.dependencies;

import java.util.Set;

import org.velriren.ee.commons.threat.Artifact;

/**
 * Source of Maven artifacts
 */
public interface ArtifactSource {

    /**
     * @return Get a maven artifacts list
     */
    Set<Artifact> getArtifacts();

}
