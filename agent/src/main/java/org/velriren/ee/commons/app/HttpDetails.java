package org.velriren.ee.commons.app;

/**
 * A threat that can show the HTTP request it was found in, as text.
 */
public interface HttpDetails {

	String getHttpDetails();
}
