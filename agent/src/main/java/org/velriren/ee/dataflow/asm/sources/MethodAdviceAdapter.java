/*
 * Resolves an advice method and emits the call to it for subclasses that hook AdviceAdapter
 * callbacks. Given a Class, ClassLoaderUtils looks up a void method that matches the predicate and
 * parameter types. That method is turned into an ASM Method, and its static modifier picks
 * INVOKESTATIC or INVOKEVIRTUAL. Given a Type and an ASM Method directly, the call is always
 * static.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.function.Predicate;

public class MethodAdviceAdapter extends AdviceAdapter {
    protected final Type hostType;
    private final Method adviceMethod;

    /**
     * Defaults to true and only the reflective constructor changes it, so the Type-based
     * constructor always produces INVOKESTATIC.
     */
    private boolean isStatic = true;

    public MethodAdviceAdapter(
            MethodVisitor mv,
            int access, String name, String desc,
            Class<?> hostClass,
            Class<?>... parameterTypes
    ) {
        this(mv, access, name, desc, ClassLoaderUtils.STATIC_METHOD_PREDICATE, hostClass, parameterTypes);
    }

    public MethodAdviceAdapter(
            MethodVisitor mv,
            int access, String name, String desc,
            final Predicate<java.lang.reflect.Method> predicate,
            Class<?> hostClass,
            Class<?>... parameterTypes
    ) {
        this(mv, access, name, desc, Type.getType(hostClass), Method.getMethod(ClassLoaderUtils.findVoidMethod(
                predicate, hostClass, parameterTypes)));

        // The method is looked up a second time because the this(...) call must come first and
        // cannot hand over the Method it found.
        this.isStatic = Modifier.isStatic(ClassLoaderUtils.findVoidMethod(predicate, hostClass, parameterTypes)
                .getModifiers());
    }

    public MethodAdviceAdapter(
            MethodVisitor mv,
            int access, String name, String desc,
            Type hostType, Method adviceMethod
    ) {
        super(DataflowProxy.API, mv, access, name, desc);
        this.hostType = hostType;
        this.adviceMethod = adviceMethod;
    }

    /**
     * For a virtual call, the receiver of hostType must already be on the stack beneath the
     * arguments.
     */
    protected void invokeAdvice() {
        if (isStatic) {
            invokeStatic(hostType, adviceMethod);
        } else {
            invokeVirtual(hostType, adviceMethod);
        }
    }

}
