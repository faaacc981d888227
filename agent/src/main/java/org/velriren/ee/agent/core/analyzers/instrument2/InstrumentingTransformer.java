package org.velriren.ee.agent.core.analyzers.instrument2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.org.objectweb.asm.ClassReader;
import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.ClassWriter;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.management.ClassRetransformer;

/**
 * The agent's class file transformer. For each class it fills an InstrumentationHelper, lets every
 * enabled ClassVisitorFactory wrap the visitor chain, and writes the class again with computed
 * frames. It is also the ClassRetransformer service, through which the factories are registered.
 */
public class InstrumentingTransformer implements ClassFileTransformer, ClassRetransformer {

	public static final Logger LOG = LoggerFactory.getLogger("InstrumentingTransformer");

	/**
	 * Internal-name prefixes of the agent itself and its relocated libraries, never transformed.
	 */
	private static final String[] SKIPPED_PREFIXES = { "org/velriren/", "lib/org/objectweb/asm/", "lib/org/slf4j/",
			"libl/", "libv/" };

	private final Instrumentation instrumentation;
	private final List<ClassVisitorFactory> factories = new CopyOnWriteArrayList<ClassVisitorFactory>();

	/**
	 * Classes loaded while a transformation runs on the same thread are left alone, so the chain
	 * never re-enters itself.
	 */
	private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();

	public InstrumentingTransformer(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	@Override
	public void registerTransformer(ClassVisitorFactory transformer) {
		factories.add(transformer);
	}

	@Override
	public void retransformClass(Class<?> clazz) throws UnmodifiableClassException {
		instrumentation.retransformClasses(clazz);
	}

	/**
	 * Retransforms every loaded class with this internal name, whatever its loader.
	 */
	void retransformClasses(String internalName) throws UnmodifiableClassException {
		String name = internalName.replace('/', '.');
		for (Class<?> c : instrumentation.getAllLoadedClasses()) {
			if (name.equals(c.getName()) && instrumentation.isModifiableClass(c)) {
				retransformClass(c);
			}
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (className == null || factories.isEmpty() || isSkipped(className) || transforming.get() != null) {
			return null;
		}
		transforming.set(Boolean.TRUE);
		try {
			return instrument(loader, className, classfileBuffer);
		} catch (Throwable t) {
			// The class then loads unchanged.
			LOG.error("Error instrumenting class:" + className, t);
			return null;
		} finally {
			transforming.remove();
		}
	}

	private byte[] instrument(ClassLoader loader, String className, byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		String dottedName = className.replace('/', '.');

		InstrumentationHelper helper = new InstrumentationHelper(instrumentation);
		helper.setClassName(dottedName);
		helper.setInternalClassName(className);
		helper.setLoader(loader);
		helper.setFlags(reader.getAccess());
		helper.setSuperClassName(reader.getSuperName());
		helper.setInterfaces(Arrays.asList(reader.getInterfaces()));
		helper.setAncestors(ancestorsOf(loader, reader.getSuperName(), reader.getInterfaces()));

		ClassWriter writer = new HierarchyClassWriter(reader, loader);
		ClassVisitor cv = writer;
		List<ClassVisitorFactory> applied = new ArrayList<ClassVisitorFactory>();
		for (ClassVisitorFactory factory : factories) {
			if (!factory.isEnabledFor(dottedName)) {
				continue;
			}
			ClassVisitor next = factory.visitClass(helper, cv);
			if (next != null && next != cv) {
				applied.add(factory);
				cv = next;
			}
		}
		if (applied.isEmpty()) {
			return null;
		}
		reader.accept(cv, ClassReader.EXPAND_FRAMES);
		for (ClassVisitorFactory factory : applied) {
			if (factory.isLogEnabled()) {
				factory.logMessage("Instrumented " + dottedName + " with " + factory);
			}
		}
		return writer.toByteArray();
	}

	private static boolean isSkipped(String className) {
		for (String prefix : SKIPPED_PREFIXES) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dotted names of all superclasses and interfaces, read from the class files the loader can
	 * see. java.lang.Object is left out.
	 */
	static Set<String> ancestorsOf(ClassLoader loader, String superName, String[] interfaces) {
		Set<String> ancestors = new LinkedHashSet<String>();
		List<String> pending = new ArrayList<String>();
		if (superName != null) {
			pending.add(superName);
		}
		pending.addAll(Arrays.asList(interfaces));
		while (!pending.isEmpty()) {
			String name = pending.remove(pending.size() - 1);
			if ("java/lang/Object".equals(name) || !ancestors.add(name.replace('/', '.'))) {
				continue;
			}
			pending.addAll(parentsOf(loader, name));
		}
		return ancestors;
	}

	/**
	 * Direct parents (superclass first, then interfaces) of a class, cached per loader. A class
	 * file the loader cannot find has no parents.
	 */
	private static final Map<ClassLoader, Map<String, List<String>>> parents = new WeakHashMap<ClassLoader, Map<String, List<String>>>();
	private static final Map<String, List<String>> bootParents = new HashMap<String, List<String>>();

	static List<String> parentsOf(ClassLoader loader, String internalName) {
		Map<String, List<String>> cache;
		synchronized (parents) {
			cache = loader == null ? bootParents : parents.get(loader);
			if (cache == null) {
				cache = new HashMap<String, List<String>>();
				parents.put(loader, cache);
			}
			List<String> cached = cache.get(internalName);
			if (cached != null) {
				return cached;
			}
		}
		List<String> result = readParents(loader, internalName);
		synchronized (parents) {
			cache.put(internalName, result);
		}
		return result;
	}

	private static List<String> readParents(ClassLoader loader, String internalName) {
		String resource = internalName + ".class";
		InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
		if (in == null) {
			return Collections.emptyList();
		}
		try {
			ClassReader reader = new ClassReader(in);
			List<String> result = new ArrayList<String>();
			if (reader.getSuperName() != null) {
				result.add(reader.getSuperName());
			}
			result.addAll(Arrays.asList(reader.getInterfaces()));
			return result;
		} catch (IOException e) {
			return Collections.emptyList();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Computes frames without loading classes: the common superclass is found from the class files
	 * the transformed class's loader can see. Interfaces and unknown types meet at
	 * java.lang.Object.
	 */
	public static class HierarchyClassWriter extends ClassWriter {
		private final ClassLoader loader;

		public HierarchyClassWriter(ClassReader reader, ClassLoader loader) {
			super(reader, ClassWriter.COMPUTE_FRAMES);
			this.loader = loader;
		}

		@Override
		protected String getCommonSuperClass(String type1, String type2) {
			List<String> chain1 = superChain(type1);
			for (String type : superChain(type2)) {
				if (chain1.contains(type)) {
					return type;
				}
			}
			return "java/lang/Object";
		}

		private List<String> superChain(String type) {
			List<String> chain = new ArrayList<String>();
			String current = type;
			while (current != null && !chain.contains(current)) {
				chain.add(current);
				List<String> p = parentsOf(loader, current);
				// The superclass comes first; only java.lang.Object, or a class file that cannot
				// be read, has an empty list and ends the chain.
				current = p.isEmpty() ? null : p.get(0);
			}
			return chain;
		}
	}
}
