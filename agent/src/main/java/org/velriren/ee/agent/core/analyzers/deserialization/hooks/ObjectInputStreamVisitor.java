/*
 * Wraps protected resolveClass methods of the visited class with a callback into DetectionReporter
 * that takes an ObjectStreamClass. Of the methods shown there, reportObjectStream is the one with
 * that signature, so each class resolution during deserialization is checked by name.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import java.io.ObjectStreamClass;
import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class ObjectInputStreamVisitor extends ClassVisitor {

    public ObjectInputStreamVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Only the name and protected access are tested, not the descriptor, so any protected
        // resolveClass overload is wrapped.
        if ("resolveClass".equals(name) && Modifier.isProtected(access)) {
            mv = new CallbackAdviceAdapter(mv, access, name, desc, DetectionReporter.class, ObjectStreamClass.class);
        }

        return mv;
    }
}
