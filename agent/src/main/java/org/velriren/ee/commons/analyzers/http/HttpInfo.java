/*
 * Titled group of name/value pairs with an optional detail line; without a detail, the count of
 * pairs is shown instead.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.ArrayList;
import java.util.List;

public class HttpInfo {
	
	private final String title;
	
	private final String detail;
	
	private final List<HttpInfoPair> values = new ArrayList<HttpInfoPair>();
	
	public HttpInfo(String title) {
		this(title, null);
	}
	
	public HttpInfo(String title, String detail) {
		this.title = title;
		this.detail = detail;
	}

	public String getTitle() {
		return title;
	}
	
	public String getDetail() {
		// With no detail and three pairs, this returns "(3)".
		if (detail == null) {
			return "(" + values.size() + ")";
		}
		return detail;
	}

	/**
	 * Returns the live list, so callers add pairs through it.
	 */
	public List<HttpInfoPair> getValues() {
		return values;
	}
	
	public static class HttpInfoPair {
		
		private final String name;
		
		private final String value;
		
		public HttpInfoPair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
