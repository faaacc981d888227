/*
 * In-memory HttpResponse that collects body text in a StringWriter seeded with the constructor's
 * content, and text written through getWriter is appended after it. getByteArray encodes that text
 * with the current character encoding, ISO8859_1 unless changed. Status defaults to 200, and
 * sendRedirect only records the URL for getRedirect. Headers other than Content-Type are dropped,
 * and writeToReal, the toolbar call and the CSP call do nothing.
 */
package org.velriren.ee.commons.analyzers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;

import org.velriren.ee.commons.analyzers.http.BaseHttpResponseAdapter;

public class HttpResponseAdapter extends BaseHttpResponseAdapter {
    private String contentType;
    private String characterEncoding = "ISO8859_1";
    private int status = 200;
    private final StringWriter buffer = new StringWriter();
    private final PrintWriter writer = new PrintWriter(buffer);

    private String redirectUrl;

    public HttpResponseAdapter(String responseContent) {
        super();
        this.buffer.append(responseContent);
    }

    public String getCharacterEncoding() {
        return this.characterEncoding;
    }

    public int getStatus() {
        return this.status;
    }

    public void header(String name, String value) {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public PrintWriter getWriter() {
        return this.writer;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    public void sendRedirect(String url) {
        this.redirectUrl = url;
    }

    public String getRedirect() {
        return this.redirectUrl;
    }

    public void writeToReal() {
        //do nothing 
    }

    public boolean isCached() {
        return false;
    }
    
    /**
     * An unsupported encoding name prints the stack trace and returns an empty array instead of
     * throwing.
     */
    public byte[] getByteArray() {
        try {
            return this.buffer.toString().getBytes(this.characterEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public void setToolbarEnabled(boolean toolbarActive) {
    	    
    }

	@Override
	public void fixCSPHeader(boolean toolbarEnabled) {
	}

    /**
     * Only Content-Type is answered, from setContentType; header() stores nothing, so every other
     * name gives null.
     */
    public String getHeader(String name) {
        if("Content-Type".equals(name)) {
            return this.contentType;
        }
        return null;
    }

    @Override
    protected Collection<String> getHeaderNames() {
        return Collections.emptyList();
    }

	@Override
	public void writeToReal(byte[] bs) {
	}
}
