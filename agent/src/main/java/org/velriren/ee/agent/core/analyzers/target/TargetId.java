/*
 * Parses a qualified target string into a name, an optional value and an optional suffix. Two
 * forms are accepted: bracketed "[name%suffix]:value" and plain "name:value". getQualifiedName
 * rebuilds only name and value, so "[a%b]:c" gives name a, suffix b and value c, and is rendered
 * as "a:c".
 */
package org.velriren.ee.agent.core.analyzers.target;

public class TargetId {

	private String name;
	private String value;
	private String suffix;

	/**
	 * In the bracketed form, "[a%b]:c" has ']' at index 4, so "a%b" splits into name and suffix. A
	 * name with no '%' leaves the suffix null, and a split into more than two parts also leaves it
	 * null. In the plain form, value is set only when exactly one ':' splits the string. "a:b:c"
	 * keeps name a with a null value.
	 */
	public TargetId(String qualifiedName) {
		if (qualifiedName.startsWith("[")) {
			int end = qualifiedName.indexOf(']');
			String qualified = qualifiedName.substring(1, end);
			String[] qualifiedParts = qualified.split("%");
			this.name = qualifiedParts[0];
			if (qualifiedParts.length == 2) {
				this.suffix = qualifiedParts[1];
			}
			// text after "]:" is the value
			if (end + 1 < qualifiedName.length()) {
				// end + 2 skips both the ']' and the ':' that follows it.
				this.value = qualifiedName.substring(end + 2);
			}
		} else {
			String[] parts = qualifiedName.split(":");
			this.name = parts[0];
			if (parts.length == 2) {
				this.value = parts[1];
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * The suffix is left out, and the ':' is added only when a value exists.
	 */
	public String getQualifiedName() {
		return name + (value != null ? ":" + value : "");
	}
}
