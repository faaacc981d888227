package org.velriren.ee.agent.core.analyzers.instrument2;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;

/**
 * One link of the transformer's visitor chain. The transformer asks each registered factory, in
 * turn, to wrap the visitor built so far.
 */
public interface ClassVisitorFactory {

	/**
	 * Returns the visitor to use for the class described by the helper: cv itself when the class
	 * is left alone, or a visitor that delegates to cv.
	 */
	ClassVisitor visitClass(InstrumentationHelper helper, ClassVisitor cv);

	/**
	 * Whether the factory takes part for the class (dotted name).
	 */
	boolean isEnabledFor(String className);

	void logMessage(String message);

	boolean isLogEnabled();
}
