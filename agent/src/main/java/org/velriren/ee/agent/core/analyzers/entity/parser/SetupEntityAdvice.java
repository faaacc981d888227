package org.velriren.ee.agent.core.analyzers.entity.parser;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.entity.XxeHooks.XercesEntityEndHook;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.dataflow.asm.sources.MethodAdviceAdapter;

/**
 * Advice for the methods found by {@link EntityClassVisitor}. <br>
 * On method enter, passes the entity name, the input source and the two boolean flags to the entity hook. <br>
 */

class SetupEntityAdvice extends MethodAdviceAdapter {

    /**
     * Whether the instrumented method has an extra leading parameter before the entity name.
     */
    boolean isStaticMethod;

    public SetupEntityAdvice(MethodVisitor delegate, int access, String name, String desc, boolean isStaticMethod) {
        // The XMLInputSource is passed to the hook as Object, so a single hook serves both Xerces
        // package variants.
        super(delegate,
              access,
              name,
              desc,
              Type.getType(XercesEntityEndHook.class),
              Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
                                                XercesEntityEndHook.class,
                                                String.class,
                                                Object.class,
                                                Boolean.TYPE,
                                                Boolean.TYPE)));
        this.isStaticMethod = isStaticMethod;
    }

    @Override
    protected void onMethodEnter() {

        // advice(String, Object, boolean, boolean)
        for (int i = 0; i < 4; i++) {
            // skip the extra leading parameter if there is one
            loadArg(i + (isStaticMethod ? 1 : 0));
        }
        // The hook runs before the original method body.
        invokeAdvice();
        super.onMethodEnter();

    }

}
