package org.velriren.ee.agent.core.filter.websphere;

import java.lang.reflect.Field;
import java.util.List;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.util.DevtoolFilterNames;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites WebSphere's FilterChainContents.addFilter: when it returns, the DevtoolFilter entry of
 * the chain's lists is moved to the front, so it runs before the application's filters. Not tried
 * on a WebSphere here.
 */
public class WebSphereFilterOrderVisitor extends MethodVisitor {

	private static final Logger log = LoggerFactory.getLogger("WebSphereFilterOrderVisitor");

	public WebSphereFilterOrderVisitor(MethodVisitor mv) {
		super(DataflowProxy.API, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.RETURN) {
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(WebSphereFilterOrderVisitor.class),
					"moveDevtoolFirst", "(Ljava/lang/Object;)V", false);
		}
		super.visitInsn(opcode);
	}

	/**
	 * In each List field of the chain, moves the DevtoolFilter entry (its name, its instance, or
	 * an object naming it) to index 0.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void moveDevtoolFirst(Object chainContents) {
		try {
			for (Class<?> c = chainContents.getClass(); c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (List.class.isAssignableFrom(field.getType())) {
						field.setAccessible(true);
						List list = (List) field.get(chainContents);
						if (list != null) {
							for (int i = 1; i < list.size(); i++) {
								if (isDevtool(list.get(i))) {
									list.add(0, list.remove(i));
									break;
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("Error reordering the filter chain", t);
		}
	}

	private static boolean isDevtool(Object entry) {
		if (entry == null) {
			return false;
		}
		if (entry instanceof String) {
			return DevtoolFilterNames.filterName.equals(entry);
		}
		if (entry.getClass().getName().startsWith(DevtoolFilterNames.filterClassName)) {
			return true;
		}
		for (String getter : new String[] { "getFilterName", "getName" }) {
			try {
				if (DevtoolFilterNames.filterName.equals(entry.getClass().getMethod(getter).invoke(entry))) {
					return true;
				}
			} catch (Exception e) {
				// no such name
			}
		}
		return false;
	}
}
