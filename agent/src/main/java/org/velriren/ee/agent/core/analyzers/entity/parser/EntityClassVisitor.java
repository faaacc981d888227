package org.velriren.ee.agent.core.analyzers.entity.parser;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Finds suitable methods for instrumentation. <br>
 * Instruments setupCurrentEntity(String, XMLInputSource, boolean, boolean) of the Xerces parsers, and methods with the <br>
 * descriptor (boolean, String, XMLInputSource, boolean, boolean), with {@link SetupEntityAdvice} to insert some calls to the <br>
 * dataflow engine <br>
 */
public class EntityClassVisitor extends ClassVisitor {

    public EntityClassVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // One descriptor is for Apache Xerces and one for the JDK-internal copy. Both take
        // (String, XMLInputSource, boolean, boolean).
        if ("setupCurrentEntity".equals(name)
            && ("(Ljava/lang/String;Lorg/apache/xerces/xni/parser/XMLInputSource;ZZ)Ljava/lang/String;".equals(desc) || "(Ljava/lang/String;Lcom/sun/org/apache/xerces/internal/xni/parser/XMLInputSource;ZZ)Ljava/lang/String;"
                                                                                                                                                                         .equals(desc))) {

            mv = new SetupEntityAdvice(mv, access, name, desc, false);

        } else if ("(ZLjava/lang/String;Lcom/sun/org/apache/xerces/internal/xni/parser/XMLInputSource;ZZ)Ljava/lang/String;".equals(desc)) {
            // true makes the advice skip that leading boolean when it loads arguments.
            mv = new SetupEntityAdvice(mv, access, name, desc, true);
        }

        return mv;
    }

}
