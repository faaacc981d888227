package org.velriren.ee.agent.core.filter.websphere;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.agent.core.devtool.DevtoolFilterRegistrar;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites the WebSphere method that sets up the filters: the classic constructor (when it
 * returns) or Liberty's initFilterConfigs (on entry). The DevtoolFilter is added there through
 * the ServletContext the object holds (DevtoolFilterRegistrar.registerInServletContext);
 * WebSphereFilterOrderVisitor keeps it first. Not tried on a WebSphere here.
 */
public class WebSphereFilterRegisterVisitor extends MethodVisitor {

	private final boolean classic;

	/**
	 * @param classic true for the classic WebSphere constructor, false for Liberty's
	 *            initFilterConfigs
	 */
	public WebSphereFilterRegisterVisitor(MethodVisitor mv, boolean classic) {
		super(DataflowProxy.API, mv);
		this.classic = classic;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		if (!classic) {
			register();
		}
	}

	@Override
	public void visitInsn(int opcode) {
		if (classic && opcode == Opcodes.RETURN) {
			register();
		}
		super.visitInsn(opcode);
	}

	private void register() {
		super.visitVarInsn(Opcodes.ALOAD, 0);
		super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(DevtoolFilterRegistrar.class),
				"registerInServletContext", "(Ljava/lang/Object;)V", false);
	}
}
