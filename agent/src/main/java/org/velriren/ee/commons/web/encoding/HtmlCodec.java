package org.velriren.ee.commons.web.encoding;

import libv.org.apache.commons.lang3.StringEscapeUtils;

/**
 * Decodes HTML character references, named and numeric: "&lt;b&gt;" becomes "<b>".
 */
public class HtmlCodec {

	public String decode(String input) {
		return StringEscapeUtils.unescapeHtml4(input);
	}
}
