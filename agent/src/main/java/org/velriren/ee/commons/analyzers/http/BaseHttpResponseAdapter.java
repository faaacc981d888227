/*
 * Base HttpResponse that builds content-type, charset and encoding handling on top of the
 * subclass's header getter and setter. The charset is parsed out of, and written back into, the
 * Content-Type header, so both depend on a single header value. It also lists all headers for
 * diagnostics, streams an InputStream into the real response and sets permissive CORS headers.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.HttpResponse;

public abstract class BaseHttpResponseAdapter implements HttpResponse {

	private static final String CHARSET = "charset=";

	protected static final Logger logger = LoggerFactory.getLogger(HttpResponse.class.getName());

	@Override
	public String getContentEncoding() {
		return getHeader("Content-Encoding");
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	public void setContentType(String contentType) {
		header("Content-Type", contentType);
	}

	@Override
	public String getCharacterEncoding() {

		String contentType = getContentType();
		// Example: "text/html; charset=UTF-8; x=1" gives "UTF-8", and "text/html; charset=UTF-8"
		// gives the rest of the string up to its end.
		if (contentType != null) {
			int startIndexCharset = contentType.indexOf(CHARSET);
			if (startIndexCharset >= 0) {
				int endIndexCharset = contentType.indexOf(";", startIndexCharset);
				return contentType.substring(startIndexCharset + CHARSET.length(),
						endIndexCharset >= 0 ? endIndexCharset : contentType.length());
			}
		}
		// Used when there is no Content-Type or it has no charset parameter.
		return "ISO-8859-1";
	}

	public void setCharacterEncoding(String charset) {
		// only if contentType is defined: replace its charset or append one
		String contentType = getContentType();
		if (contentType != null) {
			int startIndexCharset = contentType.indexOf(CHARSET);
			String newContentType;
			// Example: "text/html;charset=A;q=1" with B becomes "text/html;charset=B;q=1", while
			// "text/html" becomes "text/html; charset=B".
			if (startIndexCharset >= 0) {
				int endIndexCharset = contentType.indexOf(';', startIndexCharset);
				newContentType = contentType.substring(0, startIndexCharset + CHARSET.length()) + charset +
						(endIndexCharset >= 0 ? contentType.substring(endIndexCharset) : "");
			} else {
				newContentType = contentType + "; " + CHARSET + charset;
			}
			setContentType(newContentType);
		}
	}

	@Override
	public final List<HttpInfo> getHttpInfo() {
		// Always returns one group called "Response Headers", holding one pair per name from
		// getHeaderNames.
		List<HttpInfo> appInfos = new ArrayList<HttpInfo>();

		HttpInfo headers = new HttpInfo("Response Headers");
		for (String headerName : getHeaderNames()) {
			headers.getValues().add(new HttpInfo.HttpInfoPair(headerName, getHeader(headerName)));
		}
		appInfos.add(headers);

		return appInfos;
	}

	protected abstract Collection<String> getHeaderNames();

	@Override
	public void writeToReal(InputStream input) {
		try {
			// Each chunk that IOUtils reads is passed as a byte array to the subclass's
			// writeToReal(byte[]).
			IOUtils.copy(input, o -> this.writeToReal((byte[])o));
		} catch (IOException e) {
			// Copy failures are logged at info level and not rethrown, so the caller cannot tell a
			// partial write from a full one.
			logger.info("Error writing inputstream", e);
		}
	}

	@Override
	public void allowCORS() {
		header("Access-Control-Allow-Origin", "*");
		header("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT");
		header("Access-Control-Allow-Headers", "Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With, 0, 1");
	}


}
