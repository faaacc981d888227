/*
 * Detects client-side XSS on top of the Spring form data-flow reporting, and decides which tainted
 * values reaching a sink get reported. isAllowed lets a value through in three cases: there is no
 * current request, the request's content type is not JSON, or the value appears line by line in
 * the request's input stream. Any parse or read error also lets the value through. onReset keeps
 * the Jackson serializer hook's enabled flag in step with this analyzer's state.
 */
package org.velriren.ee.agent.core.analyzers.dataflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.attack.EncodingRuleChecker;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.web.MediaType;
import org.velriren.ee.dataflow.asm.aspects.sink.JacksonSerializerAspect;

public class ClientXssAnalyzer extends SpringFormAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(ClientXssAnalyzer.class);

    public ClientXssAnalyzer() {
        // The encoding rule checker is handed to the parent as the class filter for this
        // vulnerability type.
        super(VulnerabilityType.CLIENT_XSS, new EncodingRuleChecker());
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Runs after the parent reset so the aspect receives the refreshed enabled state, keyed by
        // this analyzer's id.
        JacksonSerializerAspect.setEnabled(getId(), getState().isEnabled());
    }

    @Override
    protected boolean isAllowed(TaintedObject<?> source) {
        HttpRequest request = ContextHolder.getHttpRequest();
        // Short-circuit order means the body is read only for JSON requests; with no request bound
        // to the thread every value is reported.
        return request == null || !isJsonRequest(request) || matchesResponse(request, source);
    }

    private boolean isJsonRequest(HttpRequest request) {
        MediaType mediaRequest = MediaType.parseMediaType(request.getContentType());
        return mediaRequest != null && mediaRequest.isJSON();
    }

    private boolean matchesResponse(HttpRequest request, TaintedObject<?> source) {
        try {
            MediaType mediaResponse = MediaType.parseMediaType(request.getContentType());
            InputStream is = request.getInputStream();
            return responseContains(mediaResponse, is, source.getValueAsString());
        } catch (Exception e) {
            LOG.warn("Error parsing response", e);
            // Failures count as a match, so the tainted value is still reported rather than
            // dropped.
            return true;
        }
    }

    private boolean responseContains(MediaType mediaResponse, InputStream is, String value) throws IOException {
        BufferedReader reader = null;
        try {
            // Falls back to the platform default charset when the content type is missing or
            // carries no charset.
            Charset charset = mediaResponse != null && mediaResponse.getCharSet() != null ? 
                    mediaResponse.getCharSet() : Charset.defaultCharset();
            reader = new BufferedReader(new InputStreamReader(is, charset));
            String line;
            while((line = reader.readLine()) != null) {
                // A match must lie within one line, since readLine strips line breaks; a value
                // spanning two lines is not found.
                if (line.contains(value)) {
                    return true;
                }
            }
            return false;
        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
            }
        }
    }
}
