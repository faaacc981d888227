/*
 * Holds the per-request state that a filter carries through one HTTP request: the request, the
 * response, the resolved application, toolbar and caching flags, and the transaction and
 * controller. Setters return the self-typed C so calls can be chained, as in
 * context.app(...).analyzers(...). start() opens the transaction and builds the controller.
 * onRequestStart, onResponseEnd and onResponseError forward to that controller. end() closes the
 * transaction and clears thread-held state. The context doubles as the success callback (apply,
 * which runs next()) and as the final Runnable (run, which calls end()) in the promise chain that
 * HdivFilter builds.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.List;

import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Promise;

public abstract class FilterContext<Rq extends HttpRequest, Rs extends HttpResponse, C extends FilterContext<Rq, Rs, C>>
		implements Runnable, Function<Void, Promise<Void>> {

	/**
	 * Shared by every context and set once through setDataFlow from the HdivFilter constructor;
	 * analyzers(List) and restart() dereference it.
	 */
	private static DataFlow dataFlow;
	protected Rq request;
	protected Rs response;
	boolean toolbarEnabled;
	protected Application app;
	Analyzers analyzers;
	private boolean analyzerRequest;
	protected boolean shouldResponseBeCached;

	private boolean contentRequired;
	protected TaintedObjects taintedObjects;

	private LocalDataFlow localDataFlow;
	private boolean internalRequest;

	private Transaction transaction;

	protected AnalyzersController controller;

	/**
	 * When the application has no context path yet, this copies it from the request, so request
	 * must already be set whenever a non-null application lacks one.
	 */
	@SuppressWarnings("unchecked")
	final C app(Application application) {
		this.app = application;
		if (app != null && app.getContextPath() == null) {
			app.setContextPath(request.getContextPath());
		}
		return (C) this;
	}

	@SuppressWarnings("unchecked")
	public final C analyzers(Analyzers analyzers) {
		this.analyzers = analyzers;
		return (C) this;
	}

	@SuppressWarnings("unchecked")
	protected final C request(Rq request) {
		this.request = request;
		return (C) this;
	}

	@SuppressWarnings("unchecked")
	public final C response(Rs response) {
		this.response = response;
		return (C) this;
	}

	/**
	 * Turning the toolbar on also turns response caching on, and turning it off turns caching off.
	 * A later shouldResponseBeCached call overrides this.
	 */
	@SuppressWarnings("unchecked")
	public C toolbarEnabled(boolean toolbarEnabled) {
		this.toolbarEnabled = toolbarEnabled;
		shouldResponseBeCached = toolbarEnabled;
		return (C) this;
	}

	@SuppressWarnings("unchecked")
	public final C shouldResponseBeCached(boolean shouldResponseBeCached) {
		this.shouldResponseBeCached = shouldResponseBeCached;
		return (C) this;
	}

	/**
	 * Also marks the filter as executed in ContextHolder, which isFilterExecuted later reads for
	 * this request's URI.
	 */
	@SuppressWarnings("unchecked")
	public final C contentRequired(boolean contentRequired) {
		setFilterExecuted(Boolean.TRUE);
		this.contentRequired = contentRequired;

		return (C) this;
	}

	/**
	 * Captures the thread's local data flow and tainted objects so that restart() can reinstall
	 * them. It needs setDataFlow to have run and request to be set.
	 */
	@SuppressWarnings("unchecked")
	public C analyzers(List<HttpAnalyzer> analyzers) {
		final LocalDataFlowHolder localDataFlow = dataFlow.getLocalDataFlow();
		this.localDataFlow = localDataFlow.getLocalDataFlow();
		taintedObjects = localDataFlow.getTaintedObjects();

		request.setAnalyzers(analyzers);
		return (C) this;
	}

	/**
	 * Returns its argument so the caller can store the flag and test it in one condition.
	 */
	boolean internalRequest(boolean internalRequest) {
		this.internalRequest = internalRequest;
		return internalRequest;
	}

	public final Rq getRequest() {
		return request;
	}

	public final Rs getResponse() {
		return response;
	}

	@SuppressWarnings("unchecked")
	public final <T extends ToolbarHandler> T getToolbar() {
		return (T) app.getToolbar();
	}

	public final boolean isToolbarEnabled() {
		return toolbarEnabled;
	}

	public final boolean isContentRequired() {
		return contentRequired;
	}

	public final boolean isInternalRequest() {
		return internalRequest;
	}

	public final boolean isFilterExecuted() {
		return ContextHolder.isFilterExecuted(request.getUri());
	}

	protected void setFilterExecuted(Boolean filterExecuted) {
		ContextHolder.setFilterExecuted(filterExecuted);
	}

	void analyzerRequest() {
		analyzerRequest = true;
	}

	/**
	 * Called from start(); the controller handles the onRequestStart, onResponseEnd and
	 * onResponseError hooks.
	 */
	protected abstract AnalyzersController createController();

	public abstract Promise<Void> next();

	/**
	 * Lets this context act as a success step in a promise chain: running the step runs next().
	 */
	@Override
	public final Promise<Void> apply(Void ignored) {
		return next();
	}

	public final Function<Void, Promise<Void>> doFilter() {
		return this;
	}

	public final ResponseContent buildResponse() {
		return new ResponseContentImpl(response);
	}

	/**
	 * Does nothing unless start() created a transaction. The tainted-data dump is skipped for
	 * analyzer requests. Clearing app makes any later restart() a no-op.
	 */
	public void end() {
		if (transaction != null) {
			if (!analyzerRequest && HdivFilter.logger.isDebugEnabled()) {
				HdivFilter.logger.debug(TaintedUtils.dumpTaintedInfo(request.getUri()));
			}
			transaction.close();
			app = null;
			internalStop();
		}
	}

	public void start() {
		this.transaction = getTransaction();
		this.controller = createController();
	}

	protected Transaction getTransaction() {
		return ContextHolder.mandatoryTransaction(app, request, response);
	}

	/**
	 * Resumes the paused transaction and reinstalls the local data flow captured in
	 * analyzers(List). It needs both app and transaction, so it does nothing after end().
	 */
	public final void restart() {
		if (app != null && transaction != null) {
			transaction.resume();
			dataFlow.setLocalDataFlow(localDataFlow);
		}
	}

	/**
	 * Pauses the transaction and clears the same thread-held state that end() clears, but leaves
	 * the transaction open for restart().
	 */
	public final void restop() {
		if (transaction != null) {
			transaction.pause();
			internalStop();
		}
	}

	/**
	 * Clears the blocking exception, the local data flow and the filter-executed flag from
	 * ContextHolder.
	 */
	private final void internalStop() {
		ContextHolder.clearBlockingException();
		ContextHolder.clearLocalDataFlow();
		setFilterExecuted(null);
	}

	public final Context getContext() {
		// Falls back to ContextHolder's context when start() has not created a transaction.
		return transaction != null ? transaction.getContext() : ContextHolder.getContext();
	}

	static void setDataFlow(DataFlow dataFlow) {
		FilterContext.dataFlow = dataFlow;
	}

	/**
	 * Requires start() to have created the controller.
	 */
	void onRequestStart() {
		controller.onRequestStart();
	}

	ResponseContent onResponseEnd() {
		return controller.processResponseEnd();
	}

	/**
	 * Without a controller, the error is logged and false is returned, so the caller does not
	 * redirect to the attack page.
	 */
	boolean onResponseError(Throwable t) {
		if (controller != null) {
			return controller.processResponseError(t);
		} else {
			HdivFilter.logger.error("Error processing responseError, no controller", t);
			return false;
		}
	}

	public final Runnable doEnd() {
		return this;
	}

	@Override
	public final void run() {
		end();
	}

}
