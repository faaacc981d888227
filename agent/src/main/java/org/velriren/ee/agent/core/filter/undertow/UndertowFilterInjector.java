package org.velriren.ee.agent.core.filter.undertow;

import java.lang.reflect.Method;
import java.util.Map;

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
 * Rewrites Undertow's DeploymentManagerImpl.createServletsAndFilters(DeploymentImpl, ...): on
 * entry, before the filters of the deployment are created, the DevtoolFilter is added to its
 * DeploymentInfo with the first "/*" mapping. Written after TomcatDevtoolFilterVisitor; not tried
 * on an Undertow here.
 */
public class UndertowFilterInjector extends MethodVisitor {

	private static final Logger log = LoggerFactory.getLogger("UndertowFilterInjector");

	private final ServerType serverType;

	public UndertowFilterInjector(MethodVisitor mv, ServerType serverType) {
		super(DataflowProxy.API, mv);
		this.serverType = serverType;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		super.visitVarInsn(Opcodes.ALOAD, 1);
		super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(UndertowFilterInjector.class),
				"injectFilter", "(Ljava/lang/Object;)V", false);
		log.info("DevtoolFilter hook inserted for " + serverType);
	}

	/**
	 * @param deployment the DeploymentImpl (or its DeploymentInfo)
	 */
	public static void injectFilter(Object deployment) {
		try {
			Object info = deployment;
			try {
				info = deployment.getClass().getMethod("getDeploymentInfo").invoke(deployment);
			} catch (NoSuchMethodException e) {
				// already the DeploymentInfo
			}
			Class<?> infoType = info.getClass();
			if (((Map<?, ?>) infoType.getMethod("getFilters").invoke(info)).containsKey(DevtoolFilterNames.filterName)) {
				return;
			}
			ClassLoader loader = (ClassLoader) infoType.getMethod("getClassLoader").invoke(info);
			Class<?> filterClass = (Class<?>) AgentTransformer.ServerHook.SERVLET
					.attach(loader != null ? loader : Thread.currentThread().getContextClassLoader());
			if (filterClass == null) {
				return;
			}
			ClassLoader undertowLoader = infoType.getClassLoader();
			Class<?> filterInfoType = Class.forName("io.undertow.servlet.api.FilterInfo", true, undertowLoader);
			Object filterInfo = filterInfoType.getConstructor(String.class, Class.class)
					.newInstance(DevtoolFilterNames.filterName, filterClass);
			infoType.getMethod("addFilter", filterInfoType).invoke(info, filterInfo);
			Class dispatcherType = Class.forName("javax.servlet.DispatcherType", true, undertowLoader);
			Method insert = infoType.getMethod("insertFilterUrlMapping", int.class, String.class, String.class,
					dispatcherType);
			insert.invoke(info, 0, DevtoolFilterNames.filterName, "/*", Enum.valueOf(dispatcherType, "REQUEST"));
			log.info("DevtoolFilter added to " + info);
		} catch (Throwable t) {
			log.error("Error adding the DevtoolFilter to " + deployment, t);
		}
	}
}
