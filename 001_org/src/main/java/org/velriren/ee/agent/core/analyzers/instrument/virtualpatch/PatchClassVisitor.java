package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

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
				// Loads the patch registered under the host class's simple name and casts it to that class
				String name = hostClassType.getInternalName().substring(hostClassType.getInternalName().lastIndexOf("/")+1 ,hostClassType.getInternalName().length());
				
		        // CVEVirtualPatch needs a static field with exactly that simple name. The cast on
		        // the next lines also needs a class of the same name in the bytecode virtualpatch
		        // package.
		        mv.visitFieldInsn(GETSTATIC, "org/velriren/ee/agent/core/analyzers/bytecode/virtualpatch/CVEVirtualPatch", name , "Lorg/velriren/ee/agent/core/analyzers/bytecode/virtualpatch/CVEVirtualPatch;");
		        mv.visitMethodInsn(INVOKEVIRTUAL, "org/velriren/ee/agent/core/analyzers/bytecode/virtualpatch/CVEVirtualPatch", "getPatch", "()Lorg/velriren/ee/agent/core/analyzers/bytecode/virtualpatch/CVEPatch;", false);
		        mv.visitTypeInsn(CHECKCAST, "org/velriren/ee/agent/core/analyzers/bytecode/virtualpatch/" + name );
		
			}
		};
		
		// The callback receives the wrapped method's parameters as its operands.
		return adviceAdapter.setCallbackPhase(phase)
			.setOperand(CallbackAdviceAdapter.CallbackOperand.PARAMETERS);
	}
	
}
