package org.velriren.ee.commons.app.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How one part of a request (parameters, path variables or a body) was validated, field by field.
 */
public class ValidationInfo {

	/** The part of the request validated. */
	public enum InfoType {
		PARAMS, PATH_VARIABLES, REQUEST, RESPONSE
	}

	/** How strictly a field is validated, with the toolbar status colour shown for it. */
	public enum ValidationType {
		FULL("Full", "green"), PARTIAL("Partial", "orange"), NONE("None", "red");

		private final String displayName;

		private final String color;

		private ValidationType(String displayName, String color) {
			this.displayName = displayName;
			this.color = color;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getColor() {
			return color;
		}
	}

	/** The validation of one field; values, if not null, describes the accepted values. */
	public static class FieldDetails {

		private final String fieldName;

		private final String[] value;

		private final boolean ok;

		private final boolean required;

		private final ValidationType validationType;

		private final String values;

		public FieldDetails(String fieldName, String[] value, boolean ok, boolean required, ValidationType validationType, String values) {
			this.fieldName = fieldName;
			this.value = value;
			this.ok = ok;
			this.required = required;
			this.validationType = validationType;
			this.values = values;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String[] getValue() {
			return value;
		}

		public boolean isOk() {
			return ok;
		}

		public boolean isRequired() {
			return required;
		}

		public ValidationType getValidationType() {
			return validationType;
		}

		public String getValues() {
			return values;
		}
	}

	private final InfoType type;

	/** Field details by field path, e.g. "items[0].name". */
	private final Map<String, FieldDetails> details = new LinkedHashMap<String, FieldDetails>();

	private String body;

	public ValidationInfo(InfoType type) {
		this.type = type;
	}

	public InfoType getType() {
		return type;
	}

	public Map<String, FieldDetails> getDetails() {
		return details;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
