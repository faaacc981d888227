package org.velriren.ee.dataflow.asm.aspects.source;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Intercepts the RPCProvider invokeMethod.
 * </p>
 */
public class RPCProviderAspect extends DataFlowTools {

    /**.
     * <p>
     * Handles request data tainting
     * </p>
     *
     * @param rpcProvider
     *            processed instance
     * @param msgContext
     *            message context parameter
     * @param method
     *            method to be invoked
     * @param obj
     *            object to invoke upon
     * @param argValues
     *            invoke parameters
     * @return invoked method result
     */
    public static Object invokeMethod(final Object rpcProvider, final Object msgContext, final Method method, final Object obj, final Object[] argValues) {
        // Arguments are tainted before the original invocation, so the service method already
        // receives marked values.
        deepTaintArgs(argValues);
        return invokeOriginal(rpcProvider, msgContext, method, obj, argValues);
    }

    private static void deepTaintArgs(final Object[] argValues) {
        final TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects == null) {
            return;
        }
        // When a store is present, argValues must be non-null. Each element, including null ones,
        // is handed to deepTaint.
        for (final Object argValue : argValues) {
            taintedObjects.deepTaint(argValue, VulnerabilityOriginType.SOAP);
        }
    }

    @SneakyThrows
    private static Object invokeOriginal(final Object rpcProvider, final Object msgContext, final Method method, final Object obj, final Object[] argValues) {
        try {
            final Method invokeMethod = findInvokeMethod(rpcProvider);
            // The method is found as declared and may be non-public, so access checks are turned
            // off before invoking.
            invokeMethod.setAccessible(true);
            return invokeMethod.invoke(rpcProvider, msgContext, method, obj, argValues);
        } catch (final IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (final InvocationTargetException ex) {
            // An exception thrown by the service method reaches the caller as it was thrown.
            throw ex.getTargetException();
        }
    }

    private static Method findInvokeMethod(final Object rpcProvider) {
        try {
            final ClassLoader classLoader = rpcProvider.getClass().getClassLoader();
            // MessageContext is loaded through the provider's own class loader, so the parameter
            // type matches the Axis classes of that application.
            final Class messageContextClass = classLoader.loadClass("org.apache.axis.MessageContext");
            // The method is looked up on RPCProvider, which declares it, so a subclass that does
            // not redeclare it is found too; invoke still runs the subclass's override.
            return classLoader.loadClass("org.apache.axis.providers.java.RPCProvider").getDeclaredMethod("invokeMethod", messageContextClass, Method.class, Object.class, Object[].class);
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
