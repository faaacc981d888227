package org.velriren.ee.agent.core.analyzers.http;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.util.PatternMatcher;
import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyzer designed to detect stack traces being leaked back to the client.
 */
public class StackTraceLeakAnalyzer extends RequestAnalyzer implements ApplicationAnalyzer {
	
	/**
	 * List of applications that we should check outputs
	 */
	Set<String> leakApps = new HashSet<String>();
	
	/**
	 * Pattern that identifies the start of a stack frame.
	 */
	Pattern frameStartPattern;
	
	Pattern messagePattern;
	
	/**
	 * Pattern to capture the exception headline and its optional message.
	 */
	Pattern headlinePattern;
	
	/**
	 * Pattern that identifies an individual stack trace line.
	 */
	Pattern stackFramePattern;

	/** Minimum number of frames to accept as a valid leak */
	private static final int STACK_START_THRESHOLD = 4;
	
	/** Used to stop all the steps if the exception was not found */
	PatternMatcher exceptionMarker;
	
	protected StackTraceLeakAnalyzer() {
		super(VulnerabilityType.STACKTRACE_LEAK);
		
		this.compilePatterns();
	}
	
	/**
	 * Frame starts are counted as a newline or colon followed, reluctantly, by any text and then
	 * "at". Any "at" qualifies, so the count is only a rough signal. In frame lines, group 3 keeps
	 * the opening parenthesis: "\tat a.B.c(B.java:12)\n" gives class "a.B", method "c", file
	 * "(B.java", line 12. Literal "\n" escape sequences also end a frame, which covers escaped
	 * output.
	 */
	protected void compilePatterns() {
		
		exceptionMarker = new PatternMatcher("Exception".getBytes());
		
		// Frame beginning, it will capture also a potential message
		frameStartPattern = Pattern.compile("(?:\\n|:).+?at");
		
		// Captures de headline, and the optional message
		headlinePattern = Pattern.compile("([\\w\\.]+)(:.*)?");
		
		// capture the typical 
		// "  ...[at] <class-qualified-name>.<method-name>(...<java-file>...:<line-number>)" format
		stackFramePattern = Pattern.compile("\\s+([\\w@/\\.$_]+)\\.([\\w$_]+)(\\(.*?java)?:(\\d+)\\)(\\n|\\r\\n|((?:\\\\n)(?:\\\\t)?))");
	}
	
	@Override
	public void onResponseEnd(Context context, HttpResponse response, ResponseContent body) {
		ResponseContent.Data data = body.get();
		
		// use the byte content as encoding shouldn't matter for the contained ascii.
		if (exceptionMarker.containsPattern(data.asBytes())) {
			// The byte test is a cheap gate; the regex passes only run on content that contains
			// the marker.
			String cleanContent = this.normalize(data.asString());

			int numStackStarts = countStackStarts(cleanContent);
			// Fewer than four frame starts is not treated as a stack trace.
			if (numStackStarts >= STACK_START_THRESHOLD) {
				logHeadline(cleanContent);
			
				List<StackTraceElement> stack = parseStackFrames(cleanContent);
				log.warn("Stack: " + stack);
				if (!stack.isEmpty()) {
					// update context summary
					reporter.report("Leak Detection", context.getRequest());
				}
			}
		}
		
		// Always reached, whether or not a leak was found.
		super.onResponseEnd(context, response, body);
	}

	/**
	 * Overridable method to normalize the response content.
	 * <p>Typically normalization can be breaking lines, removing common html format elements, etc.. </p>
	 * <p>Default implementation does nothing extra</p>
	 */
	protected String normalize(String content) {
		return content;
	}
	
	protected List<StackTraceElement> parseStackFrames(String content) {
		// start looking for other potential lines
		Matcher m = stackFramePattern.matcher(content);
		List<StackTraceElement> result = new ArrayList<StackTraceElement>();

		while (m.find()) {
			String name = m.group(1);
			String method = m.group(2);
			String sourceFile = m.group(3);
			int lineNumber = Integer.parseInt(m.group(4));
			// add element
			result.add(new StackTraceElement(name, method, sourceFile, lineNumber));
		}
		
		return result;
	}
	
	private void logHeadline(String content) {
		Matcher headMatcher = headlinePattern.matcher(content);

		if (headMatcher.find()) {
			log.info("Headline: " + headMatcher.group(1));
			
			if (headMatcher.group(2) != null) {
				log.info("Optional message " + headMatcher.group(2));
			}
		}
	}

	private int countStackStarts(String content) {
		int count = 0;
		
		// start looking for other potential lines
		Matcher m = frameStartPattern.matcher(content);
		if (m.matches()) {
			// the whole content matches a frame start
			count++;
		}
		while (m.find()) {
			count++;
		}
		return count;
	}
	
	@Override
	public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
		return HttpAnalyzer.ResponseProcessorType.CONTENT;
	}
	
	@Override
	public void onApplicationEvent(ApplicationAnalyzer.EventType type, Application application) {
		// not covered in this detection when there is a custom error page
		if (type == ApplicationAnalyzer.EventType.FOUND && (application.getWebXml() == null || !application.getWebXml().contains("<error-page>"))) {
			// Only applications whose web.xml is missing or lacks an error-page element are
			// tracked, using a plain substring test.
			leakApps.add(application.getName());
		}
	}
	
	@Override
	public boolean onResponseError(HttpRequest request, Throwable throwable) {
		Application app = ContextHolder.getApplication();
		
		// The return value tells the caller whether to block; untracked applications are never
		// blocked from here.
		if (app == null || !leakApps.contains(app.getName()))
			return false;
		
		// A reporting failure is swallowed so it cannot change the block decision.
		try {
			reporter.report("Leak Detection", ContextHolder.getHttpRequest());
		} catch(Throwable t) {}
		
		return getState().getAppProtectionPolicy(app).isBlock();
	}
	
}
