package org.velriren.ee.agent.core.analyzers.stack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.instrumentation.jsp.lines.JspLineMapping;
import org.velriren.ee.agent.core.analyzers.instrumentation.jsp.lines.JspLineRegistry;
import org.velriren.ee.agent.core.classloader.AgentTransformer;
import org.velriren.ee.commons.agent.services.dataflow.ProfileData;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Strategy for optimized <code>StackTraceElement[]</code> generation.
 */
public abstract class StackTraceStrategy {

	/** maximum of stack trace depth */
	public static final int maxStackDepth = ConfigProperty.MAX_DEFAULT_STACK_DEPTH.getIntValue();

	/** Empty stack */
	static final StackTraceElement[] emptyStack = new StackTraceElement[0];

	static volatile String[] excludedPrefixes = null;

	/** Method name given to stack elements resolved to a JSP */
	public static final String JSP_FILE = "SeRvErJsP";
	
	/**
	 * Literal match. Tomcat's "_002d" becomes ".002d" once underscores turn into dots, and is then
	 * replaced with "-".
	 */
	private static final Pattern jspSuffixPattern = Pattern.compile(".002d", Pattern.LITERAL);

	public static enum StackScope {
		/**
		 * depth is the index of the first frame inspected. Frames below it are skipped, and frame
		 * 0 is buildStack itself.
		 */
		ALL(2), ASPECT(8);

		public final int depth;

		public static StackScope[] allScopes() {
			StackScope[] scopes = StackScope.values();
			return scopes.clone();
		}

		/**
		 * Throws IllegalArgumentException for an unknown name.
		 */
		public static StackScope fromName(String name) {
			return Enum.valueOf(StackScope.class, name);
		}

		StackScope(int depth) {
			this.depth = depth;
		}
	}

	/**
	 * Determines whether this strategy is supported. This method should be
	 * light-weight, and is expected to be executed before strategies are made
	 * effective
	 */
	public abstract boolean isSupported();

	public static ElementSelector create(String... className) {
		return new ElementFilter(className);
	}

	/**
	 * Builds a StackFrame from the current stack, and locates the first stack
	 * frame accepted by the provided filter
	 * 
	 * @param offset
	 *            the index of the frame at which the stack inspection stops
	 * @param scope
	 *            the scope whose depth gives the first inspected frame
	 * @param filter
	 *            the filter to be used to analyze the elements in the stack
	 * 
	 * @return a <code>StackFrame</code> representing the located point
	 */

	public final StackFrame locate(int offset, StackScope scope, ElementSelector filter) {
		// offset limits how many frames are read. With one result, this gives the first accepted
		// frame, the selector's fallback, or null.
		return toFrame(buildStack(offset, 1, scope, filter));
	}

	public final StackFrame locateFrom(StackTraceElement[] stack, ElementSelector filter) {
		// Walks the given array from frame 0, with no scope skipping.
		return toFrame(collect(new StackTraceIterator(stack, 0, stack.length), 1, filter));
	}

	private StackFrame toFrame(StackTraceElement[] stack) {
		return stack.length > 0 ? StackFrame.from(stack[0]) : null;
	}

	/**
	 * Builds the whole current stack trace, keeping the elements accepted by
	 * the filter.
	 * 
	 * @param filter
	 *            the filter to be used to analyze the elements in the stack
	 * @return the filtered current stack trace as an array
	 */

	public StackTraceElement[] getStackTrace(ElementSelector filter) {
		// Reads at most 200 frames and keeps every accepted one.
		return buildStack(200, Integer.MAX_VALUE, StackTraceStrategy.StackScope.ALL, filter);
	}

	/**
	 * Iterates over stack trace discarding irrelevant frames.
	 * 
	 * @param offset
	 *            the index of the frame at which the stack inspection stops
	 * @param maxResults
	 *            the maximum number of results to report
	 * @param stackScope
	 *            the scope whose depth gives the first inspected frame
	 * @param filter
	 *            the filter to be used to analyze the elements in the stack
	 * @return filtered relevant stack trace as array
	 */

	protected StackTraceElement[] buildStack(int offset, int maxResults, StackScope stackScope, ElementSelector filter) {
		// offset is the frame limit and the scope depth the start index, matching
		// stackIterator(throwable, limit, index).
		return collect(stackIterator(new Throwable(), offset, stackScope.depth), maxResults, filter);
	}
	
	public final StackTraceElement[] filterStack(StackTraceElement[] stack, ElementSelector filter) {
		return collect(new StackTraceIterator(stack, 0, stack.length), Integer.MAX_VALUE, filter);
	}

