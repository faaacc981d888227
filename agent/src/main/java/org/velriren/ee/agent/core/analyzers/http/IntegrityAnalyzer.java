/*
 * Reports script tags that load a src and stylesheet link tags with an href when they lack an
 * integrity attribute. onResponseEnd lowercases the body, splits it on '<' and passes every
 * fragment to checkTag. checkTag cuts the tag at its first '>' and forwards qualifying ones to
 * addIntegrity. addIntegrity checks the tag name boundary, looks for the attribute and reports
 * with a lower score for local resources. The superclass's onResponseEnd runs after the scan.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.io.IOException;
import java.util.StringTokenizer;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * <p>
 * IntegrityAnalyzer class.
 * </p>
 *
 */
class IntegrityAnalyzer extends RequestAnalyzer {
    
    /**
     * Matched with '=' directly after the name, so integrity = "..." written with spaces counts as
     * missing.
     */
    private static final String INTEGRITY_ATTR = "integrity=";

    /**
     * <p>
     * Constructor for IntegrityAnalyzer.
     * </p>
     */
    public IntegrityAnalyzer() {
        super(VulnerabilityType.HTML_RESOURCE_INTEGRITY);
    }

    /** {@inheritDoc} */
    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent result) {
        final String s = result.get().asLowerCaseString();
        final StringTokenizer st = new StringTokenizer(s, "<");
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            checkTag(token);
        }

        super.onResponseEnd(context, response, result);
    }

    private void checkTag(String token) {
        boolean isScript = false;
        // isScript is true only when the token starts with "script". Names such as "scripts" also
        // pass here and are filtered out later in addIntegrity.
        if ((isScript = token.startsWith("script")) || token.startsWith("link")) {
            final int idx = token.indexOf('>');
            if (idx != -1) {
                try {
                    String tag = token.substring(0, idx);
                    // A script needs src=, so inline scripts are never reported. A link needs both
                    // "stylesheet" and "href=".
                    if ((isScript && tag.indexOf("src=") != -1) || (!isScript && token.indexOf("stylesheet") != -1 && token.indexOf("href=") != -1)) {
                        addIntegrity("<" + token.substring(0, idx) + '>');
                    }
                } catch (final IOException e) {
                    log.trace("Problem scanning tag", e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    /**
     * Reports a link or script tag without an integrity attribute.
     * @param htmlTag
     *            The HTML tag
     * @throws IOException
     *             When an IO exception occurred
     */
    private void addIntegrity(String htmlTag) throws IOException {

        final String tag = htmlTag.toLowerCase();

        if (!(tag.startsWith("<link ")
                || tag.startsWith("<link/>")
                || tag.startsWith("<link>")
                || tag.startsWith("<link\t")
                || tag.startsWith("<link\n")
                || tag.startsWith("<script ")
                || tag.startsWith("<script/>")
                || tag.startsWith("<script>")
                || tag.startsWith("<script\t")
                || tag.startsWith("<script\n")
        )) {
            return;
        }

        // htmlTag comes from lowercased content, so the lowercase attribute name is found
        // regardless of how the page spelled it.
        if (htmlTag.indexOf(INTEGRITY_ATTR) == -1) {
            // local resources get a lower score
            int variationScore = tag.contains("http") || tag.contains("'//") || tag.contains("\"//") ? 0 : -2;
            final int scoreValue = getThreatScore() + variationScore;
            // The digest is computed from the tag text alone, so identical tags produce the same
            // digest.
            reporter.reportWithScore(htmlTag, reporter.digest(new String[] { htmlTag }), scoreValue);
        }
    }

}
