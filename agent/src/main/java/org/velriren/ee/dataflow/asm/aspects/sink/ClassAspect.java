/*
 * Sends class names used for reflective class loading to the tainted-data reflection-injection
 * check.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.util.DataFlowUtil;

public class ClassAspect {

    public static void forName(String className) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.REFLECTION_INJECTION, className);
    }

    /**
     * Receives the already loaded class and returns it unchanged once the name has been checked.
     */
    public static Class<?> forName(String className, Class<?> result) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.REFLECTION_INJECTION, className);
        return result;
    }

    /**
     * Performs the load itself after the check. A ClassNotFoundException is passed to
     * DataFlowUtil, and the exception that call returns is rethrown.
     */
    public static Class<?> forName(String className, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        try {
            DataFlowTools.sampleTaintedCallback(VulnerabilityType.REFLECTION_INJECTION, className);
            return Class.forName(className, initialize, loader);
        } catch (ClassNotFoundException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Loads nothing. It returns the three arguments as an array, in their original order.
     */
    public static Object[] forName0(String className, boolean initialize, ClassLoader loader) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.REFLECTION_INJECTION, className);
        return new Object[]{className, initialize, loader};
    }

}
