package org.velriren.ee.agent.core.analyzers.instrumentation.jsp.lines;

import java.util.Map;

/**
 * Java line to JSP line map of one compiled JSP class.
 */
public class JspLineMapping {

	private final Map<Integer, Integer> lines;

	public JspLineMapping(Map<Integer, Integer> lines) {
		this.lines = lines;
	}

	/**
	 * The JSP line of a Java line, or 0 when the line is not mapped.
	 */
	public int lineFor(int javaLine) {
		Integer line = lines.get(javaLine);
		return line != null ? line.intValue() : 0;
	}
}
