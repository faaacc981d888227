/*
 * Contract for a CSRF strategy: judging the detection evidence for a request, optionally changing
 * response content, and removing a token parameter from an incoming request.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;

public interface CSRFHandler {

  boolean isAllowed(DetectionEvidence evidence);

  void processResponse(Application app, HttpRequest request, HttpResponse response, ResponseContent content);

  void removeTokenParameter(Application application, HttpRequest httpRequest);
}
