package org.velriren.ee.agent.core.analyzers.entity.parser;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.entity.XxeHooks.XercesEntityStartHook;
import org.velriren.ee.agent.core.analyzers.entity.XxeHooks.XercesParseEndHook;
import org.velriren.ee.commons.ClassLoaderUtils;

/**
 * Advice for createParser(String) methods. Works like {@link ParseMethodAdvice}, but passes the String argument to the hooks.
 *
 */
public class CreateParserAdvice extends ParseMethodAdvice {

    /**
     * @param av adapter.
     * @param access access.
     * @param name name of the method.
     * @param desc descriptor of the method.
     */
    protected CreateParserAdvice(MethodVisitor av, int access, String name, String desc) {
        // The InputSource hooks set up by the superclass field initializers are replaced here.
        // This runs before any bytecode is visited.
        super(av, access, name, desc);
        // Both hooks take the String first argument that ParseMethodAdvice pushes with loadArg(0),
        // so each must be a static void method with a String parameter.
        enterMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
                                                        XercesEntityStartHook.class,
                                                        String.class));
        exitMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
                                                       XercesParseEndHook.class,
                                                       String.class));

    }

}
