/*
 * Request header names, each constant returning its exact header string.
 */
package org.velriren.ee.commons.analyzers;

public enum Header {

	ACCEPT("Accept"), USER_AGENT("User-Agent");

	String headerName;

	private Header(String name) {
		this.headerName = name;
	}

	public String getHeader() {
		return headerName;
	}

}
