package org.velriren.ee.commons.analyzers;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import org.velriren.ee.commons.analyzers.http.HttpInfo;

/**
 *
 * Defines the responses that will be passed to the analyzers.
 */
public interface HttpResponse {

	String WRITE_BEFORE_CLASS_ATTR = "HdivWriteBeforeClass";

	/**
	 * The character set and the Content-Encoding header, such as gzip, are separate values.
	 */
	String getContentType();
	
	String getCharacterEncoding();
	
	String getContentEncoding(); 

	/**
	 * HTTP Status Code
	 * @return e.g. 200, 404, 403, etc.
	 */
	int getStatus();
	
	/**
	 * Add a header value.
	 * @param name
	 * @param value
	 */
	void header(String name, String value);

	/**
	 * Reads a header already set on this response.
	 */
	String getHeader(String name);
    
    PrintWriter getWriter();

    String encodeRedirectUrl(String url);

    void sendRedirect(String location);

    /**
     * Write all the content currently available to the final response.
     */
	void writeToReal();

    /**
     * @return true when the contents of this response are cached
     */
    boolean isCached();

	void writeToReal(byte[] bytes);
    
    /**
     * @return the content of this response as an array of bytes
     */
    byte[] getByteArray();
    
    /**
     * Defines if on HTML responses the Toolbar should be added
     * @param toolbarActive
     */
    void setToolbarEnabled(boolean toolbarActive);
    
    /**
     * Removes the CSP header used by the toolbar if it is not enabled
     * @param toolbarActive
     */
    void fixCSPHeader(boolean toolbarActive);

	void writeToReal(InputStream bs);

    List<HttpInfo> getHttpInfo();

    void allowCORS();
	
}
