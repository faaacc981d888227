/*
 * Checked exception that wraps another exception as its cause.
 */
package org.velriren.ee.commons.analyzers.http;

public class FilterException extends Exception {
	private static final long serialVersionUID = 1033948996459163149L;

	public FilterException(Exception e) {
		super(e);
	}
}
