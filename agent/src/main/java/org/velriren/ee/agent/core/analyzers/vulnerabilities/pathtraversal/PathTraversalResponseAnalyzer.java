/*
 * Path traversal analyzer that, at response end, runs scanRequestValues before the inherited
 * response handling and registers as a FINISH response processor.
 */
package org.velriren.ee.agent.core.analyzers.vulnerabilities.pathtraversal;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;

/**
 * Path traversal analyzer that also scans the request values when the response ends.
 */
public class PathTraversalResponseAnalyzer extends PathTraversalAnalyzer implements HttpAnalyzer {
    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
        // Request values are scanned before super.onResponseEnd runs.
        scanRequestValues();
        super.onResponseEnd(context, response, content);
    }

    @Override
    public ResponseProcessorType getResponseProcessorType() {
        return ResponseProcessorType.FINISH;
    }
}
