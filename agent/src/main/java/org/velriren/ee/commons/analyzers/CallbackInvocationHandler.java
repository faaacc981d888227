/*
 * Builds a dynamic proxy for one interface that reports each call to a callback and then forwards
 * the call to a target object. The constructor indexes the target's public methods by name once,
 * using the context class loader's proxy.
 */
package org.velriren.ee.commons.analyzers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.function.BiFunction;

public class CallbackInvocationHandler implements InvocationHandler {
    /**
     * The key is the method name only, so for an overloaded name the method stored last from
     * getMethods is the one invoked.
     */
    private final Map<String, Method> methodsByName = new HashMap<String, Method>();
    private final Object target;
    private final BiFunction<String, Object[], Boolean> callback;

    public CallbackInvocationHandler(Object target, BiFunction<String, Object[], Boolean> callback) {
        this.target = target;
        this.callback = callback;
        for (Method method : target.getClass().getMethods()) {
            methodsByName.put(method.getName(), method);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // The callback runs before the target method and its Boolean result is ignored, so it can
        // observe a call but not stop it.
        callback.apply(method.getName(), args);
        return methodsByName.get(method.getName()).invoke(target, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> clazz, T target, BiFunction<String, Object[], Boolean> callback) {
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class<?>[] { clazz },
                new CallbackInvocationHandler(target, callback));
    }
}
