/*
 * Holds one library dependency as a serializable Artifact: its group, artifact and version
 * coordinates, file name and checksums, a set of identifiers, three evidence collections, a
 * description and a license. Only the three coordinates take part in equality, hashing and
 * toString, which renders them as group:artifact:version. toStringEx gives a longer one-line dump
 * of every field except the class loader.
 */
package org.velriren.ee.commons.threat;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;

import org.velriren.ee.commons.StringUtils;

/**
 * Represents a dependency.
 *
 */
public class Dependency implements Serializable, Artifact {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so code in this package can set the coordinates directly; these three fields
	 * are the whole identity of the object.
	 */
	String groupId;

	String artifactId;

	String version;
	
	/**
	 * The annotation keeps this out of JSON and transient keeps it out of Java serialization, so a
	 * deserialized copy has a null class loader.
	 */
	@JsonIgnore
	transient ClassLoader classLoader;

	private String fileName;

	private String md5sum;

	private String sha1sum;

	/**
	 * Starts as an empty set, and each evidence collection below starts empty too, so their
	 * getters return non-null values until a setter replaces them.
	 */
	private Set<Identifier> identifiers = new HashSet<>();

	private EvidenceCollection vendorEvidence = new EvidenceCollection();

	private EvidenceCollection productEvidence = new EvidenceCollection();

	private EvidenceCollection versionEvidence = new EvidenceCollection();

	private String description;

	private String license;

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public String getArtifactId() {
		return artifactId;
	}
	
	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}
	
	@Override
	public void setVersion(final String version) {
		this.version = version;
	}
	
	@Override
	@JsonIgnore
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * A null coordinate prints as the word null: group org.x, artifact lib and no version give
	 * org.x:lib:null.
	 */
	@Override
	public String toString() {
		return groupId + ":" +artifactId+":" +version;
	}

	/**
	 * Combines the same three fields that equals compares, counting null as 0, so equal instances
	 * hash alike. A coordinate must not change while the instance sits in a hash-based set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((artifactId == null) ? 0 : artifactId.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance of a subclass never equals a Dependency
		// with the same coordinates.
		if (getClass() != obj.getClass())
			return false;
		final Dependency other = (Dependency) obj;
		// Each field is compared null-safely: two nulls match, but one null and one value do not.
		if (artifactId == null) {
			if (other.artifactId != null)
				return false;
		} else if (!artifactId.equals(other.artifactId))
			return false;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5sum() {
		return md5sum;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}

	public String getSha1sum() {
		return sha1sum;
	}

	public void setSha1sum(String sha1sum) {
		this.sha1sum = sha1sum;
	}

	public Set<Identifier> getIdentifiers() {
		return identifiers;
	}

	public void setIdentifiers(Set<Identifier> identifiers) {
		this.identifiers = identifiers;
	}

	public EvidenceCollection getVendorEvidence() {
		return vendorEvidence;
	}

	public EvidenceCollection getProductEvidence() {
		return productEvidence;
	}

	public EvidenceCollection getVersionEvidence() {
		return versionEvidence;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setVendorEvidence(EvidenceCollection vendorEvidence) {
		this.vendorEvidence = vendorEvidence;
	}

	public void setProductEvidence(EvidenceCollection productEvidence) {
		this.productEvidence = productEvidence;
	}

	public void setVersionEvidence(EvidenceCollection versionEvidence) {
		this.versionEvidence = versionEvidence;
	}

	/**
	 * Optional fields print only when non-null, and identifiers only when non-empty. The three
	 * evidence collections, the description and the version always appear.
	 */
	public String toStringEx() {
		StringBuilder sb = new StringBuilder();
		sb.append("CDependency [");
		if (fileName != null) {
			sb.append("fileName=");
			sb.append(fileName);
			sb.append(", ");
		}
		if (md5sum != null) {
			sb.append("md5sum=");
			sb.append(md5sum);
			sb.append(", ");
		}
		if (sha1sum != null) {
			sb.append("sha1sum=");
			sb.append(sha1sum);
			sb.append(", ");
		}
		if (identifiers != null && !identifiers.isEmpty()) {
			sb.append("identifiers=");
			sb.append(identifiers);
			sb.append(", ");
		}
		sb.append("versionEvidence=");
		sb.append(versionEvidence);
		sb.append(", ");
		sb.append("productEvidence=");
		sb.append(productEvidence);
		sb.append(", ");
		sb.append("vendorEvidence=");
		sb.append(vendorEvidence);
		sb.append(", ");
		sb.append("description=");
		// String.valueOf turns a null description into the word null. Commas become spaces and
		// line breaks are replaced, so commas in the output only separate fields and the dump
		// stays on one line.
		sb.append(StringUtils.replaceBreakLines(String.valueOf(description).replace(",", " "), " "));
		sb.append(", ");
		if (license != null) {
			sb.append("license=");
			sb.append(license);
			sb.append(", ");
		}
		if (groupId != null) {
			sb.append("groupId=");
			sb.append(groupId);
			sb.append(", ");
		}
		if (artifactId != null) {
			sb.append("artifactId=");
			sb.append(artifactId);
			sb.append(", ");
		}
		sb.append("version=");
		sb.append(version);
		sb.append("]");
		return sb.toString();
	}

}
