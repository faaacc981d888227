package org.velriren.ee.dataflow.asm.aspects.source;

import java.lang.reflect.InvocationTargetException;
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
class JsonNodeHelper {

    /**.
     * <p>
     * Applies tainting to JSON object.
     * </p>
     *
     * @param internalObject
     *            the unmarshalled JSON object
     * @param method
     *            instance method name to call
     * @param attribute
     *            attribute name
     * @return value
     */
    public static <T> T call(final Object internalObject, final String method, final String attribute) {
        // The attribute name serves both as the taint key and as the single String argument of the
        // call.
        return call(internalObject, method, attribute, String.class, attribute);
    }

    /**.
     * <p>
     * Applies tainting to JSON object.
     * </p>
     *
     * @param internalObject
     *            the unmarshalled JSON object
     * @param method
     *            instance method name to call
     * @param key
     *            taint attribute name
     * @param argClass
     *            instance type
     * @param argument
     *            call instance argument
     * @return value
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(final Object internalObject, final String method, final String key, final Class<?> argClass, final Object argument) {
        final Class targetClass = internalObject.getClass();

        try {
            // getMethod needs the exact declared parameter type: Integer.TYPE for int overloads,
            // String.class for names.
            final Method invokeMethod = targetClass.getMethod(method, argClass);
            final Object result = invokeMethod.invoke(internalObject, argument);

            final TaintedObjects taintedObjects = DataFlowTools.jsonRequestTaintedObjects();
            // Results are tainted only when the queried node is itself registered. Values read
            // from unregistered nodes are returned untainted.
            final Object taintedObject = taintedObjects == null ? null : taintedObjects.get(internalObject);
            if (taintedObject != null) {
                // Char sequences are tracked by content. Anything else, such as a nested node, is
                // registered as an object, so reads from it are tainted in turn.
                if (result instanceof CharSequence) {
                    taintedObjects.addCharSequence(key, (CharSequence) result, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
                } else {
                    taintedObjects.addObject(key, result, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON);
                }
            }
            return (T) result;
        } catch (final InvocationTargetException e) {
            throw JsonNodeHelper.<RuntimeException>rethrow(e.getCause());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(final Throwable t) throws E {
        throw (E) t;
    }

}
