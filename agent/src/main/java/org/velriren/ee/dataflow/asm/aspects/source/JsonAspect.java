/*
 * Records String values taken from JSON objects as tainted request data of JSON origin type. Both
 * advices skip non-String values and do nothing when jsonRequestTaintedObjects returns null. set
 * also taints a name read reflectively from the holder object, while getValue files its values
 * under the fixed name "Json".
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Handles the data flow analysis and taint monitoring of net.sf.json.
 * </p>
 */
public class JsonAspect extends DataFlowTools {

    /**.
     * <p>
     * When JSON-Object is processed.
     * </p>
     *
     * @param objectList
     *            list of object
     * @param key
     *            object key
     * @param value
     *            object value
     */
    public static void set(final Object objectList, final Object key, final Object value) {
        if (value instanceof String) {
            final TaintedObjects taintedObjects = jsonRequestTaintedObjects();
            if (taintedObjects != null) {
                try {
                    // The taint name comes from the holder's getName result, not from the key
                    // argument, and both the value and that name are tainted under it.
                    final String keyText = (String) invokeMethod2(objectList, "getName", new Object[0]);

                    taintedObjects.addCharSequence(keyText, (String) value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);

                    taintedObjects.addCharSequence(keyText, keyText, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
                } catch (Exception e) {
                    // Any reflective failure is printed and swallowed, so the advised set
                    // continues with nothing tainted.
                    e.printStackTrace();
                }
            }
        }
    }

    public static void getValue(final Object value) {
        if (value instanceof String) {
            final TaintedObjects taintedObjects = jsonRequestTaintedObjects();
            if (taintedObjects != null) {
                taintedObjects.addCharSequence("Json", (String) value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
            }
        }
    }
}
