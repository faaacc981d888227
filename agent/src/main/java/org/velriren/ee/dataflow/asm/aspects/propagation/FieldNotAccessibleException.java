package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Exception that can be thrown in case that a field can not be accessed on the target
 * object.
 */
public class FieldNotAccessibleException extends RuntimeException {

    private final String fieldName;

    private final Object target;

    /**
     * This wraps either NoSuchFieldException or IllegalAccessException as the cause. It keeps the
     * object and field name so handlers can tell which lookup failed.
     */
    public FieldNotAccessibleException(final Object target, final String fieldName,
            final Throwable cause) {
        super(cause);
        this.target = target;
        this.fieldName = fieldName;
    }

    /**
     * Get the field name.
     * 
     * @return field's name
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Get the target object.
     * 
     * @return the target object
     */
    public Object getTarget() {
        return target;
    }

}
