/*
 * Contract for a virtual patch: bind it to its CvePatchType, then wrap class visitors to
 * instrument target classes.
 */
package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;

public interface Patch {
	
	ClassVisitor wrap(ClassVisitor cv, InstrumentationHelper ih);
	
	void bind(CvePatchType impl);
	
}
