/*
 * Wraps lookupConverterForType in ConverterLookup and its implementors with a callback to
 * reportConverterLookup. That callback hands the looked-up type to DetectionReporter.reportClass
 * under the label "XStream", so each converter lookup is checked as a possibly dangerous class.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class XStreamConverterVisitor extends ClassVisitor {

    public XStreamConverterVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Matches by name alone, whatever the access or descriptor, and expects a Class argument
        // for the callback.
        if ("lookupConverterForType".equals(name)) {
            mv = new CallbackAdviceAdapter(mv, access, name, desc, XStreamConverterVisitor.class, Class.class);
        }

        return mv;
    }

    /**
     * Callback target; a null type is dropped inside reportClass.
     */
    public static void reportConverterLookup(Class<?> type) {
        DetectionReporter.getInstance()
                .reportClass("XStream", type);
    }
}
