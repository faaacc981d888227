/*
 * Marks where script can run in an HTML page and tells whether tainted input overlaps those spots.
 * findRanges uppercases the page, streams it through Jericho and rebuilds it segment by segment.
 * Script bodies, event-handler values, javascript: or HTML/SVG data URLs in link attributes, and
 * stray text with handlers each become a range in that rebuilt text. The ranges and the uppercased
 * page stay in fields, so findRanges must run before isRangeTainted or debugPrintScripts.
 */
package org.velriren.ee.agent.core.analyzers.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.net.htmlparser.jericho.Attribute;
import lib.net.htmlparser.jericho.Attributes;
import lib.net.htmlparser.jericho.EndTag;
import lib.net.htmlparser.jericho.Segment;
import lib.net.htmlparser.jericho.StartTag;
import lib.net.htmlparser.jericho.StreamedSource;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedAdapter;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;

public class HtmlScriptLocator {

	private static final List<String> urlAttributes = Arrays.asList("HREF", "XLINK:HREF", "FORMACTION");
	private static final List<String> srcAttributes = Arrays.asList("SRC");
	private static final List<String> actionAttributes = Arrays.asList("ACTION");
	private static final List<String> srcCodeAttributes = Arrays.asList("SRC", "CODE");
	private static final List<String> dataAttributes = Arrays.asList("DATA");
	String upperHtml;

	List<Range> ranges;

	public List<Range> findRanges(String html) throws IOException {
		this.upperHtml = html.toUpperCase();
		// Attribute names and values therefore come out uppercase, matching the uppercase literals
		// used below.
		StreamedSource source = new StreamedSource(upperHtml);
		return scanSource(source, new StringBuilder(html.length()));

	}

	private List<Range> scanSource(final StreamedSource source, StringBuilder html) throws IOException {
		ranges = new ArrayList<Range>();

		try {
			int lastpos = 0;
			Range current = null;
			// Skips segments lying inside text already appended, so nothing is copied twice.
			for (Segment segment : source) {
				if (segment.getEnd() <= lastpos)
					continue;
				boolean skip = false;
				if (segment instanceof StartTag) {
					StartTag startTag = (StartTag) segment;
					if (startTag.getName() == "script") {
						// Closes any open script range, then opens one whose end closeRange fills
						// in later.
						current = closeRange(current, html.length());
						current = new Range(html.length(), -1);
					} else {
						Attributes attributes = startTag.getAttributes();
						if (attributes != null) {
							for (Attribute attribute : attributes) {
								String name = attribute.getName();
								// HTML encoding does not affect attribute names
								boolean found = false;
								// ON plus at least one more letter, such as ONCLICK, counts
								// whatever its value; a bare ON does not.
								if (name.startsWith("ON") && name.length() > 2) {
									found = true;
								} else {
									String value = attribute.getValue();
									// Link attributes on any tag, form ACTION, frame or iframe
									// SRC, embed SRC or CODE and object DATA count only when the
									// value is a javascript: or text/html data URL. The frame and
									// embed checks also take image/svg+xml, and iframe SRCDOC
									// always counts.
									found = matchesTagAttribute(startTag.getName(), urlAttributes, startTag, name,
											value)
											|| matchesTagAttribute("form", actionAttributes, startTag, name, value)
											|| matchesTagAttributeFlag("iframe", srcAttributes, startTag, name, value,
													true)
											|| matchesTagAttributeFlag("frame", srcAttributes, startTag, name, value,
													true)
											|| matchesTagAttributeFlag("embed", srcCodeAttributes, startTag, name,
													value, true)
											|| matchesTagAttribute("object", dataAttributes, startTag, name, value)
											|| startTag.getName() == "iframe" && "SRCDOC".equals(name);
								}
								if (found) {
									// Adds the attribute value to the ranges
									Segment vs = attribute.getValueSegment();
									// The tag is not appended yet, so it will begin at
									// html.length(); this shift maps the value's source offsets
									// into the rebuilt text.
									int start = html.length() - startTag.getBegin();
									ranges.add(new Range(start + vs.getBegin(), start + vs.getEnd()));
								}
							}
						}
					}
				} else if (segment instanceof EndTag) {
					EndTag endtag = (EndTag) segment;
					if (endtag.getName() == "script" && current != null) {
						// Appended early so the closed range includes the end tag; skip stops a
						// second append below.
						html.append(segment.toString());
						current = closeRange(current, html.length());
						skip = true;
					}
				} else {
					// Plain text outside a script holding a '<' plus ON or HREF is marked whole.
					if (current == null && segment.getClass().equals(Segment.class)) {
						String seg = segment.toString();
						int index = seg.indexOf('<');
						if (index != -1 && (seg.indexOf("ON") != -1 || seg.indexOf("HREF") != -1)) {
							ranges.add(new Range(html.length(), html.length() + segment.length()));
						}
					}
				}
				if (!skip)
					html.append(segment.toString());
				lastpos = segment.getEnd();
			}
			closeRange(current, lastpos);
		} finally {
			source.close();
		}
		ranges = TaintedUtils.consolidatedRanges(ranges);
		return ranges;
	}

