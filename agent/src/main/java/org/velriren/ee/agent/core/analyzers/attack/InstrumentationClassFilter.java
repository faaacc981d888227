/*
 * Decides for each class whether dataflow instrumentation applies, using lists built once in
 * static initialisers and a single-application flag shared by all instances. shouldInstrument
 * checks, in order: the global switch, exact per-class decisions, the inherited
 * instrumentationExclusions prefixes, always-included packages, always-excluded packages, and
 * finally the class loader. Seeing certain framework classes switches the whole JVM into
 * single-application mode, which relaxes the class-loader check for later calls. Property loading
 * and flattening go through the reflective FIELDS list.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.velriren.ee.commons.FieldMapper;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Decides which classes are instrumented for dataflow analysis.
 */
public class InstrumentationClassFilter extends AttackAnalyzer {

	/**
	 * Names of loader classes whose classes may be instrumented even outside single-application
	 * mode.
	 */
	private static final Set<String> alwaysIncludedClassLoaders = new HashSet<>(Arrays.asList(
			"com.ibm.ws.classloader.CompoundClassLoader", "com.ibm.ws.classloader.ExtJarClassLoader",
			"com.ibm.ws.jsp.webcontainerext.JSPExtensionClassLoader", "com.ibm.ws.classloading.internal.AppClassLoader",
			"org.apache.catalina.loader.WebappClassLoader",
			"org.apache.catalina.loader.ParallelWebappClassLoader",
			"org.apache.jasper.servlet.JasperLoader",
			"org.jboss.modules.ModuleClassLoader",
			"weblogic.utils.classloaders.ChangeAwareClassLoader", "weblogic.utils.classloaders.GenericClassLoader",
			"weblogic.servlet.jsp.JspClassLoader",
			"jrun.jsp.JSPClassLoader"));

	private static final String SPRING_BOOT = LibraryPackages.SPRING.joinSlashed("/boot/");
	/**
	 * Static and volatile, so a switch made on one thread is seen by every instance; the code here
	 * only ever sets it to true.
	 */
	private static volatile boolean SINGLE_APP = ConfigProperty.SINGLE_APP.isEnabled();

	private static final boolean enabled = ConfigProperty.DATAFLOW_ENABLED.isEnabled();
	private static final String[] alwaysIncludedPackages;
	private static String[] alwaysExcludedPackages;
	/**
	 * Exact internal class names mapped to a forced yes or no that overrides every prefix list.
	 */
	private static Map<String, Boolean> alwaysExcludedIncludedClasses;
	private static final String[] CORE_EXCLUDED = {
			LibraryPackages.HDIV.getSlashed(), LibraryPackages.PRIRAREX.getSlashed(),
			LibraryPackages.LIB.getSlashed(), LibraryPackages.LIBL.getSlashed(), LibraryPackages.LIBV.getSlashed(),
			"jdk/internal/reflect/"
	};

	private static final List<Field> FIELDS = new ArrayList<>(COMMON_FIELDS);

	static {
		FIELDS.addAll(getInstanceFields(InstrumentationClassFilter.class));
	}

	static {
		Arrays.sort(CORE_EXCLUDED);
		alwaysIncludedPackages = loadPropertyList("org/velriren/ee/commons/vulnerability/config/" +
				"alwaysIncludedPackages.properties");
		// Testing mode uses only the core exclusions sorted above instead of the exclusions file.
		alwaysExcludedPackages = ConfigProperty.TESTING_MODE.isEnabled() ? CORE_EXCLUDED : loadPropertyList(
				"org/velriren/ee/commons/vulnerability/config/alwaysExcludedPackages.properties");

		alwaysExcludedIncludedClasses = FieldMapper.loadBooleanProperties("org/velriren/ee/commons/vulnerability/config/" +
				"alwaysExcludedClasses.properties");

		// Outside full detection, MessageFormat is never instrumented.
		if (ContextHolder.getWorkingMode() != WorkingMode.FULL_DETECTION) {
			alwaysExcludedIncludedClasses.put("java/text/MessageFormat", false);
		}

		// Each configured prefix removes the file exclusions it is a prefix of and is then added
		// as an exclusion itself. Example: configuring org/example removes org/example/util/ and
		// keeps only org/example. The TreeSet keeps the result sorted and without duplicates.
		String[] includeInclusions = ConfigProperty.INSTRUMENTATION_ALWAYS_EXCLUDED_CLASSES.getMultiValues();
		if (includeInclusions != null) {
			Set<String> set = new TreeSet<>(Arrays.asList(alwaysExcludedPackages));
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String exclusion = iterator.next();
				for (String inclusion : includeInclusions) {
					if (exclusion.startsWith(inclusion)) {
						iterator.remove();
						break;
					}
				}
			}
			set.addAll(Arrays.asList(includeInclusions));

			alwaysExcludedPackages = set.toArray(new String[0]);
		}
	}

	@Override
	public void setProperties(Map<String, String> props) {
		loadProperties(props, FIELDS);
	}

	@Override
	public Map<String, String> getProperties() {
		return flattenProperties(FIELDS);
	}

	private static String[] loadPropertyList(String path) {
		// Only the keys of the properties file are used, and the TreeSet sorts them and drops
		// duplicates.
		return new TreeSet<>(FieldMapper.loadBooleanProperties(path).keySet()).toArray(new String[0]);
	}

	/**
	 * cl is the name of the class loader's class and className is the slash-separated internal
	 * name. An exact decision beats every prefix list, and the inherited exclusions beat the
	 * always-included packages.
	 */
	public boolean shouldInstrument(String cl, String className) {
		if (!enabled) {
			return false;
		}
		// Loading one of these frameworks switches to single application mode
		if (!SINGLE_APP) {
			if (className.startsWith(SPRING_BOOT)) {
				SINGLE_APP = true;
			}
			if (className.equals("org/eclipse/jetty/servlet/ServletHandler")) {
				SINGLE_APP = true;
			}
			if (className.equals("io/vertx/core/Vertx")) {
				SINGLE_APP = true;
			}
		}
		Boolean exactInstrumentationDecision = alwaysExcludedIncludedClasses.get(className);

		if (exactInstrumentationDecision != null) {
			return exactInstrumentationDecision;
		}

		if (StringUtils.existPrefixWithinArray(instrumentationExclusions, className)) {
			return false;
		}

		if (StringUtils.existPrefixWithinArray(alwaysIncludedPackages, className)) {
			return true;
		}

		if (StringUtils.existPrefixWithinArray(alwaysExcludedPackages, className)) {
			return false;
		}

		// Outside single-application mode, and for com/ibm classes in any mode, a class from a
		// named loader that is not in the allowed set is skipped; a null loader name passes this
		// check.
		if (!SINGLE_APP || className.startsWith("com/ibm")) {
			if (cl != null && !alwaysIncludedClassLoaders.contains(cl)) {
				return false;
			}
		}
		return true;
	}
}
