package org.velriren.ee.agent.core.jrun;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.agent.core.devtool.DevtoolFilterRegistrar;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites the init method of the JRun class that ServerFilterVisitor is given: on entry the
 * DevtoolFilter is added through the ServletContext the object holds
 * (DevtoolFilterRegistrar.registerInServletContext). That needs a Servlet 3.0 context; on an
 * older one the failure is logged. Not tried on a JRun here.
 */
public class JrunDevtoolFilterVisitor extends MethodVisitor {

	public JrunDevtoolFilterVisitor(MethodVisitor mv) {
		super(DataflowProxy.API, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		super.visitVarInsn(Opcodes.ALOAD, 0);
		super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(DevtoolFilterRegistrar.class),
				"registerInServletContext", "(Ljava/lang/Object;)V", false);
	}
}
