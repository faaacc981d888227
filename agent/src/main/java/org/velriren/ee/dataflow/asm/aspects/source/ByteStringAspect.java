package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Passes the return from toStringUtf8 to taintValue tainting the content parameter
 * </p>
 */
public class ByteStringAspect extends DataFlowTools {

    /**
     * Internal name in ASM format.
     */
    public static final String internalName = ByteStringAspect.class.getName().replace(".", "/");

    /**.
     * <p>
     * Taints the return from com.google.protobuf.ByteString#toStringUtf8.
     * </p>
     *
     * @param content
     *            the passed content to be tainted
     * @return tainted content
     */
    public static String toStringUtf8(final String content) {
        // Only the decoded text reaches this advice, so every value is recorded under the fixed
        // name "field" with the PROTOBUF origin.
        return taintValue("field", content, VulnerabilityOriginType.PROTOBUF);
    }
}
