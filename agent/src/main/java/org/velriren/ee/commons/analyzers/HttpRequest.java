package org.velriren.ee.commons.analyzers;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.function.BiFunction;

/**
 *
 * Defines the requests that will be passed to the analyzers.
 *
 * It basically wraps one HTTP request making it agnostic to the application server.
 */
public interface HttpRequest extends HttpRequestBase, RequestContext, SessionContainer {
    String PROTECTION_POLICY = "HDIV_PROTECTION_POLICY";
	
    @Deprecated
    void setRequest(Object request);

    String getHeader(String name);

	Map<String,String[]> getHeaders();
    
    public String getAbsoluteUri();
    
    public RequestInfo getRequestInfo();

    /**
     * Get the query string
     * @return the query string part of the URI or null if none
     */
    String getQueryString();


    Pattern X_FORWARDED_FOR_MATCH = Pattern.compile("^[a-fA-F0-9:.]+(,\\s[a-fA-F0-9:.]+)*$");
    
    /**  
     * Process all x-forwarded values from header
     * @return concatenated all values
     */
    String getXForwardedForAsString();

    String getServerName();

    String getContentType();

    int getContentLength();

    String getCharacterEncoding();
    
    /**
     * Get the input stream associated with this request
     * @return the input stream
     */
    InputStream getInputStream();
    
    Map<String, String> getCookies();

    @Deprecated
    void setProperty(String key, Object value);

    @Deprecated
    Object getProperty(String key);

    boolean isUserInRole(String roleName);

    void registerSessionCallback(BiFunction<String, Object[], Boolean> function);
    
    public Map<String, String[]> getParameterMap();
    
    /**
     * True if this is considered a static resource.
     * @return true if this is a static request
     */
    public boolean isStaticRequest();
    
    public void removeParameter(String name);
    
    public void setAnalyzers(List<HttpAnalyzer> httpAnalyzers);

    List<HttpInfo> getHttpInfo();
}
