package org.velriren.ee.commons.agent.services.dataflow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Set;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * The store of tainted values of one data flow: sources are added, taint is propagated from inputs
 * to outputs, and escapers mark values secure.
 */
public interface TaintedObjects {

    /**
     * @return the entry of the value, or null when it is not tainted
     */
    <T> TaintedObject<T> get(Object value);

    TaintedObject<String> getEqual(String value);

    boolean contains(Object tainted);

    int size();

    Collection<TaintedObject<?>> getAll();

    String add(String paramName, String tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    StringBuffer add(String paramName, StringBuffer tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    StringBuilder add(String paramName, StringBuilder tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    <T extends CharSequence> T addCharSequence(String paramName, T tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    <T> T addObject(String paramName, T tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    void remove(Object input);

    void reset();

    boolean taintIfInputIsTainted(Object out, Object input, boolean alwaysMerge, Range... ranges);

    boolean taintIfInputIsTainted(TaintedObject<?> source, Object out, boolean alwaysMerge, Range... ranges);

    TaintedObject<Object> taintIfInputIsTainted(TaintedObject<?> input, Object output, TaintedObject<Object> current, Range... ranges);

    boolean taintIfAnyoneIsTainted(Object key, Object[] arguments);

    <T> void taintArrayIfInputIsTainted(T[] keys, T input);

    <T> void markAsSecure(SecureMark mark, T output, T input);

    <T> void markAsSecure(SecureMark mark, T output, TaintedObject<?> input);

    <T> void markAsXssSecure(T out, T input);

    <T> void markAsXssSecure(T out, TaintedObject<?> input);

    void saveJoinPrintWriterStringWriter(PrintWriter key, StringWriter input);

    void setProtectionForOriginTypes(Set<VulnerabilityOriginType> protectedOrigins);

    void deepTaint(Object target, VulnerabilityOriginType type);
}
