package org.velriren.ee.commons.function;

public interface Supplier<T> {

	T get();
}
