package org.velriren.ee.commons.function;

public interface BiConsumer<T, U> {

	void accept(T t, U u);
}
