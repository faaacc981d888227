package org.velriren.ee.commons.dependencies;

import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerableDependency;

/**
 * Represent a dependency store for fetch and save vulnerable dependencies
 */
public interface DependencyStore {

    /**
     * Find dependencies with a synchronization mode
     * @param mode synchronization mode
     * @param artifacts artifacts
     * @return vulnerable dependencies
     */
    List<VulnerableDependency> findDependencies(SyncMode mode, Collection<Artifact> artifacts);

    /**
     * Set artifact format
     *
     * @param format format
     */
    void setFormat(ArtifactFormat format);

    /**
     * @return true if the store is enabled and false otherwise
     *
     */
    boolean isEnabled();


    /**
     * Set the dependency source
     *
     * @param source dependency source
     */
    void setSource(String source);
}
