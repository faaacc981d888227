/*
 * Base for virtual patches. bind stores the CvePatchType constant and a logger named after its
 * display name, and both fields stay null until then, so isEnabled and logPatchApplied need bind
 * first.
 */
package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;

public class AbstractPatch implements Patch {
	
	protected Logger log;
	
	protected CvePatchType patch;
	
	@Override
	public ClassVisitor wrap(ClassVisitor cv, InstrumentationHelper ih) {
		// By default the class is not transformed: the given visitor is handed back unchanged.
		return cv;
	}
	
	protected boolean isEnabled() {
		return patch.isEnabled();
	}
	
	protected void logPatchApplied() {
		log.info("Apply patch {}" ,getPatch().getDisplayName());
	}
	
	@Override
	public void bind(CvePatchType patch) {
	    this.patch = patch;
	    this.log = LoggerFactory.getLogger(patch.getDisplayName());
	}

	public CvePatchType getPatch() {
		return patch;
	}

}
