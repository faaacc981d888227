package org.velriren.ee.agent.core.devtool;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.util.DevtoolFilterNames;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites Jetty's ServletHandler.setFilterMappings(FilterMapping[]): on entry the mapping of the
 * DevtoolFilter is moved to the front of the array, so it runs before the application's filters.
 * Not tried on a Jetty here.
 */
public class FilterChainReorderer extends MethodVisitor {

	private static final Logger log = LoggerFactory.getLogger("FilterChainReorderer");

	public FilterChainReorderer(MethodVisitor mv) {
		super(DataflowProxy.API, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		super.visitVarInsn(Opcodes.ALOAD, 1);
		super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(FilterChainReorderer.class),
				"moveDevtoolFirst", "(Ljava/lang/Object;)V", false);
	}

	/**
	 * Reorders the mapping array in place. Jetty names a holder added by class
	 * "&lt;class name&gt;-&lt;hash&gt;".
	 */
	public static void moveDevtoolFirst(Object mappings) {
		if (!(mappings instanceof Object[])) {
			return;
		}
		Object[] array = (Object[]) mappings;
		try {
			for (int i = 1; i < array.length; i++) {
				Object name = array[i] == null ? null : array[i].getClass().getMethod("getFilterName").invoke(array[i]);
				if (name != null && (DevtoolFilterNames.filterName.equals(name)
						|| name.toString().startsWith(DevtoolFilterNames.filterClassName))) {
					Object devtool = array[i];
					System.arraycopy(array, 0, array, 1, i);
					array[0] = devtool;
					return;
				}
			}
		} catch (Throwable t) {
			log.error("Error reordering the filter mappings", t);
		}
	}
}
