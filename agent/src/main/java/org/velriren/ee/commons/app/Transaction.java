package org.velriren.ee.commons.app;

import org.velriren.ee.commons.function.AutoCloseable;

/**
 * The span in which a thread works for one application and request; closing it ends the span.
 */
public interface Transaction extends AutoCloseable {

	void pause();

	void resume();

	Context getContext();

	@Override
	void close();
}
