/*
 * Describes one identifier by type, value and URL, with an optional description, notes and
 * confidence. The four-argument constructor delegates to the three-argument one, and confidence
 * and notes can only be set afterwards through setters. With no equals override, sets of
 * identifiers compare instances by identity.
 */
package org.velriren.ee.commons.threat;

import java.io.Serializable;

public class Identifier implements Serializable {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	private Confidence confidence;

	private String value;

	private String url;

	private String type;

	private String description;

	private String notes;

	public Confidence getConfidence() {
		return confidence;
	}

	public void setConfidence(Confidence confidence) {
		this.confidence = confidence;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Identifier() {
		super();
	}
	
	public Identifier(String type, String value, String url) {
		super();
		this.type = type;
		this.value = value;
		this.url = url;
	}
	
	public Identifier(String type, String value, String url, String description) {
		this(type, value, url);
		this.description = description;
	}

	/**
	 * Prints the non-null fields in the order confidence, value, url, type, description, notes,
	 * each followed by a comma separator except notes.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Identifier [");
		if (confidence != null) {
			sb.append("confidence=");
			sb.append(confidence);
			sb.append(", ");
		}
		if (value != null) {
			sb.append("value=");
			sb.append(value);
			sb.append(", ");
		}
		if (url != null) {
			sb.append("url=");
			sb.append(url);
			sb.append(", ");
		}
		if (type != null) {
			sb.append("type=");
			sb.append(type);
			sb.append(", ");
		}
		if (description != null) {
			sb.append("description=");
			sb.append(description);
			sb.append(", ");
		}
		if (notes != null) {
			sb.append("notes=");
			sb.append(notes);
		}
		// Drops the separator left over when notes is null: type cpe and value x alone give
		// Identifier [value=x, type=cpe], and all-null fields give Identifier [].
		if (sb.toString().endsWith(", ")) {
			sb.setLength(sb.length() - 2);
		}
		sb.append("]");
		return sb.toString();
	}
	
}
