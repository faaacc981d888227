package org.velriren.ee.agent.core.analyzers.instrumentation.jsp.lines;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Line mappings of compiled JSP classes by class name. A class compiled without debug
 * information maps to NO_DEBUG_INFO. Nothing in this version fills the registry, so lookups
 * answer null ("no file info").
 */
public class JspLineRegistry {

	public static final JspLineMapping NO_DEBUG_INFO = new JspLineMapping(Collections.<Integer, Integer>emptyMap());

	private static final Map<String, JspLineMapping> mappings = new ConcurrentHashMap<String, JspLineMapping>();

	private JspLineRegistry() {
	}

	public static JspLineMapping lookup(String className) {
		return mappings.get(className);
	}
}
