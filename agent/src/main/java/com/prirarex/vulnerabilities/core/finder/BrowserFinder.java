package com.prirarex.vulnerabilities.core.finder;

import java.util.Collections;
import java.util.Set;

import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.threat.Artifact;

/**
 * Source for the browser artifacts. What it should report is not known in this build: it finds
 * nothing.
 */
public class BrowserFinder implements ArtifactSource {

    @Override
    public Set<Artifact> getArtifacts() {
        return Collections.emptySet();
    }
}