	/**
	 * Non-app frames are dropped before the filter runs, and accepted frames stop at maxResults.
	 * If none is accepted, the selector may pick one rejected frame, so the result then holds at
	 * most one element.
	 */
	protected StackTraceElement[] collect(Iterator<StackTraceElement> it, int maxResults, ElementSelector filter) {
		List<StackTraceElement> result = new ArrayList();
		List<StackTraceElement> rejected = new ArrayList();
		while (it.hasNext()) {
			StackTraceElement ste = it.next();
			if (!isAppFrame(ste.getClassName(), ste.getMethodName()))
				continue;
			StackTraceElement resolved = resolveJsp(ste);
			if (filter.test(resolved)) {
				result.add(resolved);
				if (result.size() >= maxResults)
					break;
			} else
				rejected.add(resolved);
		}
		if (result.isEmpty()) {
			StackTraceElement filtered = filter.selectElement(rejected);
			if (filtered != null)
				result.add(filtered);
		}
		return result.toArray(new StackTraceElement[result.size()]);
	}

	protected final StackTraceElement resolveJsp(StackTraceElement ste) {
		String jspPath = jspPathFor(ste);
		if (jspPath != null) {
			// JRun offsets are forced negative.
			int offset = lineOffset(ste);
			if (Applications.getServerType() == ServerType.JRUN)
				offset = -Math.abs(offset);
			// The class name slot holds the JSP path and the method name is JSP_FILE. The file
			// name holds the Java line, and the line number holds the JSP offset.
			ste = createElement(jspPath, offset, ste.getLineNumber());
		}
		return ste;
	}
	
	/**
	 * True when the class starts with none of the given names and none of the configured excluded
	 * prefixes.
	 */
	protected static final boolean isIncluded(StackTraceElement ste, String... className) {
		String clazz = ste.getClassName();
		return !startsWithAny(clazz, className) && isExcluded(clazz);
	}

	private static boolean isExcluded(String clazz) {
		// Binds once, on first use. The consumer fills excludedPrefixes with trimmed entries, and
		// a null property value gives an empty array that excludes nothing. Sorting does not
		// change the prefix test.
		if (excludedPrefixes == null) {
			ConfigProperty.EXCLUDED_STACKS.bind(new Consumer() {
				
				public void setExcluded(String excluded) {
					if (excluded != null) {
						String[] prefixes = excluded.split(",");
						for (int i = 0; i < prefixes.length; i++) {
							prefixes[i] = prefixes[i].trim();
						}
						Arrays.sort(prefixes);
						excludedPrefixes = prefixes;
					}
					else
						excludedPrefixes = new String[0];
				}
				
				@Override
				public void accept(Object t) {
					setExcluded((String) t);
				}
			});
		}
		return !startsWithAny(clazz, excludedPrefixes);
	}

	protected final boolean isAppFrame(String className, String methodName) {
		// Classes under org.velriren.ee.agent and org.velriren.enterprise.agent are never app frames, and
		// other org.velriren.e classes always are. Elsewhere, only methods starting with __hdiv are
		// rejected.
		if (className.startsWith("org.velriren.e")) {
			return !className.startsWith("org.velriren.ee.agent") && !className.startsWith("org.velriren.enterprise.agent");
		} else {
			if (methodName.startsWith("__hdiv")) {
				return false;
			} else {
				return true;
			}
		}
	}

	private static boolean startsWithAny(String value, String[] prefixes) {
		for (String string : prefixes) {
			if (value.startsWith(string))
				return true;
		}
		return false;
	}

	protected Iterator<StackTraceElement> stackIterator(Throwable throwable, int limit, int index) {
		return new StackTraceIterator(throwable.getStackTrace(), index, limit);
	}

	private String jspPathFor(StackTraceElement stackTraceElement) {
		// Returns null when the server type is unset or VERTX, or when the class does not follow
		// the server's JSP naming.
		if (AgentTransformer.serverType != null) {
			switch (AgentTransformer.serverType) {
			case TOMCAT6:
			case TOMCAT7:
			case TOMCAT8:
			case UNDERTOW:
			case JETTY:
				return tomcatJspPath(stackTraceElement);
			case WEBLOGIC:
				return weblogicJspPath(stackTraceElement);
			case WEBSPHERE:
			case WEBSPHERE_LIBERTY:
				return websphereJspPath(stackTraceElement);
			case JRUN:
				return jrunJspPath(stackTraceElement);
			case VERTX:
				return null;
			default:
				break;
			}
		}
		return null;
	}

	private String websphereJspPath(StackTraceElement stackTraceElement) {
		String className = stackTraceElement.getClassName();
		// For example, com.ibm._jsp._index gives /index.jsp.
		className = stripPrefix(className, "com.ibm._jsp.");
		if (className != null) {
			String resolvedJsp = className.replace('_', '/');
			return resolvedJsp + ".jsp";
		}
		return null;
	}

	private String jrunJspPath(StackTraceElement stackTraceElement) {
		String className = stackTraceElement.getClassName();
		if (className.indexOf("jrun__") != -1 && className.indexOf("2ejsp") != -1) {
			// Assumes the name starts with jrun__. For example, jrun__app__page2ejsp gives
			// app/page.jsp.
			className = className.substring("jrun__".length(), className.indexOf("2ejsp"));
			String path = className.replace("__", "/");
			return path + ".jsp";
		} else {
			return null;
		}
	}

