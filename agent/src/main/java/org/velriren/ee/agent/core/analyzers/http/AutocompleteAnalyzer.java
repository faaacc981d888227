/*
 * Scans HTML response content for opening form tags and reports each one that does not turn
 * autocomplete off. onResponseEnd lowercases the whole body and splits it on '<'. Each fragment
 * starting with "form" is cut at its first '>' and rebuilt as a tag for processFormTag. That
 * method drops tags whose name only begins with "form", looks for the autocomplete attribute, and
 * reports the tag with the current request unless the value is off. The superclass's onResponseEnd
 * runs only after the scan.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * <p>
 * AutocompleteAnalyzer class.
 * </p>
 *
 */
class AutocompleteAnalyzer extends RequestAnalyzer {

    /**
     * Use to match tags with autocomplete turned off
     */
    private static final Pattern OFF_PATTERN = Pattern.compile("^off[\\s>].*", Pattern.DOTALL);

    /**
     * Use to match tags with quoted autocomplete turned off
     */
    private static final Pattern QUOTED_OFF_PATTERN = Pattern.compile("^(\"off\"|'off').*", Pattern.DOTALL);

    /**
     * The attribute is matched with '=' directly after the name, so a tag written as autocomplete
     * = "off" (with spaces) is not found and is reported.
     */
    private static final String AUTOCOMPLETE_PARAM = "autocomplete=";

    /**
     * <p>
     * Constructor for AutocompleteAnalyzer.
     * </p>
     */
    public AutocompleteAnalyzer() {
        super(VulnerabilityType.AUTOCOMPLETE_MISSING);
    }

    /** {@inheritDoc} */
    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent result) {
        // scan all form tags for autocomplete = off
        String s = result.get().asLowerCaseString();

        // Splitting on '<' leaves each token holding the text after one '<', so a tag name always
        // sits at the start of a token.
        final StringTokenizer st = new StringTokenizer(s, "<");
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (token.startsWith("form")) {
                // Tokens with no '>' (for example a body that ends mid-tag) are skipped rather
                // than reported.
                final int idx = token.indexOf('>');
                if (idx != -1) {
                    try {
                        // Adds back the '<' and '>' that tokenizing removed, so the prefix checks
                        // in processFormTag can match.
                        processFormTag(context, "<" + token.substring(0, idx) + '>');

                    } catch (final IOException e) {
                        log.trace("Problem scanning form tag", e);
                    }
                }
            }
        }

        super.onResponseEnd(context, response, result);
    }

    /** {@inheritDoc} */
    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    /**
     * Process the current Form tag FORM.
     *
     * @throws IOException
     *         When an IO exception occurred
     */
    private void processFormTag(Context context, String htmlTag)
            throws IOException {

        final String tempFormTag = htmlTag.toLowerCase();

        // These checks require a space, tab, newline, '>' or "/>" right after the name. So "<form
        // action=x>" passes, while "<formula>" returns here without a report.
        if (!(tempFormTag.startsWith("<form ")
                || tempFormTag.startsWith("<form/>")
                || tempFormTag.startsWith("<form>")
                || tempFormTag.startsWith("<form\t")
                || tempFormTag.startsWith("<form\n")
        )) {
            return;
        }

        // A form with no autocomplete attribute at all keeps warn true and is reported.
        boolean warn = true;
        int idx = htmlTag.indexOf(AUTOCOMPLETE_PARAM);

        if (idx != -1) {
            // Passes the text right after '='; for <form autocomplete="off"> that is "off">.
            warn = isAutocompleteEnabled(htmlTag.substring(idx + AUTOCOMPLETE_PARAM.length()));
        }

        if (warn) {
            reporter.report(htmlTag, context.getRequest());
        }
    }

    /**
     * Returns false only for an off value. A quoted value must be exactly "off" or 'off'. A bare
     * value must be off followed by whitespace or '>'. So off> gives false, while offline> and
     * off/> give true.
     */
    private boolean isAutocompleteEnabled(String autocomplete) {
        final boolean value;
        if (autocomplete.startsWith("'") || autocomplete.startsWith("\"")) {
            value = !QUOTED_OFF_PATTERN.matcher(autocomplete).matches();
        } else {
            value = !OFF_PATTERN.matcher(autocomplete).matches();
        }
        return value;
    }

}
