package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;

public class CustomOrderByEscapeAspect extends DataFlowTools {

    /**
     * The JVM internal form uses slashes, so a.b.C becomes a/b/C. This is the form used for
     * references in bytecode.
     */
    public static final String internalName = CustomOrderByEscapeAspect.class.getName().replace(".", "/");

    /**
     * Marks the escaped value as secure for SQL ORDER BY clauses when the original
     * property is tainted, and returns it to be propagated.
     *
     * @param property
     *            the property of type String that was escaped
     * @param returnValue
     *            the escaped property which will be propagated
     * @return the escaped value
     */
    public static String escape(String property, String returnValue) {
        // The returned value is the escaped value itself, marked SQL_OB only if property is
        // registered as tainted.
        return markSecure(SecureMark.SQL_OB, returnValue, property);
    }
}
