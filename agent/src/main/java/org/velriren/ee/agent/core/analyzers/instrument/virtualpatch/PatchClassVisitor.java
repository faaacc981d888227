package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/**
 * Base for patch visitors. Subclasses choose which methods to wrap and then call
 * createPatchVisitor for each one.
 */
public class PatchClassVisitor extends ClassVisitor  {
	
	public PatchClassVisitor(int api, ClassVisitor cv) {
		super(api, cv);
	}
	
	protected CallbackAdviceAdapter createPatchVisitor(CallbackAdviceAdapter.CallbackPhase phase , MethodVisitor mv, int access, String name, String desc, Class<?> hostType, Class<?>... operands) {
		
		CallbackAdviceAdapter adviceAdapter =  new CallbackAdviceAdapter(mv, access, name, desc, ClassLoaderUtils.PUBLIC_INSTANCE_METHOD_PREDICATE,
			hostType, operands) {
	      
			@Override
			protected void beforeCallback() {
				// Loads the patch of the CvePatchType constant whose impl is the host class and casts it to that class
				String name = null;
				for (CvePatchType cve : CvePatchType.all()) {
					if (cve.getImpl() != null && Type.getType(cve.getImpl().getClass()).equals(hostType)) {
						name = cve.name();
					}
				}
				
		        // The instrumented class must see the agent classes (CvePatchType and the host
		        // patch class) through its loader.
		        mv.visitFieldInsn(GETSTATIC, Type.getInternalName(CvePatchType.class), name , Type.getDescriptor(CvePatchType.class));
		        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(CvePatchType.class), "getImpl", "()" + Type.getDescriptor(Patch.class), false);
		        mv.visitTypeInsn(CHECKCAST, hostType.getInternalName());
		
			}
		};
		
		// The callback receives the wrapped method's parameters as its operands.
		return adviceAdapter.setCallbackPhase(phase)
			.setOperand(CallbackAdviceAdapter.CallbackOperand.PARAMETERS);
	}
	
}
