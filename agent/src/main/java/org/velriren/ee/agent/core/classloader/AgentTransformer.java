package org.velriren.ee.agent.core.classloader;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lib.org.objectweb.asm.ClassReader;
import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.ClassWriter;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.instrument2.InstrumentingTransformer;
import org.velriren.ee.agent.core.health.check.Resources;
import org.velriren.ee.agent.core.util.DevtoolFilterNames;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.function.Function;

/**
 * Recognizes the servlet container while its classes load, and rewrites the container class that
 * sets up the filters (ServerFilterVisitor). It also hooks the loadClass methods of the JBoss
 * module loaders, so that each web application loader gets the agent's servlet support classes.
 */
public class AgentTransformer implements ClassFileTransformer {

	private static final Logger log = LoggerFactory.getLogger("AgentTransformer");

	/**
	 * The container found, null until one of its classes is loaded.
	 */
	public static volatile ServerType serverType;

	private static final String TOMCAT_CONTEXT = "org/apache/catalina/core/StandardContext";
	private static final String JETTY_HANDLER = "org/eclipse/jetty/servlet/ServletHandler";
	private static final String UNDERTOW_DEPLOYMENT = "io/undertow/servlet/core/DeploymentManagerImpl";
	private static final String JBOSS_LOADER = "org/jboss/modules/ModuleClassLoader";
	private static final String JBOSS_BASE_LOADER = "org/jboss/modules/ConcurrentClassLoader";

	/**
	 * The instance whose scanner the loadClass hook feeds.
	 */
	static volatile AgentTransformer instance;

	private final Instrumentation instrumentation;
	private final StringConsumer initializer;
	final ClassLoaderScanner scanner;
	/**
	 * Loaders already handed to the scanner.
	 */
	private final Map<ClassLoader, Boolean> seen = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

	public AgentTransformer(Instrumentation instrumentation, StringConsumer initializer) {
		this.instrumentation = instrumentation;
		this.initializer = initializer;
		final Function attach = ClassLoaderFunction.create(ServerHook.SERVLET);
		scanner = new ClassLoaderScanner(new Consumer<ClassLoader>() {
			@Override
			public void accept(ClassLoader loader) {
				attach.apply(loader);
			}
		}, new Function<ClassLoader, ProcessMode>() {
			@Override
			public ProcessMode apply(ClassLoader loader) {
				return ServerHook.SERVLET.isAttached(loader) ? ProcessMode.SKIP : ProcessMode.NOW;
			}
		});
		instance = this;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (className == null) {
			return null;
		}
		try {
			Function wrapper = null;
			if (TOMCAT_CONTEXT.equals(className)) {
				wrapper = serverFound(tomcatVersion(new ClassReader(classfileBuffer)), className);
			} else if (JETTY_HANDLER.equals(className)) {
				wrapper = serverFound(ServerType.JETTY, className);
			} else if (UNDERTOW_DEPLOYMENT.equals(className)) {
				wrapper = serverFound(ServerType.UNDERTOW, className);
			} else if (JBOSS_LOADER.equals(className) || JBOSS_BASE_LOADER.equals(className)) {
				wrapper = ClassVisitorFunction.getInstance();
			}
			if (wrapper == null) {
				return null;
			}
			ClassReader reader = new ClassReader(classfileBuffer);
			ClassWriter writer = new InstrumentingTransformer.HierarchyClassWriter(reader, loader);
			reader.accept((ClassVisitor) wrapper.apply(writer), ClassReader.EXPAND_FRAMES);
			return writer.toByteArray();
		} catch (Throwable t) {
			log.error("Error transforming server class:" + className, t);
			return null;
		}
	}

