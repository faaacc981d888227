/*
 * Builds a JDK dynamic proxy that implements one interface by forwarding each call to a separate
 * target object. The target's method is matched by name and parameter types. The handler indexes
 * the target's public methods once, when the proxy is created, so each later call is a map lookup
 * followed by a reflective invoke. MethodIdentifier supplies the name-plus-parameter-types key,
 * which lets an interface method and the target's method compare equal even though they are
 * declared in different classes.
 */
package org.velriren.ee.commons.app.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DynamicObjectAdapterFactory {

    public static <T> T adapt(final Class<T> type, final Object target) {
        // The proxy uses the interface's class loader and implements only that interface, so the
        // cast to T matches the object Proxy returns.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                                          new InvocationHandler() {

                                              private final Map<MethodIdentifier, Method> methodsById = new HashMap<MethodIdentifier, Method>();
                                              {
                                                  // Cache method invocation
                                                  for (Method method : target.getClass().getMethods()) {
                                                      // Lets public methods declared on a non-public
                                                      // target class be invoked reflectively from here.
                                                      method.setAccessible(true);
                                                      methodsById.put(new MethodIdentifier(method), method);
                                                  }
                                              }

                                              @Override
                                              public Object invoke(Object proxy, Method method, Object[] args)
                                                      throws IllegalAccessException {
                                                  try {
                                                      MethodIdentifier methodId = new MethodIdentifier(method);
                                                      Method cachedMethod = methodsById.get(methodId);

                                                      return cachedMethod.invoke(target, args);
                                                  }
                                                  catch (InvocationTargetException e) {
                                                      // Passes on the target's own exception as the cause,
                                                      // not the reflection wrapper, together with the
                                                      // method and arguments.
                                                      throw new RuntimeException(
                                                                            "Error invoking method:" + method + " args:"
                                                                                    + Arrays.toString(args),
                                                                            e.getTargetException());
                                                  }
                                              }
                                          });
    }

    private static class MethodIdentifier {

        private final String name;

        private final Class<?>[] parameterTypes;

        public MethodIdentifier(Method method) {
            name = method.getName();
            parameterTypes = method.getParameterTypes();
        }

        @Override
        public boolean equals(Object obj) {
            MethodIdentifier that = (MethodIdentifier) obj;
            // Arrays.equals compares the parameter types element by element, so run(String)
            // obtained from the interface matches run(String) obtained from the target.
            return this.name.equals(that.name) && Arrays.equals(parameterTypes, that.parameterTypes);
        }

        @Override
        public int hashCode() {
            // Hashing by name alone puts overloads in one bucket, where equals tells them apart by
            // parameter types.
            return name.hashCode();
        }

    }

}
