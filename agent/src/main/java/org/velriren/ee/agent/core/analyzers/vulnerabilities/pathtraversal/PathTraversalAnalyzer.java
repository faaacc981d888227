/*
 * Records file paths as possible path traversal sinks. sample accepts a String, a URI or a
 * String[] and forwards each path to recordTainted, but only while an HTTP request is active.
 * Other types and null are ignored.
 */
package org.velriren.ee.agent.core.analyzers.vulnerabilities.pathtraversal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public class PathTraversalAnalyzer extends DataFlowAnalyzer implements ConstructorCallback<Object> {
    private static final PathTraversalAnalyzer instance;

    static {
        // The static instance is the response-scanning subclass when filterEnabled is set, and
        // this class otherwise.
        instance = filterEnabled ? new PathTraversalResponseAnalyzer() : new PathTraversalAnalyzer();
    }

    public PathTraversalAnalyzer() {
        super(VulnerabilityType.PATH_TRAVERSAL);
    }

    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        initOnce(instrumentation);
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(FileOutputStream.class, FileInputStream.class);
    }

    @Override
    public void sample(Object source) {
        if (source instanceof String || source instanceof URI) {
            onFileAccess(source);
        } else if (source instanceof String[]) {
            String[] p = (String[]) source;
            // Each array element is checked separately, so a two-element array makes two
            // onFileAccess calls, null elements included.
            for (int i = 0; i < p.length; i++) {
                onFileAccess(p[i]);
            }
        }
    }

    void onFileAccess(Object path) {
        if (ContextHolder.getHttpRequest() != null) {
            recordTainted(path);
        }
    }
}
