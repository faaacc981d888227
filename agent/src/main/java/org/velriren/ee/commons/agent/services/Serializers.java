package org.velriren.ee.commons.agent.services;

import java.io.IOException;

import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes objects as JSON and reads them back, with the agent's own copy of Jackson, so callers need
 * not name its classes.
 */
public final class Serializers {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Serializers() {
	}

	public static String writeValueAsString(Object value) throws JacksonException {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new JacksonException(e);
		}
	}

	public static <T> T readValue(String content, JacksonTypeReference<T> type) throws JacksonException, IOException {
		try {
			return MAPPER.readValue(content, type);
		} catch (JsonProcessingException e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * The type to read, captured by an anonymous subclass.
	 */
	public abstract static class JacksonTypeReference<T> extends TypeReference<T> {
	}

	/**
	 * Text that is not valid JSON for the type, or an object that cannot be written.
	 */
	public static class JacksonException extends Exception {

		private static final long serialVersionUID = 1L;

		public JacksonException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}
}
