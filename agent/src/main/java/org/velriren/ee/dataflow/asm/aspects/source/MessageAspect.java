/*
 * Intercepts put and setContent calls on message objects, tainting request data before making the
 * original call itself. put taints path-template strings found under one fixed key, then stores
 * the entry, directly on a Map or by reflection otherwise. setContent deep-taints each element of
 * an Apache CXF MessageContentsList, then calls setContent reflectively. Failures in either method
 * are rethrown unchecked, wrapped in a RuntimeException.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.aspects.propagation.CharSequenceTools;
import org.velriren.ee.dataflow.util.DataFlowUtil;

/**.
 * <p>
 * Handles tainting of message related attributes.
 * </p>
 */
public class MessageAspect extends CharSequenceTools {

    /**.
     * <p>
     * Tainting advice for message contents.
     * </p>
     *
     * @param message
     *            the current message object
     * @param key
     *            current key
     * @param value
     *            current value
     * @return result of the put call
     */
    @SuppressWarnings("unchecked")
    public static Object put(final Object message, final Object key, final Object value) {
        if (message != null) {
            try {
                // Calling equals on the constant keeps a null key safe; only this key triggers
                // tainting, and every other key goes straight to the store.
                if (TEMPLATE_PARAMETERS.equals(key)) {
                    final TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
                    if (taintedObjects != null && value instanceof Map) {
                        final Set<Map.Entry> entries = ((Map) value).entrySet();
                        for (final Map.Entry entry : entries) {
                            final Object entryKey = entry.getKey();
                            final Object entryVal = entry.getValue();
                            // Only List values are read, and only their String items are tainted,
                            // each under its entry key; for example {id=[42]} taints "42" with the
                            // name "id" as PATH_VARIABLE.
                            if (entryVal instanceof List) {
                                for (final Object item : (List) entryVal) {
                                    if (item instanceof String) {
                                        taintedObjects.addCharSequence(String.valueOf(entryKey), (String) item, VulnerabilityOrigin.REQUEST,
                                            VulnerabilityOriginType.PATH_VARIABLE);
                                    }
                                }
                            }
                        }
                    }
                }
                // Maps take the direct call; other types need a public put(Object, Object),
                // otherwise the lookup throws and the error is wrapped below.
                if (message instanceof Map) {
                    return ((Map) message).put(key, value);
                } else {
                    final Method method = message.getClass().getMethod("put", Object.class, Object.class);
                    return method.invoke(message, key, value);
                }
            } catch (final Exception e) {
                // The stack trace helper is applied to both the cause and its unchecked wrapper
                // before the wrapper is thrown.
                throw DataFlowUtil.removeHdivTracesFromStack(new RuntimeException(DataFlowUtil.removeHdivTracesFromStack(e)));
            }
        } else {
            return DataFlowUtil.throwNull();
        }
    }

    public static final String TEMPLATE_PARAMETERS = "jaxrs.template.parameters";

    /**.
     * <p>
     * When message content is set.
     * </p>
     *
     * @param message
     *            message
     * @param formatOnly
     *            content format
     * @param o
     *            object
     */
    public static void setContent(final Object message, final Class<?> formatOnly, final Object o) {
        // The class is matched by name, so no compile-time reference to it is needed; any other
        // content, including null, skips tainting.
        if (o != null && o.getClass().getName().equals("org.apache.cxf.message.MessageContentsList")) {
            final TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
            if (taintedObjects != null) {
                final Iterator it = ((List) o).iterator();
                while (it.hasNext()) {
                    taintedObjects.deepTaint(it.next(), VulnerabilityOriginType.SOAP);
                }
            }
        }
        // setContent runs whether or not tainting happened; a null message fails here and is
        // rethrown wrapped like any other error.
        try {
            final Method method = message.getClass().getMethod("setContent", Class.class, Object.class);
            method.invoke(message, formatOnly, o);
        } catch (final Exception e) {
            throw DataFlowUtil.removeHdivTracesFromStack(new RuntimeException(DataFlowUtil.removeHdivTracesFromStack(e)));
        }
    }
}
