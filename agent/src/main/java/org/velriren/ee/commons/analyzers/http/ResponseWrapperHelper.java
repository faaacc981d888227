/*
 * Binds the response callbacks to one application and one request: transactions come from
 * ContextHolder for that pair, and location encoding delegates to DiggestUtils with the same
 * request.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Collections;
import java.util.List;

import org.velriren.ee.commons.agent.services.DiggestUtils;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Transaction;

@Deprecated
public class ResponseWrapperHelper extends ResponseCallbacksImpl {
    private final Application application;
    private final HttpRequest request;

    public ResponseWrapperHelper(Application application) {
        // No request and an empty analyzer list, so the event callbacks notify no analyzer.
        this(application, null, Collections.<HttpAnalyzer>emptyList());
    }

    public ResponseWrapperHelper(Application application, HttpRequest request, List<HttpAnalyzer> analyzers) {
        this.application = application;
        this.request = request;
        this.analyzers = analyzers;
    }

    @Override
    public void removeRequestContext(String method) {
        request.removeContext(method);
    }

    @Override
    Transaction currentTransaction() {
        return ContextHolder.transaction(application, request);
    }

    @Override
    String encodeValue(String location, boolean prepare) {
        // prepare carries the base class's REDIRECT or HREDIRECT check; when it is false the
        // location is returned unchanged.
        if (!prepare) {
            return location;
        }
        return DiggestUtils.encode(location, request);
    }
}