	private Function serverFound(final ServerType type, String className) {
		serverType = type;
		log.info("Server type detected:" + type + " (" + className + ")");
		if (initializer != null) {
			// Off the class loading thread: the initializer may contact the console.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					initializer.accept(type.name());
				}
			}, "server-name-initializer");
			t.setDaemon(true);
			t.start();
		}
		return ServerTypeFunction.create(type, className);
	}

	/**
	 * Tomcat 7 added startInternal to StandardContext, and Tomcat 8 made getResources return a
	 * WebResourceRoot.
	 */
	static ServerType tomcatVersion(ClassReader reader) {
		final ServerType[] found = { ServerType.TOMCAT6 };
		reader.accept(new ClassVisitor(DataflowProxy.API) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
					String[] exceptions) {
				if ("startInternal".equals(name) && found[0] == ServerType.TOMCAT6) {
					found[0] = ServerType.TOMCAT7;
				}
				if ("getResources".equals(name) && descriptor.endsWith(")Lorg/apache/catalina/WebResourceRoot;")) {
					found[0] = ServerType.TOMCAT8;
				}
				return null;
			}
		}, ClassReader.SKIP_CODE);
		return found[0];
	}

	public static ClassVisitor wrapWithServerFilter(ServerType type, String owner, ClassVisitor cv) {
		return new ServerFilterVisitor(cv, type, owner);
	}

	/**
	 * Loads a support class of the hook, e.g. "support.FreemarkerLineDetector", for the loader:
	 * from the loader itself when it sees it, else defined into it from the agent jar, together
	 * with the other .loadclass entries of the hook's package (its nested and helper classes),
	 * which the loader could not find otherwise.
	 */
	public static Class findSupportClass(ClassLoader loader, ServerHook hook, String name) throws ClassNotFoundException {
		String className = hook.packageName + name;
		try {
			return Class.forName(className, false, loader);
		} catch (ClassNotFoundException e) {
			try {
				defineLoadclassEntries(loader, hook.packageName.replace('.', '/'));
				return ClassLoaderUtils.loadClass(className, loader);
			} catch (Exception e2) {
				throw new ClassNotFoundException(className, e2);
			}
		}
	}

	/**
	 * Defines in the loader every .loadclass entry under the path of the agent jar, whether the agent
	 * runs from the boot class path or from a jar read by a class loader (e.g. in WEB-INF/lib).
	 */
	static void defineLoadclassEntries(ClassLoader loader, String path) throws Exception {
		String jar = Resources.findLocation(AgentTransformer.class);
		if (jar == null) {
			jar = new File(AgentTransformer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		}
		if (!jar.endsWith(".jar")) {
			return;
		}
		ZipFile zip = new ZipFile(jar);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String entry = entries.nextElement().getName();
				if (entry.startsWith(path) && entry.endsWith(".loadclass")) {
					String resource = entry.substring(0, entry.length() - ".loadclass".length());
					ClassLoaderUtils.loadClassFromResource(resource.replace('/', '.'), resource, loader);
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * When a loader is processed: NOW, or SKIP when it already has the support classes.
	 */
	public enum ProcessMode {
		NOW,
		SKIP
	}

	/**
	 * Groups of support classes the agent puts into application loaders.
	 */
	public enum ServerHook {
		/**
		 * The servlet filter classes, headed by the devtool filter.
		 */
		SERVLET("org.velriren.enterprise.agent.core.filter.", DevtoolFilterNames.filterClassName);

		final String packageName;
		private final String mainClass;
		private final Map<ClassLoader, Class<?>> attached = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Class<?>>());

		ServerHook(String packageName, String mainClass) {
			this.packageName = packageName;
			this.mainClass = mainClass;
		}

		/**
		 * Makes the hook's main class available in the loader. Returns that class, or null when
		 * the loader is null or the class cannot be had (the error is logged).
		 */
		public Object attach(ClassLoader loader) {
			if (loader == null) {
				return null;
			}
			Class<?> c = attached.get(loader);
			if (c != null) {
				return c;
			}
			try {
				c = findSupportClass(loader, this, mainClass.substring(packageName.length()));
				attached.put(loader, c);
				return c;
			} catch (Throwable t) {
				log.error("Error attaching " + name() + " classes to loader:" + loader, t);
				return null;
			}
		}

		boolean isAttached(ClassLoader loader) {
			return attached.containsKey(loader);
		}
	}

	/**
	 * Called on entry of the hooked loadClass methods. The first call from each loader hands it
	 * to the scanner, which gives web application loaders the support classes.
	 */
	public static class LoadClassHook {

		private LoadClassHook() {
		}

		public static void onLoadClass(ClassLoader loader, String name) {
			AgentTransformer transformer = instance;
			if (transformer == null || loader == null || transformer.seen.containsKey(loader)) {
				return;
			}
			transformer.seen.put(loader, Boolean.TRUE);
			transformer.scanner.enqueue(loader);
			transformer.scanner.processAll();
		}
	}
}