	private boolean matchesTagAttribute(String htmlTag, List<String> attributes, StartTag startTag,
			String name, String value) {
		return matchesTagAttributeFlag(htmlTag, attributes, startTag, name, value, false);
	}

	private boolean matchesTagAttributeFlag(String htmlTag, List<String> attributes, StartTag startTag,
			String name, String value, boolean imagesvg) {
		return startTag.getName() == htmlTag && attributes.contains(name)
				&& (isScriptOrHtmlUrl(value) || imagesvg && isDataUrlWith(value, "IMAGE/SVG+XML"));
	}

	private boolean isScriptOrHtmlUrl(String value) {
		return isJavascriptUrl(value) || isHtmlDataUrl(value);
	}

	private boolean isHtmlDataUrl(String value) {
		return isDataUrlWith(value, "TEXT/HTML");
	}

	private boolean isDataUrlWith(String value, String content) {
		return startsWithScheme(value, "DATA")
				&& (value.contains(content) || normalizeUrl(value).replaceAll("&SOL;", "/").contains(content));
	}

	/**
	 * Returns null so callers reset their open range in one assignment; a null range adds nothing.
	 */
	private Range closeRange(Range current, int pos) {
		if (current != null) {
			current.setEnd(pos);
			ranges.add(current);
		}
		return null;
	}

	private boolean isJavascriptUrl(String value) {
		return startsWithScheme(value, "JAVASCRIPT");
	}

	private String normalizeUrl(String value) {
		// Removes tabs, line breaks and their entity forms so split schemes still match: ' JAVA
		// SCRIPT:X' with a tab between the two halves becomes 'JAVASCRIPT:X'.
		return value.trim()
				.replaceAll("\t", "")
				.replaceAll("\r", "")
				.replaceAll("\n", "")
				.replaceAll("&TAB;", "")
				.replaceAll("&NEWLINE;", "")
				.toUpperCase();
	}

	private boolean startsWithScheme(String value, String scheme) {
		String normalized = normalizeUrl(value);
		// Accepts either a literal colon or the &COLON; entity after the scheme.
		return normalized.startsWith(scheme + ":") || normalized.startsWith(scheme + "&COLON;");
	}
	
	/**
	 * The given range is shifted by currentPos into page coordinates and taint is parsed against
	 * the uppercased page. The result is true if any tainted span overlaps any stored range.
	 */
	public boolean isRangeTainted(TaintedInfo<?> taintInfo, Range range, int currentPos) {
		List<Range> consolidated = TaintedUtils.consolidatedRanges(Arrays.asList(range));
		
		List taintRanges = TaintedUtils.obtainRanges(taintInfo, true, consolidated);
		
		for(Range r : consolidated) {
			r.setStart(r.getStart() + currentPos);
			r.setEnd(r.getEnd() + currentPos);
		}
		TaintedAdapter adapter = new TaintedAdapter();
		TaintedUtils.parse(adapter, taintRanges, consolidated, this.upperHtml);
		boolean outcome = false;
		
		for(Range taintedUserInput : adapter.getRanges()) {
			for(Range htmlRange : this.ranges) {
				boolean match = false;
				// Overlap means the taint starts inside the stored range, ends inside it, or
				// covers it. For example, script [10,20) and taint [15,25) match on the first
				// test.
				if ( htmlRange.getStart() <= taintedUserInput.getStart() && htmlRange.getEnd() > taintedUserInput.getStart())
					match = true;					
				else if ( htmlRange.getEnd() >= taintedUserInput.getEnd() && htmlRange.getStart() < taintedUserInput.getEnd() ) 
					match = true;
				else if ( htmlRange.getEnd() <= taintedUserInput.getEnd() && htmlRange.getStart() >= taintedUserInput.getStart() )
					match = true;
				outcome |= match;
			}
		}
		return outcome;
	}
	
	public void debugPrintScripts() {
		int lastPos = 0;
		StringBuilder stringBuilder=new StringBuilder();
		// Ranges must be ascending and non-overlapping, or substring throws.
		for(Range range : this.ranges) {
			stringBuilder.append(this.upperHtml.substring(lastPos, range.getStart()));
			stringBuilder.append("\n************** SCRIPT START ***************\n");
			stringBuilder.append(this.upperHtml.substring(range.getStart(), range.getEnd()));
			stringBuilder.append("\n************** SCRIPT STOP  ***************\n");
			lastPos = range.getEnd();
		}
		stringBuilder.append(this.upperHtml.substring(lastPos, this.upperHtml.length()));
	}
}
