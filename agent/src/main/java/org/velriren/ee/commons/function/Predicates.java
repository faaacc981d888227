/*
 * Factory methods for Predicate objects that match by runtime type, by method name, or by the
 * conjunction of two predicates.
 */
package org.velriren.ee.commons.function;

import java.lang.reflect.Method;

public class Predicates {

    public static <T> Predicate<T> byType(final Class<?> type) {
        return new Predicate<T>() {
                   @Override
                   public boolean test(T elem) {
                       // Matches instances of type and of its subtypes; a null element throws
                       // NullPointerException on getClass().
                       return type.isAssignableFrom(elem.getClass());
                   }
               };
    }

    public static Predicate<Method> methodNamed(final String name) {
        return new Predicate<Method>(){
            @Override
            public boolean test(Method method) {
                return method.getName().equals(name);
            }
        };
    }

    public static <T> Predicate<T> and(final Predicate<T> a, final Predicate<T> b) {
        return new Predicate<T>() {
            @Override
            public boolean test(T value) {
                // Short-circuits, so b is never evaluated when a returns false.
                return a.test(value) && b.test(value);
            }
        };
    }

}
