/*
 * Stops the handling of a sensitive value. When an application is bound to the current context, it
 * logs a blocked sensitive-data-violation attack built from the current HTTP request. It then
 * always throws AttackBlockedException, so apply never returns a value.
 */
package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.util.Date;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Blocking transformation.
 * 
 */
public class BlockingTransformation implements Transformation {

    @Override
    public String apply(final String data) {
        if (ContextHolder.getApplication() != null) {
            final Application application = ContextHolder.getApplication();
            // An HTTP request must be present whenever an application is.
            final RequestInfo requestInfo = ContextHolder.getHttpRequest().getRequestInfo();
            // Records PARAMETER as origin and a count of 1, taking the URI, method, remote IP and
            // query string from the request.
            final AttackLog attack = new AttackLog(new Date(), VulnerabilityType.SENSITIVE_DATA_VIOLATION.name(), requestInfo.rawUri, null, null, null, VulnerabilityOriginType.PARAMETER,
                requestInfo.method, requestInfo.remoteHostIp, requestInfo.queryString, null, Long.valueOf(1L));
            attack.setActionTaken(AttackLog.ActionTaken.BLOCK);
            application.getInfoPipeline().addInfo(attack);
        }
        // Thrown even with no application, so blocking still happens but nothing is logged.
        throw new AttackBlockedException("Blocking sensitive data", "Blocking sensitive data");
    }
}
