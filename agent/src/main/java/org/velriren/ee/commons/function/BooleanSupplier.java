package org.velriren.ee.commons.function;

public interface BooleanSupplier {

	boolean getAsBoolean();
}
