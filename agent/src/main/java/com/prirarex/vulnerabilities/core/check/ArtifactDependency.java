/*
 * Wraps a threat-model Artifact as an engine Dependency so the source artifact can be read back
 * after analysis.
 */
package com.prirarex.vulnerabilities.core.check;

import com.prirarex.vulnerabilities.core.dependency.dependency.Dependency;

import org.velriren.ee.commons.threat.Artifact;

public class ArtifactDependency extends Dependency {

    Artifact artifact;

    public ArtifactDependency(Artifact artifact) {
        this.artifact = artifact;
    }
}
