/*
 * Passes an HTTP request's URI through DataFlowTools.sampleTaintedCallback under SSRF and returns
 * what that call returns.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.net.URI;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class HttpUriRequestAspect extends DataFlowTools {

    public static URI getURI(URI uri) {
        return sampleTaintedCallback(VulnerabilityType.SSRF, uri);
    }
}
