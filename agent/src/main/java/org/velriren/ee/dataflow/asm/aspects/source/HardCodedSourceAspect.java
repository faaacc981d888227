package org.velriren.ee.dataflow.asm.aspects.source;

import java.util.Collection;

import org.velriren.ee.commons.FieldMapper;
import org.velriren.ee.commons.PrefixSets;
import org.velriren.ee.commons.agent.services.dataflow.HardCodedObject;
import org.velriren.ee.commons.agent.services.dataflow.HardCodedObjects;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;
import org.velriren.ee.dataflow.taint.HardCodedRegistry;

/**.
 * <p>
 * Aspect that adds variables as hard coded to the list
 * </p>
 */
public class HardCodedSourceAspect {

    /**
     * Internal name for ASM.
     */
    public static final String classPath = MethodMatcher.internalName(HardCodedSourceAspect.class);

    /**
     * Registry of hard coded objects, accessed from the aspect directly.
     */
    private static final HardCodedRegistry hardCodedStore = new HardCodedRegistry();

    public static final int hardCodedLimit = 6;

    /**
     * Marker found in names of CGLIB-generated classes. Any class whose name contains it is
     * excluded regardless of package lists.
     */
    private static final String cglibPrefix = "CGLIB$$";

    /**
     * Marker found in names of Javassist proxy classes, excluded the same way as the CGLIB marker.
     */
    private static final String jvstSuffix = "_$$_jvst";

    /**
     * Prefixes are slash separated so they match internal class names such as "com/example/Foo"
     * directly.
     */
    private static final PrefixSets.PrefixSet excludedPackages = PrefixSets.create('/');

    private static final PrefixSets.PrefixSet includedPackages = PrefixSets.create('/');

    /**
     * The flag is cached so it cannot be enabled after startup.
     */
    private static final boolean hardCodedDisabled = ConfigProperty.DISABLE_HARD_CODED_INSTRUMENTATION.isEnabled();

    static {
        // Both excluded lists merge into one set. Load order does not matter, because excluded()
        // always lets an included prefix win.
        excludedPackages.addAll(loadPackageList("org/velriren/ee/commons/vulnerability/config/hardcoded/alwaysExcludedPackages.properties"));
        excludedPackages.addAll(loadPackageList("org/velriren/ee/commons/vulnerability/config/alwaysExcludedPackages.properties"));
        includedPackages.addAll(loadPackageList("org/velriren/ee/commons/vulnerability/config/hardcoded/alwaysIncludedPackages.properties"));
    }

    /**
     * Returns {@code true} if the supplied class is excluded from hard coded instrumentation.
     *
     * @param className
     *            the class name in internal form (slash separated)
     * @return {@code true} if the class should be excluded
     */
    public static boolean excluded(final String className) {
        // Checks run in order: the global disable flag, then the proxy markers, then prefixes,
        // where an included prefix overrides an excluded one. A class matching neither list is
        // instrumented. A null name skips the marker test and goes straight to the prefix lookups.
        return hardCodedDisabled ||
                (className != null && (className.contains(cglibPrefix) || className.contains(jvstSuffix))) ||
                (!includedPackages.hasPrefix(className) && excludedPackages.hasPrefix(className));
    }

    private static Collection<String> loadPackageList(final String resourceName) {
        // Only the keys are kept. The boolean values in the property files are not consulted here.
        return FieldMapper.loadBooleanProperties(resourceName).keySet();
    }

    /**.
     * <p>
     * adds hard coded field to the list in String format
     * </p>
     *
     * @param stringValue
     *            passed string
     * @param fieldName
     *            field name
     * @param fieldValue
     *            field value
     * @return passed string
     */
    public static String addStringField(final String stringValue, final String fieldName, final String fieldValue) {
        // The same reference is returned, so the inserted call leaves the value in place of the
        // original expression.
        hardCodedStore.addHardCodedField(stringValue, fieldName, fieldValue);

        return stringValue;
    }

    /**.
     * <p>
     * adds hard coded field to the list in byte array format
     * </p>
     *
     * @param bytesStringValue
     *            passed string
     * @param fieldName
     *            field name
     * @param fieldValue
     *            field value
     * @return passed string
     */
    public static byte[] addByteArrayField(final byte[] bytesStringValue, final String fieldName, final String fieldValue) {
        // Field details are attached only to arrays already registered as hard coded, for example
        // by addByteArray. Unknown arrays are ignored.
        final HardCodedObject hardCodedObject = hardCodedStore.get(bytesStringValue);
        if (hardCodedObject != null) {
            hardCodedStore.addHardCodedField(bytesStringValue, fieldName, fieldValue);
        }

        return bytesStringValue;
    }

    /**.
     * <p>
     * adds hard coded field to the list in string build (char array) format
     * </p>
     *
     * @param stringBuildValue
     *            passed string
     * @param fieldName
     *            field name
     * @param fieldValue
     *            field value
     * @return passed string
     */
    public static char[] addCharArrayField(final char[] stringBuildValue, final String fieldName, final String fieldValue) {
        // Same rule as for byte arrays: only char arrays already present in the registry get field
        // details.
        final HardCodedObject hardCodedObject = hardCodedStore.get(stringBuildValue);
        if (hardCodedObject != null) {
            hardCodedStore.addHardCodedField(stringBuildValue, fieldName, fieldValue);
        }

        return stringBuildValue;
    }

    /**.
     * <p>
     * adds hard coded value to the list in String format
     * </p>
     *
     * @param stringValue
     *            passed string
     * @param ownerClassName
     *            class owner name
     * @param srcLine
     *            number of line of the hard coded
     * @return passed string
     */
    public static String addString(final String stringValue, final String ownerClassName, final int srcLine) {
        // The argument is returned unchanged, so the call can wrap a constant in place without
        // altering its value.
        hardCodedStore.addHardCoded(stringValue, ownerClassName, srcLine);

        return stringValue;
    }

    /**.
     * <p>
     * adds hard coded value to the list in byte array format
     * </p>
     *
     * @param bytesValue
     *            passed string
     * @param ownerClassName
     *            class owner name
     * @param srcLine
     *            number of line of the hard coded
     * @return passed string
     */
    public static byte[] addByteArray(final byte[] bytesValue, final String ownerClassName, final int srcLine) {
        hardCodedStore.addHardCoded(bytesValue, ownerClassName, srcLine);

        return bytesValue;
    }

    /**.
     * <p>
     * adds hard coded value to the list in string builder format
     * </p>
     *
     * @param stringBuildValue
     *            passed string
     * @param ownerClassName
     *            class owner name
     * @param srcLine
     *            number of line of the hard coded
     * @return passed string
     */
    public static char[] addCharArray(final char[] stringBuildValue, final String ownerClassName, final int srcLine) {
        hardCodedStore.addHardCoded(stringBuildValue, ownerClassName, srcLine);

        return stringBuildValue;
    }

    /**
     * Collect registered hardcoded objects.
     *
     * @return hardcoded object registry
     */
    public static HardCodedObjects getHardCodedObjects() {
        // This returns the live registry itself, not a copy.
        return hardCodedStore;
    }
}
