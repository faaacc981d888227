/*
 * Immutable holder for one class field as ASM reports it to visitField: access flags, name, type
 * descriptor, generic signature and constant value. PasswordFieldVisitor creates one for each
 * suspicious field, and HardCodedPasswordAnalyzer.reportPassword reads its name and value.
 */
package org.velriren.ee.agent.core.analyzers.hardcoded;

class FieldInfo {
    private final int access;
    private final String name;
    private final String descriptor;
    private final String signature;
    private final Object value;

    FieldInfo(int access, String name, String descriptor, String signature, Object value) {
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.value = value;
    }

    public int getAccess() {
        return access;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public Object getValue() {
        return value;
    }
}
