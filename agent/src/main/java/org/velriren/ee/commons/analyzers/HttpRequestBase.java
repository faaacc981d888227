package org.velriren.ee.commons.analyzers;

/**
 * Minimum data from the request required by some processing elements of HDIV
 * where creating a full context is not required or not possible.
 */
public interface HttpRequestBase {
    /**
     * @return the uri
     */
    String getUri();

    /**
     * @return the context path where the current request is attached
     */
    String getContextPath();
    
    /**
     * @return the method of the request
     */
	String getMethod();
}
