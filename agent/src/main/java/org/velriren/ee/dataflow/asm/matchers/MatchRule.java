package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.AspectType;

/**
 * A matched call site and the static aspect method that replaces it, as handed to the
 * instrumentation checks.
 */
public class MatchRule {

    /**
     * Internal name of the aspect class that receives the INVOKESTATIC.
     */
    public final String owner;

    public final String methodName;

    /**
     * Descriptor of the matched call site.
     */
    public final String descriptor;

    /**
     * Descriptor of the aspect method.
     */
    public final String invokeDescriptor;

    /**
     * Internal name of the matched call's owner: the type of the receiver on the stack, which
     * TraceEmitter casts back to for no-argument instance calls.
     */
    public final String returnType;

    public final boolean isInterface;

    public final AspectType aspectType;

    public MatchRule(String aspectInternalName, String aspectMethodName, String ownerInternal, String sinkDesc,
                     String aspectMethodDesc, boolean isInterface) {
        this.owner = aspectInternalName;
        this.methodName = aspectMethodName;
        this.returnType = ownerInternal;
        this.descriptor = sinkDesc;
        this.invokeDescriptor = aspectMethodDesc;
        this.isInterface = isInterface;
        this.aspectType = AspectType.fetchType(aspectInternalName);
    }

    @Override
    public String toString() {
        return owner + "." + methodName + invokeDescriptor + " <- " + returnType + descriptor;
    }
}
