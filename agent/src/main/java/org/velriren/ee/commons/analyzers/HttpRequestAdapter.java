/*
 * Self-contained HttpRequest whose data is supplied through setters instead of a servlet
 * container. Defaults are method GET, an empty parameter map and a Content-Length header of 0 set
 * by the constructor. Headers live in one map that holds a single value per name, and
 * setContentType and setContentLength write into it too. Cookies and character encoding are always
 * null, and removeParameter does nothing.
 */
package org.velriren.ee.commons.analyzers;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.app.model.RequestInfo;

public class HttpRequestAdapter extends AbstractHttpRequest {

    private String localIp;
    private String contextPath;
    private String userName;
	private String remoteIp;
    private String method = "GET";
    private Map<String, String[]> parameterMap = Collections.emptyMap();
    /**
     * Header names are case-sensitive keys, and a repeated addHeader replaces the earlier value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private String queryString;
    private final Map<String, String> sessionAttributes = new HashMap<String, String>();
    private String serverName;
    private RequestInfo requestInfo;
    private String absoluteUri;
	private InputStream inputStream;

    public HttpRequestAdapter(){
        super();
        // Stored as the string "0" under Content-Length, so getHeader("Content-Length") returns
        // "0" until it is changed.
        setContentLength(0);
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    

	/**
	 * Builds a new map on each call and wraps each stored value in a one-element array, so changes
	 * to the result do not reach the stored headers.
	 */
	@Override
	public Map<String, String[]> getHeaders() {
		final Map<String,String[]> result = new HashMap<>();
		for(Map.Entry<String, String> e: headers.entrySet()) {
			result.put(e.getKey(), new String[]{e.getValue()});
		}
		return result;
	}

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }


    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    private String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    private String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }


    /**
     * Kept as an ordinary header entry, so addHeader("Content-Type", ...) and this setter
     * overwrite each other.
     */
    public void setContentType(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public void setContentLength(int contentLength) {
        headers.put("Content-Length", Integer.toString(contentLength));
    }

    public String getCharacterEncoding() {
        return null;
    }
    
	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String user) {
        this.userName = user;
    }

    @Override
    public Map<String, String> getCookies() {
        return null;    
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return this.parameterMap;
    }

	/**
	 * Stored by reference: getParameterMap returns the very map passed in here.
	 */
	public void setParameterMap(Map<String,String[]> parameterMap) {
		this.parameterMap = parameterMap;
	}

    @Override
    public void setSessionAttribute(Session.SessionAttribute attribute, String value) {
        // Keyed by the attribute's generated name, so two SessionAttribute objects with the same
        // name share one slot.
        sessionAttributes.put(attribute.getName(), value);
    }

    @Override
    public String getSessionAttribute(Session.SessionAttribute attribute) {
        return sessionAttributes.get(attribute.getName());
    }

    /**
     * Determines if the content type is of a media content (image, style, javascript)
     * @param contentType
     * @return true if media, false otherwise.
     */
    public static boolean isMediaContentType(String contentType) {
        // Prefix tests only: "text/css; charset=UTF-8" and "image/png" count as media, "text/html"
        // and "application/javascript" do not; a null argument throws NullPointerException.
        if(contentType.startsWith("image/")) {
            return true;
        }
        if(contentType.startsWith("text/css")) {
            return true;
        }
        if(contentType.startsWith("text/javascript")) {
            return true;
        }
        return false;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String getAbsoluteUri() {
        return absoluteUri;
    }

    public void setAbsoluteUri(String absoluteUri) {
        this.absoluteUri = absoluteUri;
    }

    @Override
    public void removeParameter(String name) {
        
    }

    @Override
    public RequestInfo getRequestInfo() {
        // Built once, on the first call, from the uri, method, remote IP, query string and user
        // name at that moment. Later setter calls are not reflected.
        if (this.requestInfo == null) {
            this.requestInfo = new RequestInfo(getUri(), getMethod(), getRemoteIp(), getQueryString());
            this.requestInfo.userName = getUserName();
        }
        return this.requestInfo;
    }
    
}
