/*
 * Reads, through reflection, the current parse token of a Woodstox stream reader and, for a DTD
 * token only, that DTD's text. The constructor captures the token once. getText later calls the
 * reader's public getText() and keeps the result.
 */
package org.velriren.ee.agent.core.analyzers.entity;

import java.lang.reflect.Field;

import javax.xml.stream.XMLStreamConstants;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.threat.VulnerabilityType;

public class StaxTokenReader {

	/**
	 * The reader's class is only ever inspected reflectively, so an Object is enough here.
	 */
	private transient Object reader;
	private final int token;
	private String text;

	private static final Logger LOG = VulnerabilityType.XXE.getLogger();

	public StaxTokenReader(Object reader) {
		this.reader = reader;
		token = readCurrentToken(this.reader);
	}

	/**
	 * Steps up from ValidatingStreamReader and TypedStreamReader, by simple name, to
	 * BasicStreamReader, whose private mCurrToken field holds the token. Any other class, a null
	 * reader or a reflection failure leaves 0, which equals none of the XMLStreamConstants event
	 * values.
	 */
	private int readCurrentToken(Object reader) {
		int currToken = 0;
		if (reader != null) {
			try {
				Class<?> readerClass = reader.getClass();
				if (readerClass.getSimpleName().equals("ValidatingStreamReader")) {
					readerClass = readerClass.getSuperclass();
				}
				if (readerClass.getSimpleName().equals("TypedStreamReader")) {
					readerClass = readerClass.getSuperclass();
				}
				if (!readerClass.getSimpleName().equals("BasicStreamReader")) {
					LOG.info("Unexpected class in WoodstoxStAXEventRead - reader's super class was {}",
							readerClass.getSimpleName());
				} else {
					Field token = readerClass.getDeclaredField("mCurrToken");
					token.setAccessible(true);
					currToken = (int) token.get(reader);
				}
			} catch (Exception e) {
				// reflection failure
				LOG.error("Reflection error - failed to determine mCurrToken of BasicStreamReader", e);
			}
		}
		return currToken;
	}

	private String invokeStringGetter(String methodName) {
		String str = null;
		try {
			str = (String) reader.getClass().getMethod(methodName).invoke(reader);
		} catch (Exception e) {
			// reflection failure
			LOG.error("Reflection error - failed to call {}() in BasicStreamReader", methodName, e);
		}
		return str;
	}

	public int getToken() {
		return token;
	}

	public String getText() {
		// Only a DTD token triggers the reflective getText call. For any other token, or when the
		// call fails, null is returned and nothing is cached.
		if (text == null) {
			if (token == XMLStreamConstants.DTD) {
				text = invokeStringGetter("getText");
			}
		}
		return text;
	}
}
