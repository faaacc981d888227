package org.velriren.ee.commons.agent.services.sensitive;

import java.util.List;

import org.velriren.ee.commons.function.Predicate;

public interface Classifier {

    enum Target {
        NAMES("Names", "Apply the classifier to HTTP parameter names, JSON property names, ..."), VALUES("Values", "Apply the classifier to the HTTP parameter values, JSON property values, ...");

        public final String value;
        public final String description;

        Target(final String value, final String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * The match is exact and case-sensitive on "Names" or "Values". A null, differently cased
         * or unknown string falls back to VALUES.
         */
        public static Target parse(final String forTarget) {
            if (forTarget != null)
                for (final Target target : values()) {
                    if (target.value.equals(forTarget))
                        return target;
                }
            return VALUES;
        }
    }

    /**
     * @return The Classifier ID
     */
    String getId();

    /**
     * @return Application name
     */
    String getApplicationName();

    /**
     * @return Whether the classifier has the given permission
     */
    boolean hasPermission(Permission permission);

    /**
     * This is read together with the permissions that updateClassifier sets from the same
     * configuration map.
     */
    boolean hasTrackingType(TrackingType trackingType);

    Transformation getTransformation();

    /**
     * The predicate deciding which values are sensitive. NoPredicate never matches, and getInfo
     * leaves such classifiers out.
     */
    Predicate<String> getValueParser();

    /**
     * @return The roles of users this classifier applies to.
     */
    List<String> getRoles();

    /**
     * @return The target of classifier: names or values
     */
    Target getTarget();

    /**
     * A classifier is enabled unless its configuration says "false" explicitly.
     */
    boolean isEnabled();

    void setEnabled(boolean enable);
}
