/*
 * Hooks Jackson serialization of string property values. Which checks run depends on the
 * vulnerability types switched on through setEnabled. A request-tainted string without an XSS
 * secure mark is replaced by the value from the client-XSS callback. Strings are also registered
 * as response-originated JSON data under the property's name. Non-string values pass through
 * unchanged, and without a tainted-object tracker the string is returned as is.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class JacksonSerializerAspect {

    public static final String DEFAULT_PARAMETER_NAME = "Json";

    private static final Logger log = LoggerFactory.getLogger(JacksonSerializerAspect.class);
    /**
     * Mutable, unsynchronized set of active checks. setEnabled changes it, and get and
     * shouldInstrumentClasses read it.
     */
    private static final Set<VulnerabilityType> enabledTypes = EnumSet.noneOf(VulnerabilityType.class);

    // the leading space is stripped at runtime
    private static final String beanPropertyWriterClassName = " com.fasterxml.jackson.databind.ser.BeanPropertyWriter".substring(1);
    private static final String unwrappingBeanPropertyWriterClassName = " com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanPropertyWriter".substring(1);

    public static Object get(Object property, Object bean, Object value) {
        if (value instanceof String) {
            String s = (String) value;
            TaintedObjects to = ContextHolder.getTaintedObjects();

            TaintedObject taintedObject = to != null ? to.get(s) : null;
            // XSS replacement runs before the sensitive-data step, so the value registered there
            // is the possibly replaced string.
            if (enabledTypes.contains(VulnerabilityType.CLIENT_XSS) && taintedObject != null &&
                    taintedObject.getVulnerabilityOrigin() == VulnerabilityOrigin.REQUEST &&
                    !taintedObject.getSecureMarks().contains(SecureMark.XSS)) {
                //replace the string with the value returned by the callback
                s = DataFlowTools.sampleCallback(VulnerabilityType.CLIENT_XSS, taintedObject).getValueAsString();
            }
            if (enabledTypes.contains(VulnerabilityType.SENSITIVE_DATA_VIOLATION) && to != null) {
                // The return value of addObject replaces s, so the serialized value is whatever
                // the tracker returns.
                s = to.addObject(resolveParameterName(bean), s, VulnerabilityOrigin.RESPONSE, VulnerabilityOriginType.JSON);
            }
            return s;
        }
        return value;
    }

    private static String resolveParameterName(Object bean) {
        try {
            String result = DEFAULT_PARAMETER_NAME;
            String className = bean.getClass().getName();
            // The class name must match exactly, so any other holder, including a subclass of
            // these writers, falls back to "Json".
            if (className.equals(beanPropertyWriterClassName) || className.equals(unwrappingBeanPropertyWriterClassName)) {
                result = readNameViaReflection(bean);
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to fetch the parameter name", e);
            return DEFAULT_PARAMETER_NAME;
        }
    }

    private static String readNameViaReflection(Object bean) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod looks only at the bean's own class, and setAccessible allows the call
        // even if the method is not public.
        Method getName = bean.getClass().getDeclaredMethod("getName");
        getName.setAccessible(true);
        return (String) getName.invoke(bean);
    }

    public static void setEnabled(VulnerabilityType taintProtectionType, boolean value) {
        if (value) {
            enabledTypes.add(taintProtectionType);
        } else {
            enabledTypes.remove(taintProtectionType);
        }
    }

    public static boolean shouldInstrumentClasses() {
        return !enabledTypes.isEmpty();
    }
}
