/*
 * Static entry points called from instrumented parser bytecode. Each one fetches the current HTTP
 * request context and does nothing when it is null, that is, outside a request. Otherwise it
 * forwards to the XXE analyzer registered with AnalyzerLocator. The nested classes give each
 * bytecode visitor a distinct hook type whose static methods it invokes.
 */
package org.velriren.ee.agent.core.analyzers.entity;

import lib.org.slf4j.Logger;

import org.velriren.ee.agent.core.analyzers.instrument2.AnalyzerLocator;
import org.velriren.ee.commons.analyzers.RequestContext;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.xml.sax.InputSource;

public class XxeHooks {

	static final Logger LOG = VulnerabilityType.XXE.getLogger();

	private XxeHooks() {
	}

	/**
	 * The cast assumes that the analyzer registered for VulnerabilityType.XXE is an XxeAnalyzer.
	 */
	static XxeAnalyzer getAnalyzer() {
		return (XxeAnalyzer) AnalyzerLocator.getAnalyzer(VulnerabilityType.XXE);
	}

	static RequestContext getRequestContext() {
		return ContextHolder.getHttpRequest();
	}

	/**
	 * doctype end
	 */
	public static class XercesDoctypeHook {

		public static void onXercesDoctypeEnd() {
			RequestContext requestContext = getRequestContext();
			if (requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.endXercesDoctype(requestContext);
			}
		}
	}

	/**
	 * entity resolving
	 */
	public static class XercesEntityEndHook {

		public static void onXercesEntity(String name, Object entityLocation, boolean param, boolean resolved) {
			RequestContext requestContext = getRequestContext();
			if (requestContext != null) {
				LOG.debug("Resolving entity {}", name);
				// Only resolved entities are forwarded, and the document entity "[xml]" is
				// skipped. The name itself is used only for logging here.
				if (resolved && !"[xml]".equals(name)) {
					XxeAnalyzer analyzer = getAnalyzer();
					analyzer.onXercesEntity(requestContext, name, entityLocation, param, resolved);
				}
			}
		}
	}

	/**
	 * parse end
	 */
	public static class XercesParseEndHook {

		/**
		 * The InputSource is only checked for null; the analyzer finds its state through the
		 * request context.
		 */
		public static void onXercesParseEnd(InputSource inputSource) {
			RequestContext requestContext = getRequestContext();
			if (inputSource != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.endXercesParse(requestContext);
			}
		}

		/**
		 * The Jackson variant ends through the same endXercesParse call, which handles the case
		 * where no Xerces context exists.
		 */
		public static void onXercesParseEndString(String source) {
			RequestContext requestContext = getRequestContext();

			if (source != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.endXercesParse(requestContext);
			}
		}
	}

	/**
	 * parse start
	 */
	public static class XercesEntityStartHook {

		/**
		 * An InputSource argument starts a Xerces context, while a String argument starts a
		 * Jackson one.
		 */
		public static void onXercesEntityStart(InputSource source) {
			RequestContext requestContext = getRequestContext();
			if (source != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.startXercesParse(requestContext, source);
			}
		}
		public static void onXercesEntityStartString(String source) {
			RequestContext requestContext = getRequestContext();
			if (source != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.startXercesJacksonParse(requestContext, source);
			}
		}
	}

	/**
	 * A StAX parse event
	 */
	public static class StaxEventHook {

		public static void onStaxEvent(Object reader, Object event) {
			RequestContext requestContext = getRequestContext();
			// All three values are required; a null reader or event skips the analyzer entirely.
			if (reader != null && event != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.onStaxEvent(requestContext, reader, event);
			}
		}
	}

	/**
	 * Woodstox event
	 */
	public static class WoodstoxEventHook {

		public static void onWoodstoxEvent(Object reader) {
			RequestContext requestContext = getRequestContext();
			if (reader != null && requestContext != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.onWoodstoxEvent(requestContext, reader);
			}
		}
	}

	/**
	 * Woodstox entity end
	 */
	public static class WoodstoxEntityHook {

		/**
		 * The resolver is not null-checked here; it is passed straight to endWoodstoxEntity.
		 */
		public static void onWoodstoxEntityEnd(Object resolver) {
			if (getRequestContext() != null) {
				XxeAnalyzer analyzer = getAnalyzer();
				analyzer.endWoodstoxEntity(getRequestContext(), resolver);
			}
		}
	}
}
