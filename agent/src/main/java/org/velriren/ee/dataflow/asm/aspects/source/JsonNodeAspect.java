package org.velriren.ee.dataflow.asm.aspects.source;

import java.lang.reflect.Method;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Handles the data flow analysis and taint monitoring of JSON nodes.
 * </p>
 */
public class JsonNodeAspect extends DataFlowTools {

    /**.
     * <p>
     * Custom advice for JSON object initialization.
     * </p>
     *
     * @param internalObject
     *            the unmarshalled JSON object
     */
    public static void init(final Object internalObject) {
        // Registering the parsed object lets later reads check membership before tainting what
        // they return.
        final TaintedObjects taintedObjects = jsonRequestTaintedObjects();
        if (taintedObjects != null) {
            taintedObjects.addObject("jsonObject", internalObject, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
        }
    }

    /**.
     * <p>
     * Applies tainting to JSON object attributes.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            attribute name
     * @return taint result value
     */
    public static String getString(final Object target, final String index) {
        return JsonNodeHelper.call(target, "getString", index);
    }

    /**.
     * <p>
     * Applies tainting to JSON object arrays.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            array index
     * @return taint result value
     */
    public static String getString(final Object target, final int index) {
        // Array reads use "Array" plus the index as the taint name, so index 3 taints under
        // "Array3". Integer.TYPE selects the primitive int overload, not an Integer one.
        return JsonNodeHelper.call(target, "getString", "Array" + index, Integer.TYPE, Integer.valueOf(index));
    }


    /**.
     * <p>
     * Applies tainting to JSON object attributes.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            attribute name
     * @return taint result value
     */
    public static Object opt(final Object target, final String index) {
        // opt may return a non-string value. JsonNodeHelper then registers it as an object rather
        // than as a char sequence.
        return JsonNodeHelper.call(target, "opt", index);
    }

    /**.
     * <p>
     * Applies tainting to JSON object arrays.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            array index
     * @return taint result value
     */
    public static Object opt(final Object target, final int index) {
        return JsonNodeHelper.call(target, "opt", "Array" + index, Integer.TYPE, Integer.valueOf(index));
    }

    /**.
     * <p>
     * Applies tainting to JSON object attributes.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            attribute name
     * @return taint result value
     */
    public static String optString(final Object target, final String index) {
        return JsonNodeHelper.call(target, "optString", index);
    }

    /**.
     * <p>
     * Applies tainting to JSON object arrays.
     * </p>
     *
     * @param target
     *            json object instance
     * @param index
     *            array index
     * @return taint result value
     */
    public static Object get(final Object target, final int index) {
        return JsonNodeHelper.call(target, "get", "Array" + index, Integer.TYPE, Integer.valueOf(index));
    }


    /**.
     * <p>
     * Own name taint advice for JSON nodes.
     * </p>
     *
     * @param target
     *            the json object instance
     * @param index
     *            attribute name
     * @param value
     *            default value
     * @return tainted attribute value, if tainting is enabled
     */
    public static String optString(final Object target, final String index, final String value) {
        final Class targetClass = target.getClass();
        try {
            final Method method = targetClass.getMethod("optString", String.class, String.class);
            final String result = (String) method.invoke(target, index, value);
            // This is a reference comparison. When the target returns the very default instance
            // passed in, nothing is tainted, because the value came from the caller. An equal
            // value that is a different instance is still tainted.
            if (result != value) {
                final TaintedObjects taintedObjects = jsonRequestTaintedObjects();
                // Only values read from a JSON object already registered in the store are tainted.
                if (taintedObjects != null && taintedObjects.contains(target)) {
                    taintedObjects.addCharSequence(index, result, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
                }
            }
            return result;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
