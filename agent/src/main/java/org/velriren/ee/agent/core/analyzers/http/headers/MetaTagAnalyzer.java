/*
 * Extends the header-state check to http-equiv meta tags in the response body. It finds
 * meta[http-equiv] elements with jsoup and hands each to the processMetaTag hook, which subclasses
 * override to update their state before the inherited report runs. Once the state is satisfied,
 * the body is not read and nothing is reported.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import lib.org.jsoup.Jsoup;
import lib.org.jsoup.nodes.Document;
import lib.org.jsoup.nodes.Element;
import lib.org.jsoup.select.Elements;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyzer that also inspects the http-equiv meta tags of the response body.
 * 
 * @param <T> the analysis state type
 */
public abstract class MetaTagAnalyzer<T extends AnalysisState> extends AbstractStateAnalyzer<T> {

	/**
	 * Cache key shared by every subclass, so analyzers sharing a context reuse one parsed document
	 * instead of parsing the body again.
	 */
	private static final String parsedDocumentKey = "JSOUP_PARSED";

	public MetaTagAnalyzer(VulnerabilityType type) {
		super(type);
	}

	protected void processMetaElement(Context context, String body, Element element) {
		String httpEquiv = element.attr("http-equiv");
		String content = element.attr("content");

		if (httpEquiv == null || content == null) {
			return;
		}

		// The hook receives the tag's own HTML as its body argument, not the whole response body.
		processMetaTag(context, element.outerHtml(), httpEquiv, content);
	}

	protected void processMetaTag(Context context, String body, String httpEquiv, String content) {

	}

	@Override
	public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
		if (isSatisfied(context)) {
			// Nothing more to check once the state is satisfied
			return;
		}

		ResponseContent.Data data = content.get();

		String dataLower = data.asLowerCaseString();
		// A plain substring test on the lower-cased text skips the jsoup parse for bodies that
		// cannot contain a meta tag.
		int index = dataLower.indexOf("meta");
		if (index != -1) {
			String body = data.asString();
			Document document = (Document) context.getCacheData(parsedDocumentKey);
			if (document == null) {
				document = Jsoup.parseBodyFragment(body);
				context.putCacheData(parsedDocumentKey, document);
			}

			Elements metaElements = document.select("meta[http-equiv]");
			for (Element meta : metaElements) {
				processMetaElement(context, body, meta);
			}
		}
		super.onResponseEnd(context, response, content);
	}

	@Override
	public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
		// CONTENT makes the full body available to onResponseEnd, unlike the FINISH type of the
		// parent.
		return HttpAnalyzer.ResponseProcessorType.CONTENT;
	}

}
