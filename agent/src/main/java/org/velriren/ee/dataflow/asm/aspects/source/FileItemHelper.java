package org.velriren.ee.dataflow.asm.aspects.source;

import java.lang.reflect.Method;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Invokes methods of uploaded file items reflectively and taints their results.
 * </p>
 */
public class FileItemHelper {

    /**
     * Empty argument values for single method invocation.
     */
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * Empty argument types for single method invocation.
     */
    private static final Class<?>[] NO_TYPES = new Class[0];

    /**.
     * <p>
     * Customized taint advice for file upload related attributes.
     * </p>
     *
     * @param value
     *            the attribute value (passed content)
     * @return tainted attribute value, if the tainting is enabled
     */
    private static String taintMultipartValue(final String value) {
        // All file item values share the taint name "multipartData" and the MULTIPART_PARAMETER
        // origin, whichever getter produced them.
        return DataFlowTools.taintValue("multipartData", value, VulnerabilityOriginType.MULTIPART_PARAMETER);
    }

    /**.
     * <p>
     * Calls the supplied method name on the object using zero length types and length args parameters.
     * </p>
     *
     * @param target
     *            the object to call on
     * @param methodName
     *            the name of the method to call
     * @return the method result value
     */
    static String invokeGetter(final Object target, final String methodName) {
        // The shared empty arrays make getMethod find the public no-argument overload without
        // allocating per call.
        return invokeMethod(target, methodName, NO_ARGS, NO_TYPES);
    }

    /**.
     * <p>
     * Calls the supplied method on the object and applies tainting to the result.
     * </p>
     *
     * @param target
     *            the object to call on
     * @param methodName
     *            the name of the method to call
     * @param args
     *            the objects to be passed into the called method
     * @param types
     *            the class Types of the argument values
     * @return the method result value
     */
    static String invokeMethod(final Object target, final String methodName, final Object[] args, final Class<?>[] types) {
        try {
            // getMethod finds only public methods, including inherited ones. A missing or
            // non-public method raises NoSuchMethodException.
            final Method method = target.getClass().getMethod(methodName, types);
            // A non-String return value fails here with ClassCastException.
            final String result = (String) method.invoke(target, args);
            return taintMultipartValue(result);
        } catch (final Exception e) {
            // Every failure, including an exception thrown by the target itself, surfaces as an
            // unchecked RuntimeException, so the advice signatures need no throws clause.
            throw new RuntimeException(e);
        }

    }

}
