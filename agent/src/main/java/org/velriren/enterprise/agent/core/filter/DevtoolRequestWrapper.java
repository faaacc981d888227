package org.velriren.enterprise.agent.core.filter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.http.RequestWrapperHelper;

/**
 * The request the application sees behind the DevtoolFilter. Parameter values, names, headers, the URI, the path
 * info, the query string and path variables read through it are recorded as tainted request
 * values (RequestWrapperHelper). Uploaded parts the application reads are handed to the HTTP
 * analyzers (onFileTransfer) before it gets them.
 */
public class DevtoolRequestWrapper extends HttpServletRequestWrapper {

	private final RequestWrapperHelper helper;

	private final List<HttpAnalyzer> analyzers;

	public DevtoolRequestWrapper(HttpServletRequest request, TaintedObjects taintedObjects, List<HttpAnalyzer> analyzers) {
		super(request);
		helper = new RequestWrapperHelper(taintedObjects);
		this.analyzers = analyzers;
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		Collection<Part> parts = super.getParts();
		for (HttpAnalyzer analyzer : analyzers) {
			analyzer.onFileTransfer(HttpAnalyzer.TransferType.PART_COLLECTION, parts);
		}
		return parts;
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		Part part = super.getPart(name);
		for (HttpAnalyzer analyzer : analyzers) {
			analyzer.onFileTransfer(HttpAnalyzer.TransferType.PART, part);
		}
		return part;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return helper.getParameterNames(Collections.list(super.getParameterNames()));
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		return value == null ? null : helper.getParameter(name, value);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values != null) {
			for (String value : values) {
				helper.getParameter(name, value);
			}
		}
		return values;
	}

	@Override
	public void setAttribute(String name, Object value) {
		helper.setAttribute(name, value);
		super.setAttribute(name, value);
	}

	@Override
	public String getPathInfo() {
		return helper.getPathInfo(super.getPathInfo());
	}

	@Override
	public String getRequestURI() {
		return helper.getRequestURI(super.getRequestURI());
	}

	@Override
	public String getQueryString() {
		return helper.getQueryString(super.getQueryString());
	}

	@Override
	public String getHeader(String name) {
		String value = super.getHeader(name);
		return value == null ? null : helper.getHeader(name, value);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		Enumeration<String> values = super.getHeaders(name);
		return values == null ? null : helper.getHeaders(name, values);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Enumeration<String> names = super.getHeaderNames();
		return names == null ? null : helper.getHeaderNames(names);
	}
}
