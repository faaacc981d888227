package org.velriren.ee.agent.core.analyzers.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports HTTP parameter pollution: a query string parameter that the request carries more than once, repeated in
 * the query string or also sent in the form body.
 */
public class FormParameterPollutionAnalyzer extends RequestAnalyzer {

    public FormParameterPollutionAnalyzer() {
        super(VulnerabilityType.FORM_PARAMETER_POLLUTION);
    }

    @Override
    public void onRequestStart(HttpRequest request) {
        String query = request.getQueryString();
        if (query == null || query.length() == 0) {
            return;
        }
        Set<String> names = new HashSet<String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            names.add(decode(eq != -1 ? pair.substring(0, eq) : pair));
        }
        for (String name : names) {
            String[] values = request.getParameterMap().get(name);
            if (values != null && values.length > 1) {
                reporter.report("Parameter pollution: " + name + " in " + request.getUri(), request);
            }
        }
    }

    private static String decode(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        } catch (IllegalArgumentException e) {
            return name;
        }
    }
}
