/*
 * Declares, on top of InfoPipeline, a toolbar component's enabled flag, recognition of toolbar
 * requests, preparation and saving of per-request data, and processing or appending toolbar output
 * in a response body.
 */
package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.services.InfoPipeline;

public interface ToolbarHandler extends InfoPipeline {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void prepareDevToolData(HttpRequest request);

    boolean isToolBarRequest(String uri, HttpRequest request, HttpResponse response);

    void processDevToolResponse(ResponseContent response, HttpRequest request, HttpResponse httpResponse);

    void appendToolbar(ResponseContent response, HttpRequest request, HttpResponse httpResponse);

    void saveDevToolDataInMemoryRepository(HttpRequest request);

}
