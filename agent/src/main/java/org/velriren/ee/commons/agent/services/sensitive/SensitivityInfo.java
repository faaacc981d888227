/*
 * Maps a data-source id to a set of classifier ids plus an application name, which
 * SensitiveUtils.getInfo turns into display rows. Equality, hashing and ordering all use the id
 * only, so two entries with the same id but different classifiers count as equal, and a Set keeps
 * at most one of them.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SensitivityInfo implements Comparable<SensitivityInfo>, DataSourceInfo {

    /**
     * A classifiers string equal to this marker gives an empty set instead of a one-element set.
     */
    public static final String NO_CLASSIFIER = "NO_CLASSIFIER";

    String applicationName;

    String id;

    /**
     * Stores whatever set is passed in; the string constructor may store an unmodifiable empty
     * set.
     */
    Set<String> classifiers;

    /**
     * Leaves all fields null until the setters run.
     */
    public SensitivityInfo() {

    }

    public SensitivityInfo(final String id, final String classifiersStr) {
        // Splits on commas without trimming and drops duplicates: "a,b,a" gives {a, b}, while "a,
        // b" gives "a" and " b". A null string throws NullPointerException.
        this(id, classifiersStr.equals(NO_CLASSIFIER) ? Collections.<String> emptySet() : new HashSet<String>(Arrays.asList(classifiersStr.split(","))));
    }

    public SensitivityInfo(final String id, final Set<String> classifiers) {
        super();
        this.id = id;
        this.classifiers = classifiers;
    }

    @Override
    public String getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo#getClassifiers()
     */
    @Override
    public Set<String> getClassifiers() {
        return classifiers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo#getApplicationName()
     */
    @Override
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @param applicationName
     *            the applicationName to set
     */
    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * @param classifiers
     *            the classifiers to set
     */
    public void setClassifiers(final Set<String> classifiers) {
        this.classifiers = classifiers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id is used, matching equals.
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals this one.
        if (getClass() != obj.getClass())
            return false;
        final SensitivityInfo other = (SensitivityInfo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final SensitivityInfo o) {
        // Compares ids in String order with no null handling, so a null id on either side throws
        // NullPointerException.
        return this.id.compareTo(o.id);
    }

}
