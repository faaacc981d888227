package com.prirarex.vulnerabilities.core.finder;

import com.prirarex.vulnerabilities.core.collector.Collector;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Set;

import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.threat.Artifact;

/**
 * An extra instrumentation source. No such source is known in this build: {@link #isAvailable()} is
 * false, so the detector never adds it, and it finds nothing.
 */
public class OptionalInstrumentationFinder implements ArtifactSource {

    public OptionalInstrumentationFinder(Instrumentation instrumentation, Collector collector) {
    }

    public static boolean isAvailable() {
        return false;
    }

    @Override
    public Set<Artifact> getArtifacts() {
        return Collections.emptySet();
    }
}
