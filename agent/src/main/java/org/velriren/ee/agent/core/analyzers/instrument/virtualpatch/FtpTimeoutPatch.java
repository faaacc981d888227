/*
 * Instruments the static initializer of sun.net.ftp.impl.FtpClient so that, on entry, the bound
 * FtpTimeoutPatch runs applyTimeouts. That call fills in the JDK client read and connect timeout
 * properties when they are unset. Enablement is checked when the class is transformed and again
 * when the callback runs.
 */
package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class FtpTimeoutPatch extends AbstractPatch{
	
	private static final String READ_TIMEOUT_PROPERTY = "sun.net.client.defaultReadTimeout";
	
	private static final String CONNECT_TIMEOUT_PROPERTY = "sun.net.client.defaultConnectTimeout";
	
	/**
	 * Read once when this class initializes; the named system property overrides the default
	 * 300000.
	 */
	private static String DEFAULT_TIMEOUT = System.getProperty("hdiv.test.cve.defaultTimeout", "300000");
	
	public void applyTimeouts(){
		if(isEnabled()) {
			logPatchApplied();
		    // getProperty with a default returns any existing value, so a configured timeout is
		    // kept and only a missing one gets DEFAULT_TIMEOUT.
		    System.setProperty(READ_TIMEOUT_PROPERTY, System.getProperty(READ_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT));
		    System.setProperty(CONNECT_TIMEOUT_PROPERTY, System.getProperty(CONNECT_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT));
		}
	}
	
	@Override
	public ClassVisitor wrap(ClassVisitor next, InstrumentationHelper ih) {
		
		if ("sun.net.ftp.impl.FtpClient".equals(ih.getClassName()) && isEnabled())  {
			return new ClinitAdapter(next);
		}
		return super.wrap(next, ih);
	}
	
	class ClinitAdapter extends PatchClassVisitor {

		private final static String CLINIT = "<clinit>";
    	  
		public ClinitAdapter(ClassVisitor cv) {
			super(DataflowProxy.API, cv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (CLINIT.equals(name))  {
				 // No operand classes are passed, matching applyTimeouts, which takes no
				 // parameters.
				 mv = createPatchVisitor(CallbackAdviceAdapter.CallbackPhase.ON_ENTER , mv, access, name, desc, FtpTimeoutPatch.class);
			}
			return mv;
		}
		
	}
	

	
}
