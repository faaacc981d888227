package org.velriren.enterprise.agent.core.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.AbstractHttpRequest;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.analyzers.http.AnalyzersController;
import org.velriren.ee.commons.analyzers.http.BaseToolbarHandler;
import org.velriren.ee.commons.analyzers.http.ByteArrayPrintWriter;
import org.velriren.ee.commons.analyzers.http.CachedOutputStream;
import org.velriren.ee.commons.analyzers.http.CloseCallback;
import org.velriren.ee.commons.analyzers.http.FilterContext;
import org.velriren.ee.commons.analyzers.http.FilterException;
import org.velriren.ee.commons.analyzers.http.HdivFilter;
import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.analyzers.http.LimitedOuputStream;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Promise;
import org.velriren.ee.commons.function.Promises;
import org.velriren.ee.dataflow.api.DataFlowHolder;

/**
 * The servlet filter the agent puts in front of the application's filters (container hooks, or
 * AgentFilter in filter mode). Each request goes through HdivFilter: the HttpAnalyzers get their
 * callbacks through the AnalyzersController, the application gets a DevtoolRequestWrapper and a
 * response whose headers, cookies and redirects reach the analyzers and whose body is held back
 * while they need it.
 */
public class DevtoolFilter extends HdivFilter<BaseToolbarHandler, DevtoolFilter.ServletFilterContext> implements Filter {

	static {
		// Loading the holder registers the DataFlow service that HdivFilter reads on construction.
		DataFlowHolder.getInstance();
	}

	/**
	 * False when the agent's services are not there (agent not started): requests pass untouched.
	 */
	private boolean active;

