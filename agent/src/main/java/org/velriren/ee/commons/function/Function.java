package org.velriren.ee.commons.function;

public interface Function<T, R> {

	R apply(T t);
}
