package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.agent.core.analyzers.logging.CreditCardLogAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports responses that show a credit card number (13 to 16 digits passing the Luhn check), with the number
 * masked.
 */
public class CreditCardAnalyzer extends RequestAnalyzer {

    public CreditCardAnalyzer() {
        super(VulnerabilityType.CREDIT_CARD_LEAK);
    }

    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
        String contentType = response != null ? response.getContentType() : null;
        if (content.isEmpty() || contentType != null && HttpRequestAdapter.isMediaContentType(contentType)) {
            return;
        }
        try {
            CreditCardLogAnalyzer.check(content.get().asString());
        } catch (IllegalArgumentException masked) {
            // check throws with the masked number
            reporter.report("Credit card number in response: " + masked.getMessage(), context.getRequest());
        }
    }
}
