/*
 * Turns configuration maps into classifier settings and builds rows showing which classifiers
 * apply where. Transformations and value parsers are found by short name: a name such as "Regex"
 * plus a suffix such as "Predicate" is resolved to a class in the same package as a default
 * instance, then created through GenericFactory and filled with string properties.
 * updateClassifier builds both instances before touching the classifier, then copies flags,
 * target, parser, transformation and roles into it. getInfo reads classifiers and sensitivity
 * entries into display rows, and resolves classifier ids through getClassifier.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.sensitive.utils.BlockingTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.CreditCardPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.CryptoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.GenericFactory;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.ObfuscationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.PseudomizationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.RegexPredicate;
import org.velriren.ee.commons.function.Predicate;

public class SensitiveUtils {

    public static final List<String> TRANFORMATION_TYPES = getTypes("Transformation", NoTransformation.class,
            ObfuscationTransformation.class, CryptoTransformation.class, PseudomizationTransformation.class,
            BlockingTransformation.class);

    /**
     * Gives "No", "Regex" and "CreditCard", in this order.
     */
    public static final List<String> VALUE_PARSER_TYPES = getTypes("Predicate", NoPredicate.class, RegexPredicate.class, CreditCardPredicate.class);

    /**
     * Keeps the argument order, one entry per class.
     */
    public static List<String> getTypes(final String suffix, final Class<?>... classes) {
        final List<String> list = new ArrayList(classes.length);
        for (final Class<?> c : classes)
            list.add(getType(suffix, c));
        return list;
    }

    /**
     * Only the suffix length decides the cut, so each class name is expected to end with the
     * suffix; e.g. "NoPredicate" minus the 9 characters of "Predicate" gives "No".
     */
    public static String getType(final String suffix, final Class<?> c) {
        return c.getSimpleName().substring(0, c.getSimpleName().length() - suffix.length());
    }

    /**
     * Create an instance of given baseClass of given type (Transformation, ValueChecker,...) with the given name and properties.
     */
    public static <T, P extends T> T createInstance(final P baseClass, final String type, final String name, final Map<String, String> properties) {
        // A null name or "No" returns the given default instance itself, so no reflection runs and
        // the properties are ignored.
        if (name == null || name.equals("No"))
            return baseClass;
        try {
            // E.g. a NoPredicate default, name "Regex" and type "Predicate" resolve to
            // RegexPredicate in the utils package, which is created through its no-arg constructor
            // and then has its fields set from the properties.
            return (T) GenericFactory.setProperties(getName(baseClass.getClass(), name, type), properties);
        } catch (final Exception e) {
            // Any lookup or instantiation failure is rethrown, so bad configuration is reported
            // to the caller.
            throw new IllegalArgumentException("Cannot create " + type + " '" + name + "'", e);
        }
    }

    /**
     * Implementations must sit in the same package as the default class; an unknown name throws
     * ClassNotFoundException.
     */
    public static Class getName(final Class baseClass, final String name, final String type) throws ClassNotFoundException {
        final String packageName = baseClass.getPackage().getName();
        return Class.forName(packageName + "." + name + type);
    }

    /**
     * Update a classifier with the new values.
     */
    public static Classifier updateClassifier(final ClassifierAdapter classifier, final Map<String, Object> map) {
        // Both instances are made first, so a failure leaves the classifier unchanged.
        final Predicate<String> valueParser = (Predicate<String>) createConfiguredInstance(new NoPredicate(), "Predicate", "valueChecker", map);
        final Transformation transformation = (Transformation) createConfiguredInstance(new NoTransformation(), "Transformation", "transformation", map);
        classifier.setEnabled(!"false".equals(map.get("enabled"))); // missing key is true by default
        // Boolean.valueOf is true only for "true", ignoring case, so a missing or other value
        // clears the permission; a value that is not a String fails the cast.
        for (final Permission perm : Permission.values())
            classifier.setPermission(perm, Boolean.valueOf((String) map.get(perm.getPermissionName())));
        // Same rule as permissions: only "true", in any case, sets a tracking type.
        for (final TrackingType t : TrackingType.values())
            classifier.setTrackingType(t, Boolean.valueOf((String) map.get(t.getTrackingName())));
        classifier.setValueParser(valueParser);
        // A missing or unknown target falls back to VALUES through Target.parse.
        classifier.setTarget(Classifier.Target.parse((String) map.get("target")));
        classifier.setTransformation(transformation);
        final List<String> roles = new ArrayList();
        // The "roles" entry must be present. Its text is split on commas, trimmed and stripped of
        // blanks, e.g. " admin, ,user" gives [admin, user].
        for (final String role : map.get("roles").toString().split(",")) {
            final String r = role.trim();
            if (r.length() > 0)
                roles.add(r);
        }
        classifier.setRoles(roles);
        return classifier;
    }

    static Object createConfiguredInstance(final Object defaultValue, final String suffix, final String key, final Map<String, Object> rules) {
        final Map<String, Object> item = (Map<String, Object>) rules.get(key);
        return createInstance(defaultValue, suffix, item == null ? "No" : (String) item.get("name"), item == null ? Collections.emptyMap() : (Map<String, String>) item.get("properties"));
    }

    /**
     * Adds one row per classifier whose value parser is set and is not exactly NoPredicate, with
     * "[ALL]" as source and its roles, or "[ALL]" when none. It then adds one row per sensitivity
     * entry with the upper-cased id, the joined classifier ids and their role lists.
     */
    public static List<SensitivityInfoDTO> getInfo(final List<Classifier> classifiers, final Set<SensitivityInfo> sensitivityInfo) {
        final List<SensitivityInfoDTO> list = new ArrayList();
        for (final Classifier c : classifiers) {
            if (c.getValueParser() != null && c.getValueParser().getClass() != NoPredicate.class)
                list.add(new SensitivityInfoDTO("[ALL]", c.getId(), c.getRoles().isEmpty() ? "[ALL]" : c.getRoles().toString()));
        }
        // A null set adds no further rows.
        if (sensitivityInfo != null)
            for (final SensitivityInfo info : sensitivityInfo) {
                final List<Classifier> classifiersForInfo = new ArrayList();
                for (final String classifier : info.getClassifiers())
                    classifiersForInfo.add(getClassifier(classifier, classifiers));
                final StringBuilder sb = new StringBuilder();
                final StringBuilder sbc = new StringBuilder();
                for (final Classifier classifier : classifiersForInfo) {
                    // Only sb decides the separator, and it is written before a later null entry
                    // as well, so ids [a, unknown] give "a, " in both strings.
                    if (sb.length() != 0) {
                        sb.append(", ");
                        sbc.append(", ");
                    }
                    if (classifier != null) {
                        sb.append(classifier.getId());
                        if (classifier.getRoles().isEmpty())
                            sbc.append("[ALL]");
                        else
                            sbc.append(classifier.getRoles().toString());
                    }
                }
                // The id must be non-null; toUpperCase uses the default locale.
                list.add(new SensitivityInfoDTO(info.id.toUpperCase(), sb.toString(), sbc.toString()));
            }
        return list;
    }

    public static Classifier getClassifier(final String classifierId, final List<Classifier> classifiers) {
        // Identity check against the NO_CLASSIFIER constant: that exact constant returns null
        // without a search.
        if (classifierId == SensitivityInfo.NO_CLASSIFIER)
            return null;
        // Linear search by id; the first match wins, and null means no match.
        for (final Classifier c : classifiers) {
            if (c.getId().equals(classifierId))
                return c;
        }
        return null;
    }
}
