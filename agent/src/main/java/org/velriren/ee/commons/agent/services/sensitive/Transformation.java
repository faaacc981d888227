package org.velriren.ee.commons.agent.services.sensitive;

import org.velriren.ee.commons.function.Function;

/**
 * Changes a sensitive value before it leaves the application.
 */
public interface Transformation extends Function<String, String> {

	@Override
	String apply(String data);
}
