package org.velriren.ee.agent.core.filter.weblogic;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.agent.core.devtool.DevtoolFilterRegistrar;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites the constructor of the WebLogic class that ServerFilterVisitor is given: when it
 * returns, the DevtoolFilter is added through the ServletContext the new object holds
 * (DevtoolFilterRegistrar.registerInServletContext). Not tried on a WebLogic here.
 */
public class WebLogicFilterVisitor extends MethodVisitor {

	public WebLogicFilterVisitor(MethodVisitor mv) {
		super(DataflowProxy.API, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.RETURN) {
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(DevtoolFilterRegistrar.class),
					"registerInServletContext", "(Ljava/lang/Object;)V", false);
		}
		super.visitInsn(opcode);
	}
}
