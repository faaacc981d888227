/*
 * Holds a weakly referenced value together with the class it came from, as a dotted name, and
 * either a source line number or a field name.
 */
package org.velriren.ee.dataflow.taint;

import java.lang.ref.WeakReference;

import org.velriren.ee.commons.agent.services.dataflow.HardCodedObject;

public class HardCodedValue<T> implements HardCodedObject<T> {

    /**
     * Weak, so getValue returns null once the value has been collected.
     */
    private final WeakReference<T> valueRef;
    private final String className;
    private final int lineNumber;
    private String fieldName;

    public HardCodedValue(final T aValue, final String aClassName, final int aLineNumber) {
        super();
        this.valueRef = new WeakReference<>(aValue);
        // Turns slash-separated names into dotted ones, e.g. "a/b/C" becomes "a.b.C".
        this.className = aClassName.replaceAll("/", ".");
        this.lineNumber = aLineNumber;
        this.fieldName = null;
    }

    public HardCodedValue(final T aValue, final String aClassName, final String aFieldName) {
        super();
        this.valueRef = new WeakReference<>(aValue);
        this.className = aClassName.replaceAll("/", ".");
        this.fieldName = aFieldName;
        // -1 marks that no line number applies to a field record.
        this.lineNumber = -1;
    }

    @Override
    public T getValue() {
        return valueRef.get();
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void setFieldName(final String aFieldName) {
        this.fieldName = aFieldName;
    }

}
