package org.velriren.ee.commons.threat;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.CRC32;


/**
 * Represent a vulnerable dependency
 */
public class VulnerableDependency implements Vulnerability, Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4398773612511888390L;

    /**
     * CVE number
     */
    private final String cveNumber;

    /**
     * Description of the vulnerability
     */
    private final String description;

    /**
     * Published date of the vulnerability
     */
    private final Date publishedDate;

    /**
     * Last modified date of the vulnerability
     */
    private final Date lastModifiedDate;

    /**
     * Name of the dependency
     */
    private final String dependency;

    /**
     * Score of the vulnerability
     */
    private final double cvssScore;

    /**
     * Unique hash id for the store
     */
    private final long hash;

    /**
     * Reported artifact of the vulnerability
     */
    private final transient Artifact artifact;

    /**
     * Constructs a new vulnerable dependency
     *
     * @param cveNumber         CVE number
     * @param description       description
     * @param lastModifiedDate  last modified date
     * @param publishedDate     published date
     * @param dependency        dependency
     * @param cvssScore         cvss score of the vulnerability
     * @param artifact          reported artifact
     */
    public VulnerableDependency(String cveNumber, String description, Date lastModifiedDate,
                                Date publishedDate, String dependency, double cvssScore,
                                Artifact artifact) {
        super();
        this.cveNumber = cveNumber;
        this.description = description;
        this.lastModifiedDate = lastModifiedDate;
        this.publishedDate = publishedDate;
        this.dependency = dependency;
        this.cvssScore = cvssScore;
        // The artifact is transient, so after deserialization getArtifact returns null while every
        // other field survives.
        this.artifact = artifact;
        // The store hash depends only on the type name and the CVE number, so the same CVE
        // reported for different dependencies gets the same hash. A null cveNumber throws
        // NullPointerException here.
        this.hash = computeHash(VulnerabilityType.DEPENDENCY.name(), cveNumber);
    }

    public String getCveNumber() {
        return cveNumber;
    }

    public String getDescription() {
        return description;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public String getDependency() {
        return dependency;
    }

    public double getCvssScore() {
        return cvssScore;
    }

    public long getHash() {
        return hash;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Compute a unique hash for the store
     *
     * @param strings strings which identify an entry
     * @return hash
     */
    private long computeHash(String... strings) {
        // The strings are fed in one after another with no separator, so ("AB","C") and ("A","BC")
        // hash alike. The result is an unsigned 32-bit value held in a long, from 0 to 4294967295.
        CRC32 hash = new CRC32();
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            try {
                hash.update(s.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException u) {
                // UTF-8 is required on every Java platform, so this fallback to the default
                // charset only satisfies the checked exception.
                hash.update(s.getBytes());
            }
        }

        return hash.getValue();
    }

    @Override
    public int hashCode() {
        // Uses only cveNumber, matching equals, so hashed collections keep one entry per CVE
        // whatever the dependency, score or dates.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cveNumber == null) ? 0 : cveNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VulnerableDependency other = (VulnerableDependency) obj;
        if (cveNumber == null) {
            if (other.cveNumber != null) {
                return false;
            }
        } else if (!cveNumber.equals(other.cveNumber)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "VulnerableDependency [cveNumber=" + cveNumber + ", description="
                + description + ", publishedDate=" + publishedDate + ", lastModifiedDate="
                + lastModifiedDate + ", dependency=" + dependency + ", cvssScore="
                + cvssScore + ", hash=" + hash + "]";
    }


}
