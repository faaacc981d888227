/*
 * Keys for health report fields, a date pattern, a log directory property name and the report type
 * codes passed to HealthReportBuilder.
 */
package org.velriren.ee.commons.app.services;

public interface HealthReportFileInfo {

    String NAME = "NAME";
    String CODE = "CODE";
    String DATE = "DATE";
    String RUNTIME_VERSION = "VERSION";

    String DESCRIPTION = "DESC";
    String DETAIL = "DETA";

    /**
     * Two digits each for year, month, day, hour and minute, with no separators.
     */
    String DATE_FORMAT = "yyMMddHHmm";

    String LICENSE = "LICENSE";


    String FILE_SIZE = "FILE_SIZE";

    String APP = "APP";
    String APP_VERSION = "APP_VERSION";
    String APP_NAME = "APP_NAME";

    String THREAD_NAME = "THREAD_NAME";
    String URL = "URL";

    String EX_MESSAGE = "EX_MESSAGE";
    String EX_TYPE = "EX_TYPE";
    String EX_CLASS = "EX_CLASS";
    String EX_LINE = "EX_LINE";

    String LOG_DIR = "hdiv.log.dir";


    /**
     * RT_APP_EX is the default type used by HealthReportBuilder.create().
     */
    int RT_LITE = 1,
            RT_APP_EX = 2, // exception on application thread
            RT_AGT_EX = 3; //exception on hdiv agent background thread

}
