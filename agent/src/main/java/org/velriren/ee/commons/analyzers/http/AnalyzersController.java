/*
 * Chooses which HTTP analyzers take part in one request and dispatches the request-start,
 * response-end and error callbacks to them. start() must run first, because it filters the
 * analyzer list, sets the response processor type and tells the FilterContext whether response
 * content is needed. processResponseEnd() then rewrites any Set-Cookie header, gets either the
 * built response or an empty placeholder, and passes it to each analyzer. Exceptions raised by
 * analyzers are caught and logged, so they never reach the filter.
 */
package org.velriren.ee.commons.analyzers.http;

import static org.velriren.ee.commons.analyzers.HttpAnalyzer.ResponseProcessorType.CONTENT;
import static org.velriren.ee.commons.analyzers.HttpAnalyzer.ResponseProcessorType.NONE;

import java.util.Iterator;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.DiggestUtils;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer.ResponseProcessorType;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Transaction;

/**
 * Class to support the callback methods to notify the Analyzers services
 *
 */
public final class AnalyzersController extends ResponseCallbacksImpl {

	private static final Logger logger = LoggerFactory.getLogger(AnalyzersController.class.getSimpleName());

	protected FilterContext<?, ?, ?> filterContext;

	protected ResponseProcessorType responseProcessorType;

	/**
	 * Empty placeholder returned by processResponseEnd when no analyzer needs the response body.
	 */
	ResponseContent responseContent = new ResponseContentImpl(new byte[0], "text/plain", "ISO8859_1");

	public AnalyzersController(FilterContext<?, ?, ?> filterContext) {
		this.filterContext = filterContext;
	}

	/**
	 * Start passing to the Analyzers.
	 * 
	 * @return the controller holding the active analyzers for the request
	 */
	public static AnalyzersController start(FilterContext<?, ?, ?> filterContext) {

		AnalyzersController controller = new AnalyzersController(filterContext);

		// The starting type is CONTENT when the filter already caches the response, so analyzers
		// can only raise it from there.
		ResponseProcessorType responseType = filterContext.shouldResponseBeCached? CONTENT : NONE;
		List<HttpAnalyzer> analyzers = filterContext.analyzers.getAnalyzers(HttpAnalyzer.class);
		Iterator<HttpAnalyzer> iterator = analyzers.iterator();
		while(iterator.hasNext()) {
			HttpAnalyzer analyzer = iterator.next();
			if (!analyzer.accepts(filterContext.request)) {
				// Removes rejected analyzers from the same list that becomes the controller's
				// analyzers, so the later callbacks reach only analyzers that accepted this
				// request.
				iterator.remove();
			} else {
				ResponseProcessorType responseProcessorType = analyzer.getResponseProcessorType();
				// Keeps the highest processor type across the accepted analyzers, so one analyzer
				// that needs content makes the whole request content-required.
				responseType = responseProcessorType.max(responseType);
			}
		}

		controller.responseProcessorType = responseType;

		controller.analyzers = analyzers;
		// The FilterContext gets the filtered list and learns whether it must buffer the body
		// before processResponseEnd calls buildResponse.
		filterContext.analyzers(analyzers).contentRequired(responseType.isContentRequired());

		return controller;
	}

	public final void onRequestStart() {
		try {
			// One throwing analyzer stops the loop, so the analyzers after it get no
			// onRequestStart for this request.
			for (HttpAnalyzer analyzer : this.analyzers) {
				analyzer.onRequestStart(filterContext.request);
			}
		} catch (Throwable e) {
			ThrowableUtils.hdivHandle(logger, "Error processing onRequestStart", e);
		}
	}

	public final ResponseContent processResponseEnd() {

		// Runs before the content is built so that the Set-Cookie header is already rewritten when
		// the analyzers see the response.
		isRedirectEncoded();
		
		ResponseContent responseContent;
		if(responseProcessorType.isContentRequired()) {
			responseContent = filterContext.buildResponse();
		} else {
			responseContent = this.responseContent;
		}

		// Analyzers are skipped when none of them needs the response, or when the content is
		// marked as an Hdiv page.
		if (responseProcessorType != NONE && !responseContent.isHdivPage()) {
			try {
				HttpResponse response = filterContext.response;
				// Binary content types, checked by exact string equality, skip the analyzers; a
				// value such as "application/pdf; x" still counts as analyzable.
				if(this.isCspHeader(response.getContentType())) {
					int size = analyzers.size();
					Context appContext = filterContext.getContext();
					for (int i = 0; i < size; i++) {
						HttpAnalyzer analyzer = analyzers.get(i);
						analyzer.onResponseEnd(appContext, response, responseContent);
					}
				}
			} catch (Throwable e) {
				ThrowableUtils.hdivHandle(logger, "Error processing onRequestEnd", e);
			}
		}
		return responseContent;
	}

	/**
	 * Returns true for null and for any content type other than exactly application/octet-stream
	 * or application/pdf.
	 */
	private boolean isCspHeader(String cspHeaders) {
		boolean result = true;
		if (cspHeaders != null && (cspHeaders.equals("application/octet-stream") ||
				cspHeaders.equals("application/pdf"))) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Passes the current Set-Cookie value through ResponseWrapperHelper with the active analyzers,
	 * and writes it back only when that changed it.
	 */
	private void isRedirectEncoded() {
		String cookie = filterContext.response.getHeader("Set-Cookie");
		if (cookie != null) {
			String val = new ResponseWrapperHelper(null, filterContext.request, analyzers)
					.setHeader("Set-Cookie", cookie);
			
			if(!cookie.equals(val))
				filterContext.response.header("Set-Cookie", val);
		}
	}


	public boolean processResponseError(Throwable error) {
		boolean errorFound = false;
		try {
			for (int i = 0; i < analyzers.size(); i++) {
				HttpAnalyzer analyzer = analyzers.get(i);
				// The |= calls every analyzer even after one has reported the error; if one
				// throws, the value gathered so far is returned.
				errorFound |= analyzer.onResponseError(filterContext.request, error);
			}
		} catch (Throwable t) {
			logger.warn("Error processing onResponseEnd", t);
		}
		return errorFound;
	}


	public List<HttpAnalyzer> getHttpAnalyzers() {
		return analyzers;
	}

	@Override
	public void removeRequestContext(String name) {
		filterContext.request.removeContext(name);
	}

	@Override
	Transaction currentTransaction() {
		return ContextHolder.transaction(filterContext.app, filterContext.request);
	}

	@Override
	String encodeValue(String value, boolean hmac) {
		// Values go through DiggestUtils with the request only when hmac is true; otherwise they
		// are returned unchanged.
		return !hmac ? value : DiggestUtils.encode(value, filterContext.request);
	}
}
