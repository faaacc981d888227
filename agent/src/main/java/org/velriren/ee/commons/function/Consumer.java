package org.velriren.ee.commons.function;

public interface Consumer<T> {

	void accept(T t);
}
