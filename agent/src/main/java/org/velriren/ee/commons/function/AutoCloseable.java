package org.velriren.ee.commons.function;

public interface AutoCloseable extends java.lang.AutoCloseable {

	void close();
}
