package org.velriren.ee.agent.core.tomcat;

import java.lang.reflect.Method;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.classloader.AgentTransformer;
import org.velriren.ee.agent.core.util.DevtoolFilterNames;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites StandardContext.start (Tomcat 6) or startInternal (Tomcat 7+): just before the
 * context starts its filters (filterStart), the DevtoolFilter is defined and mapped to "/*" in
 * front of the application's filter mappings.
 */
public class TomcatDevtoolFilterVisitor extends MethodVisitor {

	private static final Logger log = LoggerFactory.getLogger("TomcatDevtoolFilterVisitor");

	private final ServerType serverType;
	private final boolean addFilterMapBefore;
	private boolean inserted;

	/**
	 * @param addFilterMapBefore whether the context has addFilterMapBefore; without it the
	 *            mappings are re-added behind the DevtoolFilter's
	 */
	public TomcatDevtoolFilterVisitor(MethodVisitor mv, ServerType serverType, boolean addFilterMapBefore) {
		super(DataflowProxy.API, mv);
		this.serverType = serverType;
		this.addFilterMapBefore = addFilterMapBefore;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
		if (!inserted && opcode == Opcodes.INVOKEVIRTUAL && "filterStart".equals(name) && "()Z".equals(descriptor)) {
			inserted = true;
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitInsn(addFilterMapBefore ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TomcatDevtoolFilterVisitor.class),
					"addDevtoolFilter", "(Ljava/lang/Object;Z)V", false);
			log.info("DevtoolFilter hook inserted in " + owner + " (" + serverType + ")");
		}
		super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
	}

	/**
	 * Called by the rewritten context. Errors are logged; the application starts without the
	 * filter then.
	 */
	public static void addDevtoolFilter(Object context, boolean addFilterMapBefore) {
		try {
			Class<?> type = context.getClass();
			if (type.getMethod("findFilterDef", String.class).invoke(context, DevtoolFilterNames.filterName) != null) {
				return;
			}
			Class<?> filterClass = (Class<?>) AgentTransformer.ServerHook.SERVLET.attach(webappLoader(context));
			if (filterClass == null) {
				return;
			}
			Method addFilterDef = method(type, "addFilterDef");
			Object filterDef = addFilterDef.getParameterTypes()[0].newInstance();
			invoke(filterDef, "setFilterName", DevtoolFilterNames.filterName);
			invoke(filterDef, "setFilterClass", filterClass.getName());
			Method setFilter = method(filterDef.getClass(), "setFilter");
			if (setFilter != null) {
				setFilter.invoke(filterDef, filterClass.newInstance());
			}
			addFilterDef.invoke(context, filterDef);

			Method addFilterMap = method(type, "addFilterMap");
			Object filterMap = addFilterMap.getParameterTypes()[0].newInstance();
			invoke(filterMap, "setFilterName", DevtoolFilterNames.filterName);
			invoke(filterMap, "addURLPattern", "/*");
			if (addFilterMapBefore) {
				method(type, "addFilterMapBefore").invoke(context, filterMap);
			} else {
				Object[] existing = (Object[]) type.getMethod("findFilterMaps").invoke(context);
				Method removeFilterMap = method(type, "removeFilterMap");
				for (Object map : existing) {
					removeFilterMap.invoke(context, map);
				}
				addFilterMap.invoke(context, filterMap);
				for (Object map : existing) {
					addFilterMap.invoke(context, map);
				}
			}
			log.info("DevtoolFilter added to context " + invokeGetter(context, "getName"));
		} catch (Throwable t) {
			log.error("Error adding the DevtoolFilter to " + context, t);
		}
	}

	/**
	 * The context's web application loader; the thread's context loader when it has none yet.
	 */
	private static ClassLoader webappLoader(Object context) throws Exception {
		Object loader = invokeGetter(context, "getLoader");
		ClassLoader cl = loader == null ? null : (ClassLoader) invokeGetter(loader, "getClassLoader");
		return cl != null ? cl : Thread.currentThread().getContextClassLoader();
	}

	/**
	 * The public one-argument method of that name, or null.
	 */
	private static Method method(Class<?> type, String name) {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}

	private static void invoke(Object target, String name, String value) throws Exception {
		target.getClass().getMethod(name, String.class).invoke(target, value);
	}

	private static Object invokeGetter(Object target, String name) throws Exception {
		return target.getClass().getMethod(name).invoke(target);
	}
}