	@Override
	public void init(FilterConfig config) throws ServletException {
		if (ServiceRegistryFactory.get(Analyzers.class) == null) {
			logger.info("No analyzers registered, DevtoolFilter passes requests through");
			return;
		}
		registerServices();
		ServletContext servletContext = config.getServletContext();
		String realPath = servletContext.getRealPath("/");
		init(ServiceRegistryFactory.get(AppNameResolver.class).resolveApp(servletContext.getContextPath(), realPath),
				realPath);
		active = true;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!active || !(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		ExceptionAwarePromise errors = new ExceptionAwarePromise();
		filter(new ServletFilterContext(this, (HttpServletRequest) request, (HttpServletResponse) response, chain))
				.error(errors);
		try {
			errors.throwIfNeeded();
		} catch (FilterException e) {
			if (e.getCause() instanceof ServletException) {
				throw (ServletException) e.getCause();
			}
			throw new ServletException(e.getCause());
		}
	}

	@Override
	public void destroy() {
		if (active) {
			active = false;
			super.destroy();
		}
	}

	@Override
	protected BaseToolbarHandler doCreateToolbarController(Application app) {
		return new BaseToolbarHandler(app);
	}

	/**
	 * One pass of a servlet request through the filter.
	 */
	static final class ServletFilterContext
			extends FilterContext<ServletRequestAdapter, ResponseWrapper, ServletFilterContext> {

		private final HttpServletRequest servletRequest;
		private final FilterChain chain;

		ServletFilterContext(DevtoolFilter filter, HttpServletRequest servletRequest, HttpServletResponse servletResponse,
				FilterChain chain) {
			this.servletRequest = servletRequest;
			this.chain = chain;
			request(new ServletRequestAdapter(servletRequest));
			response(new ResponseWrapper(servletResponse, this, filter));
		}

		/**
		 * An enabled toolbar needs the body, so the response is cached for it as well.
		 */
		@Override
		protected AnalyzersController createController() {
			shouldResponseBeCached(getToolbar() != null && getToolbar().isEnabled());
			return AnalyzersController.start(this);
		}

		AnalyzersController callbacks() {
			return controller;
		}

		/**
		 * Runs the rest of the chain: with the wrappers once the analyzers have started, with the
		 * container's objects for requests the filter ignores.
		 */
		@Override
		public Promise<Void> next() {
			try {
				if (controller == null) {
					chain.doFilter(servletRequest, response.getResponse());
				} else {
					chain.doFilter(taintedObjects != null ? new DevtoolRequestWrapper(servletRequest, taintedObjects,
							controller.getHttpAnalyzers())
							: servletRequest, response);
				}
				return Promises.resolved();
			} catch (ServletException e) {
				return Promises.rejected(new FilterException(e));
			} catch (Throwable t) {
				return Promises.rejected(t);
			}
		}
	}

	/**
	 * The servlet request as the analyzers see it; reads go to the container's request, not
	 * through the tainting wrapper.
	 */
	static final class ServletRequestAdapter extends AbstractHttpRequest {

		private final HttpServletRequest request;
		private RequestInfo requestInfo;

		ServletRequestAdapter(HttpServletRequest request) {
			this.request = request;
			uri = request.getRequestURI();
		}

		@Override
		public String getContextPath() {
			return request.getContextPath();
		}

		@Override
		public String getMethod() {
			return request.getMethod();
		}

		@Override
		public String getHeader(String name) {
			return request.getHeader(name);
		}

		@Override
		public Map<String, String[]> getHeaders() {
			Map<String, String[]> headers = new HashMap<String, String[]>();
			for (String name : Collections.list(request.getHeaderNames())) {
				List<String> values = Collections.list(request.getHeaders(name));
				headers.put(name, values.toArray(new String[values.size()]));
			}
			return headers;
		}

		@Override
		public String getAbsoluteUri() {
			return request.getRequestURL().toString();
		}

		@Override
		public RequestInfo getRequestInfo() {
			if (requestInfo == null) {
				requestInfo = new RequestInfo(getUri(), getMethod(), request.getRemoteAddr(), getQueryString());
				String forwarded = getXForwardedForAsString();
				if (forwarded.length() != 0) {
					requestInfo.forwardedIp = forwarded;
				}
				HttpSession session = request.getSession(false);
				requestInfo.sessionId = session != null ? session.getId() : null;
				requestInfo.userName = request.getRemoteUser();
			}
			return requestInfo;
		}

		@Override
		public String getQueryString() {
			return request.getQueryString();
		}

		@Override
		public String getServerName() {
			return request.getServerName();
		}

		@Override
		public String getContentType() {
			return request.getContentType();
		}

		@Override
		public int getContentLength() {
			return request.getContentLength();
		}

		@Override
		public String getCharacterEncoding() {
			return request.getCharacterEncoding();
		}

		@Override
		public InputStream getInputStream() {
			try {
				return request.getInputStream();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public Map<String, String> getCookies() {
			Map<String, String> cookies = new HashMap<String, String>();
			javax.servlet.http.Cookie[] all = request.getCookies();
			if (all != null) {
				for (javax.servlet.http.Cookie cookie : all) {
					cookies.put(cookie.getName(), cookie.getValue());
				}
			}
			return cookies;
		}

		@Override
		public boolean isUserInRole(String role) {
			return request.isUserInRole(role);
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return request.getParameterMap();
		}

		/**
		 * The container's parameters cannot be changed.
		 */
		@Override
		public void removeParameter(String name) {
		}

		@Override
		public String getSessionAttribute(Session.SessionAttribute attribute) {
			HttpSession session = request.getSession(false);
			return session == null ? null : (String) session.getAttribute(attribute.getName());
		}

		@Override
		public void setSessionAttribute(Session.SessionAttribute attribute, String value) {
			request.getSession(true).setAttribute(attribute.getName(), value);
		}
	}

	/**
	 * The response the application writes to. Once the analyzers have started, header, cookie
	 * and redirect calls go through their callbacks, and the body is cached when they need the
	 * content (up to LimitedOuputStream's limit), to be written out by the filter at the end.
	 */
	static final class ResponseWrapper extends HttpServletResponseWrapper
			implements HttpResponse, ByteArrayPrintWriter.ResponseAdapter {

		private final ServletFilterContext context;
		private final DevtoolFilter filter;
		private ByteArrayPrintWriter cache;
		private ServletOutputStream cacheStream;

		ResponseWrapper(HttpServletResponse response, ServletFilterContext context, DevtoolFilter filter) {
			super(response);
			this.context = context;
			this.filter = filter;
		}

		private HttpServletResponse real() {
			return (HttpServletResponse) getResponse();
		}

		private AnalyzersController callbacks() {
			return context.callbacks();
		}

		private ByteArrayPrintWriter cache() {
			if (cache == null && context.isContentRequired()) {
				cache = new ByteArrayPrintWriter(this,
						new Function<ByteArrayPrintWriter.CachedByteArrayOutputStream, CachedOutputStream>() {
							@Override
							public CachedOutputStream apply(ByteArrayPrintWriter.CachedByteArrayOutputStream buffer) {
								return new LimitedOuputStream(buffer) {
									@Override
									protected void writeToReal(byte[] data) {
										ResponseWrapper.this.writeToReal(data);
									}
								};
							}
						});
				cache.registerCloseCallback(new CloseCallback(filter, context));
			}
			return cache;
		}

		@Override
		public PrintWriter getWriter() {
			ByteArrayPrintWriter cache = cache();
			if (cache != null) {
				cache.checkDoubleUse(true);
				return cache.getWriter();
			}
			try {
				return super.getWriter();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			final ByteArrayPrintWriter cache = cache();
			if (cache == null) {
				return super.getOutputStream();
			}
			cache.checkDoubleUse(false);
			if (cacheStream == null) {
				cacheStream = new ServletOutputStream() {
					@Override
					public void write(int b) {
						cache.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) {
						cache.write(b, off, len);
					}

					@Override
					public void flush() {
						cache.flush();
					}

					@Override
					public void close() {
						cache.close();
					}

					@Override
					public boolean isReady() {
						return true;
					}

					@Override
					public void setWriteListener(WriteListener writeListener) {
						throw new IllegalStateException("Response content is cached");
					}
				};
			}
			return cacheStream;
		}

		@Override
		public void flushBuffer() throws IOException {
			if (cache != null) {
				cache.flush();
			} else {
				super.flushBuffer();
			}
		}

		@Override
		public void resetBuffer() {
			if (cache != null) {
				cache.reset();
			}
			super.resetBuffer();
		}

		@Override
		public void reset() {
			if (cache != null) {
				cache.reset();
			}
			super.reset();
		}

		@Override
		public boolean isCommitted() {
			return cache != null ? cache.isCommited() || super.isCommitted() : super.isCommitted();
		}

		/**
		 * The length of a cached body is not known until the analyzers are done with it.
		 */
		@Override
		public void setContentLength(int len) {
			if (cache() == null) {
				super.setContentLength(len);
			}
		}

		@Override
		public void setContentLengthLong(long len) {
			if (cache() == null) {
				super.setContentLengthLong(len);
			}
		}

		@Override
		public void setHeader(String name, String value) {
			if (cache() != null && "Content-Length".equalsIgnoreCase(name)) {
				return;
			}
			super.setHeader(name, callbacks() != null ? callbacks().setHeader(name, value) : value);
		}

		@Override
		public void addHeader(String name, String value) {
			if (cache() != null && "Content-Length".equalsIgnoreCase(name)) {
				return;
			}
			super.addHeader(name, callbacks() != null ? callbacks().setHeader(name, value) : value);
		}

		@Override
		public void setDateHeader(String name, long date) {
			super.setDateHeader(name, callbacks() != null ? callbacks().setDateHeader(name, date) : date);
		}

		@Override
		public void addDateHeader(String name, long date) {
			super.addDateHeader(name, callbacks() != null ? callbacks().setDateHeader(name, date) : date);
		}

		@Override
		public void setIntHeader(String name, int value) {
			if (cache() != null && "Content-Length".equalsIgnoreCase(name)) {
				return;
			}
			super.setIntHeader(name, callbacks() != null ? callbacks().setIntHeader(name, value) : value);
		}

		@Override
		public void addIntHeader(String name, int value) {
			if (cache() != null && "Content-Length".equalsIgnoreCase(name)) {
				return;
			}
			super.addIntHeader(name, callbacks() != null ? callbacks().setIntHeader(name, value) : value);
		}

		/**
		 * The analyzers get the cookie as its Set-Cookie value; when one of them changes it, that
		 * value is sent instead of the container's.
		 */
		@Override
		public void addCookie(javax.servlet.http.Cookie cookie) {
			if (callbacks() == null) {
				super.addCookie(cookie);
				return;
			}
			Cookie result = callbacks().addCookie(new Cookie(toSetCookie(cookie)));
			if (result != null && result.isModified()) {
				super.addHeader(Cookie.SET_COOKIE_HEADER, result.toString());
			} else {
				super.addCookie(cookie);
			}
		}

		private static String toSetCookie(javax.servlet.http.Cookie cookie) {
			StringBuilder sb = new StringBuilder();
			sb.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
			if (cookie.getPath() != null) {
				sb.append("; Path=").append(cookie.getPath());
			}
			if (cookie.getDomain() != null) {
				sb.append("; Domain=").append(cookie.getDomain());
			}
			if (cookie.getMaxAge() >= 0) {
				sb.append("; Max-Age=").append(cookie.getMaxAge());
			}
			if (cookie.getSecure()) {
				sb.append("; Secure");
			}
			if (cookie.isHttpOnly()) {
				sb.append("; HttpOnly");
			}
			return sb.toString();
		}

		@Override
		public String encodeRedirectURL(String url) {
			String encoded = super.encodeRedirectURL(url);
			return callbacks() != null ? callbacks().encodeUrl(encoded) : encoded;
		}

		@Override
		public void sendRedirect(String location) {
			if (callbacks() != null) {
				location = callbacks().sendRedirect(location);
			}
			if (cache != null) {
				cache.reset();
			}
			try {
				super.sendRedirect(location);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String getContentEncoding() {
			return getHeader("Content-Encoding");
		}

		@Override
		public void header(String name, String value) {
			addHeader(name, value);
		}

		/**
		 * Writes what the cache holds to the container's response and empties the cache.
		 */
		@Override
		public void writeToReal() {
			if (cache != null) {
				byte[] bytes = cache.toByteArray();
				cache.reset();
				writeToReal(bytes);
			}
		}

		@Override
		public boolean isCached() {
			return cache != null;
		}

		@Override
		public void writeToReal(byte[] bytes) {
			if (bytes.length == 0) {
				return;
			}
			try {
				OutputStream out;
				try {
					out = real().getOutputStream();
				} catch (IllegalStateException e) {
					// the container's writer is already in use
					real().getWriter().write(new String(bytes, getCharacterEncoding()));
					return;
				}
				out.write(bytes);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void writeToReal(InputStream input) {
			try {
				writeToReal(IOUtils.toByteArray(input));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public byte[] getByteArray() {
			return cache != null ? cache.toByteArray() : new byte[0];
		}

		/**
		 * Caching follows the content the analyzers require, which covers the toolbar
		 * (ServletFilterContext.createController).
		 */
		@Override
		public void setToolbarEnabled(boolean toolbarActive) {
		}

		@Override
		public void fixCSPHeader(boolean toolbarActive) {
			if (callbacks() != null) {
				callbacks().fixCSPHeader(toolbarActive);
			}
		}

		@Override
		public List<HttpInfo> getHttpInfo() {
			List<HttpInfo> infos = new ArrayList<HttpInfo>();
			HttpInfo headers = new HttpInfo("Response Headers");
			Collection<String> names = getHeaderNames();
			for (String name : names) {
				headers.getValues().add(new HttpInfo.HttpInfoPair(name, getHeader(name)));
			}
			infos.add(headers);
			return infos;
		}

		@Override
		public void allowCORS() {
			setHeader("Access-Control-Allow-Origin", "*");
			setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT");
			setHeader("Access-Control-Allow-Headers",
					"Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With, 0, 1");
		}
	}
}
