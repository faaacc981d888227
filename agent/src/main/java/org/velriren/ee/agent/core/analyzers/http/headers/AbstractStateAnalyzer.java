package org.velriren.ee.agent.core.analyzers.http.headers;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.http.RequestAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * This is the parent class for headers analyzers that keep a per-request analysis state. The analyzer itself is shared,
 * the state of a specific invocation is stored in the ContextHolder.
 * 
 */
abstract class AbstractStateAnalyzer<T extends AnalysisState> extends RequestAnalyzer {

	// Responses with these status codes are not analyzed
	private static final List<Integer> ignoredStatusCodes = Arrays.asList(301, 302, 307, 404, 410, 500);

	/**
	 * Constructor
	 * 
	 * @param type the vulnerability type reported by the analyzer
	 */
	protected AbstractStateAnalyzer(VulnerabilityType type) {
		super(type);
	}

	/**
	 * Stores a new analysis state for the current request.
	 * 
	 * @param request
	 */
	@Override
	public void onRequestStart(HttpRequest request) {
		super.onRequestStart(request);

		// A fresh state per request, keyed by this analyzer instance, so the shared analyzer keeps
		// no request data in its fields.
		ContextHolder.putCachedData(this, newState());
	}

	abstract T newState();

	/**
	 * Reports the vulnerability when the analysis state is not satisfied, unless the response status code or content
	 * type is ignored.
	 */
	@Override
	public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
		// A null response or a satisfied state means nothing is reported.
		if (response != null && !isSatisfied(context)) {
			if (isIgnoredStatus(response)) {
				if (log.isTraceEnabled()) {
					log.trace("Invalid answer for {" + getId() + " analyzer, response code is: " + response.getStatus());
				}
				return;
			}

			// Insure the content type is not ignored for a specific analyzer
			if (isIgnoredContentType(response.getContentType())) {
				return;
			}

			String value = getStateValue(context);
			reporter.reportMissingHeader(value, context.getRequest());
		}
	}

	/**
	 * There is nothing to capture from the response, only its end is needed.
	 * 
	 * @return the response processor type
	 */
	@Override
	public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
		// Only the end of the response is needed, so no body is captured.
		return HttpAnalyzer.ResponseProcessorType.FINISH;
	}

	/*
	 * Override in a specific analyzer to skip some content types
	 */
	protected boolean isIgnoredContentType(String contentType) {
		return false;
	}

	private boolean isIgnoredStatus(HttpResponse response) {
		return ignoredStatusCodes.contains(response.getStatus());
	}

	protected T getState(Context context) {
		// Unchecked cast, so the stored object must be the type returned by newState.
		T stateHolder = (T) context.getCacheData(this);
		if (stateHolder != null) {
			return stateHolder;
		} else {
			// With no stored state, a new default one is returned but not stored, so changes made
			// to it are not kept.
			return newState();
		}
	}

	protected final boolean isSatisfied(Context context) {
		return getState(context).isSatisfied();
	}

	protected final String getStateValue(Context context) {
		return getState(context).getValue();
	}

}
