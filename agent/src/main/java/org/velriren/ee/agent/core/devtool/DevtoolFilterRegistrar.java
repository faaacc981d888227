package org.velriren.ee.agent.core.devtool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.classloader.AgentTransformer;
import org.velriren.ee.agent.core.util.DevtoolFilterNames;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Rewrites Jetty's ServletHandler.doStart: on entry the DevtoolFilter is added to the handler,
 * mapped to "/*" for requests. FilterChainReorderer then keeps its mapping first.
 * Also holds the registration through the Servlet 3.0 ServletContext that the WebLogic,
 * WebSphere and JRun hooks use. Written after TomcatDevtoolFilterVisitor; not tried on these
 * containers here.
 */
public class DevtoolFilterRegistrar extends MethodVisitor {

	private static final Logger log = LoggerFactory.getLogger("DevtoolFilterRegistrar");

	/**
	 * Jetty's FilterMapping.REQUEST dispatch flag.
	 */
	private static final int REQUEST = 1;

	public DevtoolFilterRegistrar(MethodVisitor mv) {
		super(DataflowProxy.API, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		super.visitVarInsn(Opcodes.ALOAD, 0);
		super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(DevtoolFilterRegistrar.class),
				"registerJettyFilter", "(Ljava/lang/Object;)V", false);
	}

	/**
	 * Called on entry of ServletHandler.doStart; the thread's context loader is the web
	 * application's then. Errors are logged.
	 */
	public static void registerJettyFilter(Object servletHandler) {
		try {
			Object[] holders = (Object[]) servletHandler.getClass().getMethod("getFilters").invoke(servletHandler);
			if (holders != null) {
				for (Object holder : holders) {
					if (DevtoolFilterNames.filterClassName
							.equals(holder.getClass().getMethod("getClassName").invoke(holder))) {
						return;
					}
				}
			}
			Class<?> filterClass = (Class<?>) AgentTransformer.ServerHook.SERVLET
					.attach(Thread.currentThread().getContextClassLoader());
			if (filterClass == null) {
				return;
			}
			Method add = servletHandler.getClass().getMethod("addFilterWithMapping", Class.class, String.class,
					int.class);
			add.invoke(servletHandler, filterClass, "/*", REQUEST);
			log.info("DevtoolFilter added to " + servletHandler);
		} catch (Throwable t) {
			log.error("Error adding the DevtoolFilter to " + servletHandler, t);
		}
	}

	/**
	 * Adds the DevtoolFilter through the ServletContext held in a field of the container object
	 * (ServletContext.addFilter, mapped to "/*" before the declared mappings). The container must
	 * still accept dynamic filters then. Errors are logged.
	 */
	public static void registerInServletContext(Object owner) {
		try {
			Object servletContext = findServletContext(owner);
			if (servletContext == null) {
				log.error("No ServletContext found in " + owner + ", DevtoolFilter not added");
				return;
			}
			Class<?> type = servletContext.getClass();
			if (type.getMethod("getFilterRegistration", String.class).invoke(servletContext,
					DevtoolFilterNames.filterName) != null) {
				return;
			}
			Class<?> filterClass = (Class<?>) AgentTransformer.ServerHook.SERVLET
					.attach((ClassLoader) type.getMethod("getClassLoader").invoke(servletContext));
			if (filterClass == null) {
				return;
			}
			Object registration = type.getMethod("addFilter", String.class, Class.class).invoke(servletContext,
					DevtoolFilterNames.filterName, filterClass);
			Class dispatcherType = Class.forName("javax.servlet.DispatcherType", false, type.getClassLoader());
			Method addMapping = registration.getClass().getMethod("addMappingForUrlPatterns", EnumSet.class,
					boolean.class, String[].class);
			addMapping.invoke(registration, EnumSet.of(Enum.valueOf(dispatcherType, "REQUEST")), false,
					new String[] { "/*" });
			log.info("DevtoolFilter added to " + servletContext);
		} catch (Throwable t) {
			log.error("Error adding the DevtoolFilter to " + owner, t);
		}
	}

	/**
	 * The owner itself when it is a ServletContext, else the first field value (up the class
	 * hierarchy) that is one.
	 */
	private static Object findServletContext(Object owner) throws IllegalAccessException {
		if (isServletContext(owner.getClass())) {
			return owner;
		}
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!field.getType().isPrimitive()) {
					field.setAccessible(true);
					Object value = field.get(owner);
					if (value != null && isServletContext(value.getClass())) {
						return value;
					}
				}
			}
		}
		return null;
	}

	private static boolean isServletContext(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				if ("javax.servlet.ServletContext".equals(i.getName()) || isServletContext(i)) {
					return true;
				}
			}
		}
		return false;
	}
}
