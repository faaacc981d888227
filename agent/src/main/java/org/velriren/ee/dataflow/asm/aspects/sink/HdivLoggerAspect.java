/*
 * Turns a validation log event into an AttackLog marked as blocked. The record goes to the
 * application's info pipeline and to its vulnerability log. Nothing happens when no application is
 * bound to the context. The instance method derives the vulnerability name from the log code
 * before calling the static form.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.util.Date;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class HdivLoggerAspect {

    public void log(String logCode, String description, String param, String originalParam,
                    String target, String logLevel, String url, String context, String msg) {

        HdivLoggerAspect.log(logCode, selectVulnerabilityType(logCode), description, param,
                originalParam, target, logLevel, url, context, msg);
    }

    public static void log(String logCode, String vulnerabilityName, String description, String param, String originalParam,
                           String target, String logLevel, String url, String context, String msg) {

        Application application = ContextHolder.getApplication();
        if (application != null) {
            // The name stored in the record can differ from the one passed to
            // logVulnerabilityInfo: for any code other than INVALID_EDITABLE_VALUE, the record
            // uses the automated-whitelisting type.
            AttackLog attackLog = new AttackLog(new Date(), selectVulnerabilityName(logCode, vulnerabilityName),
                    description, param, originalParam, target, VulnerabilityOriginType.PARAMETER, logLevel, url,
                    context, taggedMessage(logCode, msg), null);
            attackLog.setActionTaken(AttackLog.ActionTaken.BLOCK);

            application.getInfoPipeline().addInfo(attackLog);
            application.logVulnerabilityInfo(vulnerabilityName, attackLog);
        }
    }

    private static String selectVulnerabilityType(String s) {
        return isInvalidEditableValue(s) ? VulnerabilityType.CUSTOM_INPUT_VALIDATION.toString() : VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING.toString();
    }

    static String taggedMessage(String logCode, String msg) {
        // Example: code INVALID_EDITABLE_VALUE with msg "bad" gives "bad [7] @@@", while code X
        // gives "X [10] @@@" and drops msg.
        return isInvalidEditableValue(logCode) ? msg + " [7] @@@" : logCode + " [10] @@@";
    }

    static String selectVulnerabilityName(String logCode, String vulnerabilityName) {
        return isInvalidEditableValue(logCode) ? vulnerabilityName : VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING.toString();
    }

    /**
     * A null code compares unequal and takes the non-editable branch.
     */
    private static boolean isInvalidEditableValue(String logCode) {
        return "INVALID_EDITABLE_VALUE".equals(logCode);
    }
}
