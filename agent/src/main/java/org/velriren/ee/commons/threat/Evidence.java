/*
 * Records one item of evidence as its source, name, value and confidence. It can be built empty
 * and filled through setters, or in one step with the four-argument constructor, which takes
 * source before name. No equals or hashCode is defined, so sets compare instances by identity.
 */
package org.velriren.ee.commons.threat;

import java.io.Serializable;

import org.velriren.ee.commons.StringUtils;

public class Evidence implements Serializable {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	
	private String source;
	
	private String value;
	
	private Confidence confidence;
	
	
	public Evidence() {
		super();
	}
	
	public Evidence(String source, String name, String value, Confidence confidence) {
		super();
		this.source = source;
		this.name = name;
		this.value = value;
		this.confidence = confidence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Confidence getConfidence() {
		return confidence;
	}

	public void setConfidence(Confidence confidence) {
		this.confidence = confidence;
	}

	/**
	 * Null fields are left out, and the value goes through replaceBreakLines with a space so each
	 * item prints on one line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Evidence [");
		if (name != null) {
			sb.append("name=");
			sb.append(name);
			sb.append(", ");
		}
		if (source != null) {
			sb.append("source=");
			sb.append(source);
			sb.append(", ");
		}
		if (value != null) {
			sb.append("value=");
			sb.append(StringUtils.replaceBreakLines(value, " "));
			sb.append(", ");
		}
		if (confidence != null) {
			sb.append("confidence=");
			sb.append(confidence);
		}
		sb.append("]");
		return sb.toString();
	}

	
}