	private String tomcatJspPath(StackTraceElement stackTraceElement) {
		String className = stackTraceElement.getClassName();
		// The prefix has no trailing dot, so the path keeps a leading slash. For example,
		// org.apache.jsp.WEB_002dINF.index_jsp gives /WEB-INF/index.jsp.
		className = stripPrefix(className, "org.apache.jsp");
		if (className != null) {
			className = className.replace('.', '/');
			className = className.replace('_', '.');
			return jspSuffixPattern.matcher(className).replaceAll("-");
		}
		return null;
	}

	private String weblogicJspPath(StackTraceElement stackTraceElement) {
		String className = stackTraceElement.getClassName();
		// For example, jsp_servlet._web_45_inf.__index gives /web-inf/index.jsp. Any "45" left
		// after the underscores are removed becomes "-".
		className = stripPrefix(className, "jsp_servlet.");
		if (className != null) {
			String resolvedJsp = className.replace('.', '/'); // convert all to /
			resolvedJsp = resolvedJsp.replace("_", "");
			resolvedJsp = resolvedJsp.replace("45", "-");
			resolvedJsp = "/" + resolvedJsp + ".jsp";
			return resolvedJsp;
		}
		return null;
	}

	private String stripPrefix(String str, String prefix) {
		if (str.startsWith(prefix, 0)) {
			return str.substring(prefix.length());
		}
		return null;
	}

	private StackTraceElement createElement(String path, int lines, int javaLine) {
		return new StackTraceElement(path, JSP_FILE, Integer.toString(javaLine), lines);
	}

	private static int lineOffset(StackTraceElement stackTraceElement) {
		// looks up to 9 lines around the given one, if none is found the offset is 0
		int lineOffset = lookupLine(stackTraceElement.getClassName(), stackTraceElement.getLineNumber(), true);

		// With no exact hit, tries line-1, line+1, line-2 and so on, up to nine lines each way. A
		// neighbour hit is returned negated, an exact hit keeps its sign, and no hit gives 0.
		if (lineOffset == 0) {
			for (int i = 1; i < 10; i++) {
				if ((lineOffset = -lookupLine(stackTraceElement.getClassName(), stackTraceElement.getLineNumber() - i, false)) != 0)
					break;
				if ((lineOffset = lookupLine(stackTraceElement.getClassName(), stackTraceElement.getLineNumber() + i,
						false)) != 0) {
					lineOffset = -lineOffset;
					break;
				}
			}
		}
		return lineOffset;
	}

	/**
	 * Returns 0 for a missing mapping or NO_DEBUG_INFO. Only the exact-line lookup logs, so the
	 * neighbour search stays quiet.
	 */
	private static int lookupLine(String className, int lineNumber, boolean doLog) {
		JspLineMapping jspLineMapping = JspLineRegistry.lookup(className);
		int res = 0;
		if (jspLineMapping != null && jspLineMapping != JspLineRegistry.NO_DEBUG_INFO) {
			res = jspLineMapping.lineFor(lineNumber);
		} else if (jspLineMapping == JspLineRegistry.NO_DEBUG_INFO) {
			if (doLog) if (VulnerabilityType.XSS.getLogger().isDebugEnabled()) {
				VulnerabilityType.XSS.getLogger().debug(
						"No debug information found in JSPs for className:" + className + ":" + lineNumber
								+ ", server configuration should be changed");
			}
		} else {
			if (doLog) if (VulnerabilityType.XSS.getLogger().isDebugEnabled()) {
				VulnerabilityType.XSS.getLogger().debug("No file info for className:" + className + ":" + lineNumber);
			}
		}
		return res;
	}

	public interface ElementSelector extends Predicate<StackTraceElement> {

		StackTraceElement selectElement(List<StackTraceElement> rejected);

	}

	/**
	 * Class filter for the locate method.
	 */

	public static class ElementFilter implements ElementSelector {

		private final String[] classNames;

		public ElementFilter(String[] classNames) {
			this.classNames = classNames;
		}

		public boolean accepts(StackTraceElement ste) {
			return StackTraceStrategy.isIncluded(ste, this.classNames);
		}

		@Override
		public StackTraceElement selectElement(List<StackTraceElement> rejected) {
			// Picks the element right after the first one matching an aspect. If that match is
			// last or nothing matches, picks the first rejected element. Returns null for an empty
			// list.
			StackTraceElement firstExcluded = null;
			boolean selectNext = false;
			StackTraceElement selected = null;
			for (StackTraceElement element : rejected) {
				if (selectNext) {
					selected = element;
					selectNext = false;
				}
				if (firstExcluded == null)
					firstExcluded = element;

				if (selected == null) {
					if (ProfileData.matchAspect(element))
						selectNext = true;
				}
			}
			
			if (selected != null)
				return selected;
			
			if (firstExcluded != null)
				return firstExcluded;
			
			if (!rejected.isEmpty())
				return rejected.get(0);
			
			return null;
		}

		@Override
		public boolean test(StackTraceElement arg) {
			return accepts(arg);
		}
	}
}
