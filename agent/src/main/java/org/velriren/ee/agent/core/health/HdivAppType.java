package org.velriren.ee.agent.core.health;

/**
 * Type of HDIV application setup; defines its exception reporting behaviour.
 */
public enum HdivAppType {
    DA, EA, HC, HA;

    /**
     * Whether all exceptions are captured; only HC does.
     */
    public boolean captureAllExceptions() {
        return this == HC;
    }

    /**
     * DA and EA report as RT_AGT_EX. HC, HA and any other value report as RT_APP_EX.
     */
    public int getExceptionReport() {
        switch (this) {
        case DA:
        case EA:
            return ReportFileInfo.RT_AGT_EX;
        default:
            return ReportFileInfo.RT_APP_EX;
        }
    }
}
