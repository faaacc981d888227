package org.velriren.ee.agent.core.analyzers.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.util.PatternMatcher;

/**
 * Node.js variant of the {@link StackTraceLeakAnalyzer}: detects V8 stack traces, "TypeError: x\n    at f
 * (/app/a.js:12:5)", leaked in the responses.
 */
public class StackTraceParser extends StackTraceLeakAnalyzer {

	StackTraceParser() {
		super();
	}

	/**
	 * V8 frames are "at function (file:line:column)" or "at file:line:column". Group 1 is the function (absent in
	 * the second form), group 2 the file, group 3 the line.
	 */
	@Override
	protected void compilePatterns() {
		super.compilePatterns();

		// V8 error headlines end in "Error" (Error, TypeError, ReferenceError...)
		exceptionMarker = new PatternMatcher("Error".getBytes());

		stackFramePattern = Pattern.compile("\\s+at\\s+(?:([^\\s(]+(?: \\[as [^\\]]+\\])?)\\s+\\()?([^\\s()]+?):(\\d+):\\d+\\)?(?=\\n|\\r\\n|\\\\n|$)");
	}

	@Override
	protected List<StackTraceElement> parseStackFrames(String content) {
		Matcher m = stackFramePattern.matcher(content);
		List<StackTraceElement> result = new ArrayList<StackTraceElement>();

		while (m.find()) {
			String function = m.group(1) != null ? m.group(1) : "<anonymous>";
			String file = m.group(2);
			int lineNumber = Integer.parseInt(m.group(3));
			// modules have no class: the file stands in for it
			result.add(new StackTraceElement(file, function, file, lineNumber));
		}

		return result;
	}
}
