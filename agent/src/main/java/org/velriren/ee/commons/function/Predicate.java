package org.velriren.ee.commons.function;

public interface Predicate<T> {

	boolean test(T t);
}
