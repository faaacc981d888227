/*
 * Derives common request values from the subclass's getHeader, getMethod, getParameterMap,
 * getHeaders and getRequestInfo for the agent's HTTP request wrappers. A per-request context map
 * is created on the first setContext and is shared by getContext, removeContext and the deprecated
 * setProperty. The static-resource verdict and the X-Forwarded-For string are computed once and
 * then kept in fields. The character encoding is kept once a charset is found. getHttpInfo
 * assembles a three-section dump of the request, and several other interface methods are empty or
 * fixed-result defaults that subclasses can override.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.function.BiFunction;

public abstract class AbstractHttpRequest implements HttpRequest {
	
	public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";

	private Map<String, Object> contextMap;
	protected String uri;
	private Boolean staticRequest;
	private String characterEncoding;
	private String xForwardedForValue;

	@Override
	public final String getUri() {
		return uri;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T> T getContext(String name) {
		return contextMap != null ? (T) contextMap.get(name) : null;
	}

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T removeContext(String name) {
        return contextMap != null ? (T) contextMap.remove(name) : null;
    }

    @Override
    public final void setContext(String name, Object value) {
        if (contextMap == null) {
            contextMap = new ConcurrentHashMap<String, Object>();
        }
        // The map is a ConcurrentHashMap, so a null name or null value makes this put throw
        // NullPointerException.
        contextMap.put(name, value);
    }

    private boolean isStaticResource() {
        // Drops any ';' suffix before the extension check, so /app/site.css;x=1 is tested as
        // /app/site.css and matches .css.
        String uri = this.uri;
        int dot = uri.indexOf(';');
        if (dot != -1) {
            uri = uri.substring(0, dot);
        }

        if (StringUtils.endsWithAny(staticExtensions, uri)) {
            return true;
        }

        String accept = this.getHeader("Accept");
        if (accept != null && accept.contains("*/*")) {
            return HttpRequestAdapter.isMediaContentType(accept);
        }
        return false;
    }

    private static final String[] staticExtensions = { ".js", ".css", ".jpg", ".gif", ".png", ".ico", ".ttf", ".woff",
            ".pdf" };

    @Override
    public final boolean isStaticRequest() {
        // The Boolean field stays null until the first call, so the URI and Accept checks run once
        // per request object and later calls return the stored result.
        if (staticRequest == null) {
            staticRequest = isStaticResource();
        }
        return staticRequest;
    }

	@Override
	public String getContentType() {
		return getHeader(CONTENT_TYPE);	
	}

	@Override
	public int getContentLength() {
		// Returns -1 both when the header is absent and when it does not parse as an int, such as
		// 12abc. A value that parses as negative, such as -5, is returned unchanged.
		int length = -1;
		try {
			String value = getHeader(CONTENT_LENGTH);
			if(value == null){
				return -1;
			}
			length = Integer.parseInt(value);
		} catch (Exception e) {
			// invalid length, -1 is returned
		}
		return length;
	}

	@Override
	public String getCharacterEncoding() {
        // Only a non-null result is kept, so without a charset the Content-Type header is parsed
        // again on every call.
        if (characterEncoding != null) {
            return characterEncoding;
        }

        characterEncoding = parseCharacterEncoding(getContentType());

        return characterEncoding;
    }

	/**
	 * Takes the text after the first charset= (the match is case-sensitive), cuts it at the next
	 * ';', trims it and strips one pair of surrounding double quotes. For example, text/html;
	 * charset="UTF-8"; q=1 gives UTF-8. A missing Content-Type or a missing charset= gives null.
	 */
	private static String parseCharacterEncoding(String contentType) {
        if (contentType == null)
            return (null);
        int start = contentType.indexOf("charset=");
        if (start < 0)
            return (null);
        String encoding = contentType.substring(start + 8);
        int end = encoding.indexOf(';');
        if (end >= 0)
            encoding = encoding.substring(0, end);
        encoding = encoding.trim();
        if ((encoding.length() > 2) && (encoding.startsWith("\""))
                && (encoding.endsWith("\"")))
            encoding = encoding.substring(1, encoding.length() - 1);
        return (encoding.trim());

	}

	@Override
	public void setAnalyzers(List<HttpAnalyzer> analyzers) {}

	@Override
	public List<HttpInfo> getHttpInfo() {
		// Sections are added in a fixed order: general request data, then parameters, then
		// headers. Multi-valued entries are rendered through List.toString, so the values a and b
		// show as [a, b].
		List<HttpInfo> httpInfo = new ArrayList<HttpInfo>();
       {
            HttpInfo info = new HttpInfo("Request General");
            RequestInfo requestInfo = getRequestInfo();
            info.getValues().add(new HttpInfo.HttpInfoPair("Request URI", getUri()));
            info.getValues().add(new HttpInfo.HttpInfoPair("Remote Address", requestInfo.remoteHostIp));
            info.getValues().add(new HttpInfo.HttpInfoPair("Method", getMethod()));
            info.getValues().add(new HttpInfo.HttpInfoPair("Absolute URL", getAbsoluteUri()));
            // This pair is added only when RequestInfo holds a query string.
            if (requestInfo.queryString != null) {
                info.getValues().add(new HttpInfo.HttpInfoPair("UserName", requestInfo.queryString));
            }
            httpInfo.add(info);
        }
		{
			HttpInfo info = new HttpInfo("Request Parameters");
			Map<String, String[]> values = getParameterMap();
			for (Map.Entry<String, String[]> entry : values.entrySet()) {
				info.getValues().add(new HttpInfo.HttpInfoPair(entry.getKey(), Arrays.asList(entry.getValue()).toString()));
			}
			httpInfo.add(info);
		}
		{
			HttpInfo info = new HttpInfo("Request Headers");
			Map<String, String[]> values = getHeaders();
			for (Map.Entry<String, String[]> entry : values.entrySet()) {
				info.getValues().add(new HttpInfo.HttpInfoPair(entry.getKey(), Arrays.asList(entry.getValue()).toString()));
			}
			httpInfo.add(info);
		}
		return httpInfo;
	}

    @Override
    public Object getProperty(String name) {
        return null;
    }

    /**
     * Returns the {@code X-Forwarded-For} header, returning null if the header
     * is supplied but does not pass validation.
     * 
     * @return the value of the header.
     */
    protected final String getValidatedXForwardedForHeader() {
        String headerValue = getHeader("X-Forwarded-For");
        if ((headerValue != null) && !X_FORWARDED_FOR_MATCH.matcher(headerValue).matches()) {
            headerValue = null;
        }
        return headerValue;
    }

    /**
     * Return the value of the <code>X-Forwarded-For</code> header with all
     * spaces removed. An invalid header yields an empty string.
     * 
     * @return the processed header ready for comparison.
     */
    @Override
    public final String getXForwardedForAsString() {
        if (xForwardedForValue == null) {
            StringBuilder sb = new StringBuilder(64);
            String headerValue = getValidatedXForwardedForHeader();

            if (headerValue != null) {
                for (int i = 0; i < headerValue.length(); i++) {
                    char c = headerValue.charAt(i);
                    if (c != ' ') {
                        sb.append(c);
                    }
                }
            }

            xForwardedForValue = sb.toString();
        }

        return xForwardedForValue;
    }

    @Override
    public void setRequest(Object o) {
    }

    @Override
    @Deprecated
    public final void setProperty(String name, Object value) {
        // Writes to the same context map as setContext, so getContext(name) reads the value back.
        setContext(name, value);
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public void registerSessionCallback(BiFunction<String, Object[], Boolean> callback) {
    }
}
