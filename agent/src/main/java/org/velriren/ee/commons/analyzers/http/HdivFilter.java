/*
 * Filters each HTTP request through security analyzers. The mapper finds the application for the
 * request. The request is then ignored, answered internally (attack page or toolbar), or
 * protected. A protected request runs the promise chain prepareFilter, the context's next(),
 * postFilter and onFilterError, with context.doEnd() always last. Errors become redirects to an
 * error or captcha page, direct analyzer responses, or rejections. registerServices must run
 * before init, filter or destroy, because it creates the mapper and loads the analyzers.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.AnalyzerRequestException;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Promise;
import org.velriren.ee.commons.function.Promises;

public abstract class HdivFilter<T extends ToolbarHandler, C extends FilterContext<?, ?, C>> {

	protected static final Logger logger = LoggerFactory.getLogger(HdivFilter.class.getSimpleName());

	private Analyzers analyzers;
	DevTool devTool = ServiceRegistryFactory.get(DevTool.class);
	/**
	 * The constructor passes this to FilterContext's static field, so the most recently built
	 * filter's DataFlow is the one every context uses.
	 */
	final DataFlow dataFlow = ServiceRegistryFactory.get(DataFlow.class);

	/**
	 * Requests to these URIs will not be processed
	 */
	private static String[] ourExcludedURIs = StringUtils.sort("/ibm/console", "/bea_", "/wls-");

	/**
	 * Matched with contains() in isAttackURL. getErrorPage drops its first character and then
	 * re-prefixes it with the context path.
	 */
	private static final String ATTACK_PATH = ConfigProperty.ATTACK_BASE_PATH.getValue() + "/attack";

	private static final String CAPTCHA_PATH = ConfigProperty.ATTACK_BASE_PATH.getValue() + "/attack-captcha";

	UriToAppMapper mapper;

	public HdivFilter() {
		FilterContext.setDataFlow(dataFlow);
	}

	public Logger getLogger() {
		return logger;
	}

	protected void registerServices() {
		analyzers = ServiceRegistryFactory.get(Analyzers.class);
		// The configuration chooses between a mapper for multiple applications and one for a
		// single application.
		mapper = ConfigProperty.MULTIPLE_FILTER.isEnabled()
		        ? new SimpleMultipleAppUriToAppMapper(this)
				: new SingleAppUriToAppMapper(this);
	}

	protected void destroy() {
		mapper.destroyAll();
	}

	/**
	 * Resolves the application with no context path.
	 */
	protected void init(String appOverride) {
		init(resolveAppName(appOverride, null), null);
	}

	AppResolvedInfo resolveAppName(String appOverride, String contextPath) {
		return ServiceRegistryFactory.get(AppNameResolver.class).resolveApp(appOverride, contextPath);
	}

	protected void init(AppResolvedInfo appInfo, String appInitProperty) {
		mapper.init(appInfo, appInitProperty);
	}

	protected final Promise<Void> filter(C context) {
		Promise<Void> promise;
		// app(...) must run before the ignore check, because the check reads context.app. A
		// skipped request simply continues down the chain via next().
		if (shouldBeIgnored(context.app(mapper.get(context.request)).analyzers(analyzers))) {
			promise = context.next();
		} else {
			refreshToolBarIfNecessary(context);
			// isAttackRequest writes the attack page as a side effect and short-circuits the
			// toolbar check. An internal request gets a resolved promise without calling next(),
			// so the application itself never sees it.
			if (!context.internalRequest(isAttackRequest(context) || isToolbarRequest(context))) {
				// it's a normal request to be protected
				context.start();
				promise = doFilter(context);
			} else {
				promise = Promises.resolved();
			}
		}
		return execute(promise);
	}

	/**
	 * A promise that also implements Runnable is run here before being returned.
	 */
	private Promise<Void> execute(Promise<Void> promise) {
		if (promise instanceof Runnable) {
			((Runnable) promise).run();
		}
		return promise;
	}

	/**
	 * The steps are attached in this order: prepare, the context's own next(), postFilter,
	 * onFilterError, and finally context.end() as the always step.
	 */
	protected Promise<Void> doFilter(C context) {
		return
// prepare
		        prepareFilter(context)
// do filter
		                .success(context.doFilter())
// post processing
		                .success(postFilter(context))
// error processing
		                .error(onFilterError(context))
// release context resources
		                .always(context.doEnd());
	}

	/**
	 * Any failure becomes a rejected promise, so onFilterError handles it instead of the caller.
	 * The CSP header is adjusted only when the toolbar will be injected.
	 */
	protected final Promise<Void> prepareFilter(C context) {
		try {
			prepareToolbarIfNeeded(context);
			context.response.setToolbarEnabled(context.toolbarEnabled);
			context.onRequestStart();
			if (context.toolbarEnabled) {
				context.response.fixCSPHeader(true);
			}
			return Promises.resolved();
		} catch (Throwable e) {
			return Promises.rejected(e);
		}
	}

	protected final Function<Void, Promise<Void>> postFilter(final C context) {
		return new Function<Void, Promise<Void>>() {
			@Override
			public Promise<Void> apply(Void ignored) {
				try {
					Applications.numRequests++;
					synchronized (Applications.class) {
						Applications.numTotalRequests++;
					}
					// A blocking exception recorded during processing is rethrown here, so it
					// reaches the rejection path instead of the response being written.
					ContextHolder.rethrowBlockingExceptionIfExisted();
					writeBeforeClose(context);
					return Promises.resolved();
				} catch (Throwable e) {
					return Promises.rejected(e);
				}
			}
		};
	}

	/**
	 * An AttackBlockedError redirects to the error page and resolves. For an Exception,
	 * onException returns null once an attack is handled, which resolves. An
	 * AnalyzerRequestException marks the context, so end() skips the tainted dump, and resolves.
	 * Any other exception rejects. Other Throwables are logged and rethrown, and catch(Exception)
	 * does not stop an Error. Failures inside this handler are logged and resolved.
	 */
	protected final Function<Throwable, Promise<Void>> onFilterError(final C context) {
		return new Function<Throwable, Promise<Void>>() {
			@Override
			public Promise<Void> apply(Throwable e) {
				try {
					if (e instanceof AttackBlockedError) {
						onAttack(context, ((AttackBlockedError) e).isCaptcha());
						return Promises.resolved();
					}
					if (e instanceof Exception) {
						e = onException(context, (Exception) e);
						if (e instanceof AnalyzerRequestException) {
							context.analyzerRequest();
						} else if (e instanceof Exception) {
							return Promises.rejected((Exception) e);
						}
						return Promises.resolved();
					}
					logger.error("Error occurred on request", e);
					throw (Error) e;
				} catch (Exception ex) {
					logger.error("Error while handling exception", ex);
					return Promises.resolved();
				}
			}
		};
	}

	/**
	 * Acts only when automatic toolbar refresh is on. With the toolbar configured on, a missing
	 * controller is created and subscribed to the application, and an existing one is enabled.
	 * With it configured off, an enabled controller is disabled.
	 */
	private void refreshToolBarIfNecessary(C context) {
		if (context.app == null) {
			return;
		}
		if (ConfigProperty.TOOLBAR_REFRESH_AUTO.isEnabled()) {
			ToolbarHandler toolbarController = context.getToolbar();
			if (ConfigProperty.TOOLBAR_ENABLED.isEnabled()) {
				if (toolbarController == null) {
					createToolbarController(context.app);
					List<InfoPipeline> t = new ArrayList<InfoPipeline>();
					t.add(context.getToolbar());
					context.app.subscribe(t);
				} else {
					if (!toolbarController.isEnabled()) {
						toolbarController.setEnabled(true);
					}
				}
			} else if (!ConfigProperty.TOOLBAR_ENABLED.isEnabled()) {
				if (toolbarController != null && toolbarController.isEnabled()) {
					toolbarController.setEnabled(false);
				}
			}
		}

	}

	private boolean ignoredRequest(C context) {
		HttpRequest request = context.request;
		// && binds tighter than ||, so the request is ignored when there is no app, or when the
		// filter already ran for this URI unless it is an attack URL, or when Accept is
		// text/event-stream, or when the URI starts with an excluded prefix.
		return (context.app == null || context.isFilterExecuted() && !isAttackURL(context)
				|| "text/event-stream".equals(request.getHeader(Header.ACCEPT.getHeader()))
				|| StringUtils.existPrefixWithinArray(ourExcludedURIs, request.getUri()));
	}

	/**
	 * The short-circuit on ignoredRequest guarantees app is non-null before isStopped() is called.
	 */
	protected boolean shouldBeIgnored(C context) {
		return ignoredRequest(context) || context.app.isStopped();
	}

	/**
	 * The mapper returns the toolbar URI or null. With a usable toolbar, the toolbar decides.
	 * Otherwise, under auto refresh, a transaction is opened only to check for dev tool data, and
	 * try-with-resources closes it.
	 */
	private final boolean isToolbarRequest(C context) {
		String toolbarUri = mapper.getToolbarURI(context.request);
		if (toolbarUri != null) {
			ToolbarHandler toolBarController = context.getToolbar();
			if (toolBarController != null && !invalidOnDemand(context.request)) {
				return toolBarController.isToolBarRequest(toolbarUri, context.request, context.response);
			} else { // no toolbar or HdivToolbarCookie is out of date, we are not
						// in toolbar page
				if (ConfigProperty.TOOLBAR_REFRESH_AUTO.isEnabled()) {
					try (org.velriren.ee.commons.function.AutoCloseable ignored = ContextHolder.transaction(context.app,
							context.request)) {
						if (BaseToolbarHandler.getDevToolData(toolbarUri, context.request, context.response) != null) {
							return true;
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Only in on-demand mode: a missing HdivToolbarCookie means the toolbar must not be used for
	 * this request.
	 */
	private final boolean invalidOnDemand(HttpRequest request) {
		if (ConfigProperty.TOOLBAR_ENABLED_ON_DEMAND.isEnabled()) {
			return request.getCookies().get("HdivToolbarCookie") == null;
		}
		return false;
	}

	private final void prepareToolbarIfNeeded(C context) {
		ToolbarHandler toolBarController = context.getToolbar();
		boolean toolbarEnabled = toolBarController != null && toolBarController.isEnabled()
				&& !invalidOnDemand(context.request);
		if (toolbarEnabled) {
			toolBarController.prepareDevToolData(context.request);
		}
		// Goes through toolbarEnabled, which also sets whether the response is cached.
		context.toolbarEnabled(toolbarEnabled);
	}

	final void writeBeforeClose(C context) {
		// The request attribute stops a second run for the same request. It is removed when the
		// content is empty, so a later call can still write.
		if (context.request.getContext("HdivWriteBeforeClass") == null) {
			context.request.setContext("HdivWriteBeforeClass", "true");
			ResponseContent content = context.onResponseEnd();
			if (content.isEmpty()) {
				context.request.removeContext("HdivWriteBeforeClass");
			}
			// Only a cached response holds content that must be pushed out here; when the toolbar
			// is on, the toolbar processes that content first.
			if (context.response.isCached()) {
				if (context.toolbarEnabled) {
					context.getToolbar().processDevToolResponse(content, context.request, context.response);
				}
				context.response.writeToReal(content.toByteArray());
			}
		}
	}

	private boolean isAttackURL(C context) {
		return context.request.getUri().contains(ATTACK_PATH);
	}

	private boolean isCaptcha(C context) {
		if (context.request.getUri().contains(CAPTCHA_PATH)) {
			return true;
		}
		return false;
	}

	private boolean isAttackRequest(C context) {
		if (isAttackURL(context)) {
			prepareAttackPage(context);
			return true;
		}
		return false;
	}

	/**
	 * Text is encoded with the response charset when one is set, otherwise with the platform
	 * default. With a usable toolbar, the toolbar is appended and the bytes go straight to the
	 * real output inside a transaction; otherwise the page goes to the writer.
	 */
	private void prepareAttackPage(C context) {
		HttpRequest request = context.request;
		HttpResponse response = context.response;

		String attackedPage = generateAttackBlockedPage(request, response, isCaptcha(context));
		if (context.getToolbar() != null && !invalidOnDemand(request)) {
			try (org.velriren.ee.commons.function.AutoCloseable ignored = ContextHolder.transaction(context.app,
					request)) {
				context.getToolbar().prepareDevToolData(request);
				ResponseContent content = new ResponseContentImpl(
						response.getCharacterEncoding() != null
								? attackedPage.getBytes(Charset.forName(response.getCharacterEncoding()))
								: attackedPage.getBytes(),
						response.getContentEncoding(),
						response.getCharacterEncoding());
				context.getToolbar().appendToolbar(content, request, response);
				response.writeToReal(content.toByteArray());
			}
		} else {
			response.getWriter().write(attackedPage);
		}
	}

	private String generateAttackBlockedPage(final HttpRequest request, HttpResponse response,
			final boolean attackCaptcha) {
		response.header("Content-Type", "text/html");
		if (attackCaptcha) {
			return devTool.generateAttackCaptchaPage(request);
		}
		return devTool.generateAttackPage(request.getContextPath());
	}

	/**
	 * Order matters. A blocked attack redirects and returns null. An analyzer request writes its
	 * answer and returns that exception. Otherwise the controller decides whether to redirect to
	 * the attack page, and the original exception is returned.
	 */
	private Exception onException(C context, Exception e) {
		AttackBlocked ae;
		if ((ae = AttackBlockedException.attack(e)) != null) {
			onAttack(context, ae.isCaptcha());
			return null;
		}
		AnalyzerRequestException ar;
		if ((ar = isAnalyzerRequest(e)) != null) {
			onAnalyzerRequest(ar.isOk(), ar.getMessage(), context);
			return ar;
		}
		if (context.onResponseError(e)) {
			onAttack(context, false);
		}
		return e;
	}

	/**
	 * Searches e's cause chain.
	 */
	static AnalyzerRequestException isAnalyzerRequest(Throwable e) {
		return ThrowableUtils.findCause(e, AnalyzerRequestException.class);
	}

	private void onAnalyzerRequest(boolean ok, String message, C context) {
		if (ok) {
			context.response.getWriter().print(message);
		} else {
			context.response.getWriter().print(getErrorPage(context));
		}
		// This also marks the filter as executed before the response is flushed to the real
		// output.
		context.contentRequired(false);
		context.response.writeToReal();
	}

	/**
	 * Dev tool data is saved before the redirect when the toolbar is enabled and usable for this
	 * request.
	 */
	private void onAttack(C context, boolean attackCaptcha) {
		if (context.getToolbar() != null && context.getToolbar().isEnabled()
				&& !invalidOnDemand(context.request)) {
			context.getToolbar().saveDevToolDataInMemoryRepository(context.request);
		}
		context.response.sendRedirect(getErrorPage(context, attackCaptcha));
	}

	public final String getErrorPage(C context) {
		return getErrorPage(context, false);
	}

	public final String getErrorPage(C context, boolean attackCaptcha) {
		return getErrorPage(context.app, context.request, context.response, attackCaptcha);
	}

	/**
	 * Returns an empty string when there is no app. The captcha path ignores the app's own error
	 * page. For example, context path "/shop" with error page "error.html" or "/error.html" yields
	 * "/shop/error.html" before URL encoding.
	 */
	private final String getErrorPage(Application app, HttpRequest request, HttpResponse response,
			boolean attackCaptcha) {
		if (app == null) {
			return "";
		}
		String errorPage;
		if (attackCaptcha) {
			errorPage = CAPTCHA_PATH.substring(1); // Remove initial /
		} else {
			errorPage = app.getErrorPage();
			if (errorPage == null) {
				errorPage = ATTACK_PATH.substring(1); // Remove initial /
			}
		}
		return response.encodeRedirectUrl(
				request.getContextPath() + (errorPage.startsWith("/") ? errorPage : "/" + errorPage));
	}

	/**
	 * Registers the new controller on the application before returning it as T.
	 */
	T createToolbarController(Application app) {
		ToolbarHandler controller = doCreateToolbarController(app);
		app.setToolbar(controller);
		@SuppressWarnings("unchecked")
		T toolbarHandler = (T) controller;
		return toolbarHandler;

	}

	protected abstract T doCreateToolbarController(Application app);

	/**
	 * Used as an error step: it records the throwable and resolves, so the chain continues.
	 * throwIfNeeded rethrows it later. Errors go as they are. A FilterException anywhere in the
	 * cause chain is checked before IOException and RuntimeException, and anything else is wrapped
	 * in UndeclaredThrowableException.
	 */
	public static class ExceptionAwarePromise implements Function<Throwable, Promise<Void>> {

		Throwable error;

		@Override
		public Promise<Void> apply(Throwable pe) {
			// Only the last throwable passed in is kept.
			error = pe;
			return Promises.resolved();
		}

		public void throwIfNeeded() throws IOException, FilterException {
			if (error != null) {
				// throw caught throwable
				if (error instanceof Error) {
					throw (Error) error;
				}
				if (ThrowableUtils.findCause(error, FilterException.class) != null) {
					throw ThrowableUtils.findCause(error, FilterException.class);
				}
				if (error instanceof IOException) {
					throw (IOException) error;
				}
				if (error instanceof RuntimeException) {
					throw (RuntimeException) error;
				}
				throw new UndeclaredThrowableException(error);
			}
		}
	}
}
