package org.velriren.ee.agent.core.analyzers.entity.parser;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Finds suitable methods for instrumentation. <br>
 * Instruments parse(InputSource) methods with {@link ParseMethodAdvice} to insert some calls to the dataflow engine <br>
 * Instruments createParser(String) methods with {@link CreateParserAdvice} to insert some calls to the dataflow engine
 */
public class ParserClassVisitor extends ClassVisitor {

    public ParserClassVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        // The advice wraps the downstream visitor, so the rest of the visitor chain is kept.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // The closing parenthesis in the prefix restricts this to methods whose only parameter is
        // an InputSource; any return type is accepted.
        if ("parse".equals(name) && desc.startsWith("(Lorg/xml/sax/InputSource;)")) {
            mv = new ParseMethodAdvice(mv, access, name, desc);
        } else if ("createParser".equals(name) && desc.startsWith("(Ljava/lang/String;)")) {
            mv = new CreateParserAdvice(mv, access, name, desc);
        }
        return mv;
    }

}
