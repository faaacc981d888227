package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Aspect to taint the objects originating from incoming Web Service requests.
 * </p>
 */
public class AbstractJaxb2PayloadMethodProcessorAspect extends DataFlowTools {

    /**.
     * <p>
     * Taints object after it is unmarshalled from JAXB source object.
     * </p>
     *
     * @param result
     *            unmarshalled object
     */
    public static void unmarshalFromRequestPayload(final Object result) {
        // When the context holds no tainted-object store, this does nothing and the result stays
        // untainted. Otherwise the whole unmarshalled object is deep tainted with the SOAP origin.
        final TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            taintedObjects.deepTaint(result, VulnerabilityOriginType.SOAP);
        }
    }
}
