/*
 * Builds a health report as a map of string fields, starting with the creating thread's name, and
 * hands it with a report type to a HealthReportingManager. Setters store a field and return the
 * builder for chaining, and exception() lets the manager fill in the exception fields. The manager
 * sits in a static field shared by all builders, reloaded from the service registry on each
 * construction and overwritten by withReportingManager. When it is null, exception(), dump() and
 * dumpAndGet() do nothing, and dumpAndGet returns null.
 */
package org.velriren.ee.commons.app.services;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.app.ServiceRegistryFactory;

/**
 * Facility to create a new output report
 */
public class HealthReportBuilder {

    /**
     * Default only; the constructor always overwrites it with the requested type.
     */
    int reportType = HealthReportFileInfo.RT_APP_EX;

    Map<String, String> fields = new HashMap<String, String>();

    static HealthReportingManager reportingManager = null;

    private HealthReportBuilder(int type) {
        this.reportType = type;
        fields.put(HealthReportFileInfo.THREAD_NAME, Thread.currentThread().getName());
        // Runs on every construction, replacing any manager set earlier through
        // withReportingManager for all builders.
        reportingManager = ServiceRegistryFactory.get(HealthReportingManager.class);

    }

    /**
     * creates report of default type
     */
    public static HealthReportBuilder create() {
        return create(HealthReportFileInfo.RT_APP_EX);
    }

    /**
     * creates report of given type
     */
    public static HealthReportBuilder create(int rtype) {
        return new HealthReportBuilder(rtype);
    }

    public HealthReportBuilder description(String value) {
        return custom(HealthReportFileInfo.DESCRIPTION, value);
    }

    public HealthReportBuilder detail(String value) {
        return custom(HealthReportFileInfo.DETAIL, value);
    }

    public HealthReportBuilder fileSize(long f) {
        return custom(HealthReportFileInfo.FILE_SIZE, Long.toString(f));
    }

    public HealthReportBuilder url(String u) {
        return custom(HealthReportFileInfo.URL, u);
    }

    public HealthReportBuilder exception(Throwable t) {
        initializeException(fields, t);
        return this;
    }

    public HealthReportBuilder withReportingManager(HealthReportingManager m) {
        // Static, so later dumps from any builder use m until the next builder is constructed.
        HealthReportBuilder.reportingManager = m;
        return this;
    }

    /**
     * Specify any custom field to the report
     */
    public HealthReportBuilder custom(String key, String value) {
        // A repeated key overwrites the earlier value, including the thread name or an exception
        // field.
        fields.put(key, value);
        return this;
    }

    /**
     * Application name
     */
    public HealthReportBuilder app(Object app) {
        if (app != null) {
            custom(HealthReportFileInfo.APP, app.toString());
        }
        return this;
    }


    /**
     * Prepare map of fields that come from exception state
     */
    public static void initializeException(Map<String, String> fields, Throwable t) {
        // Without a manager the map is left unchanged.
        if (reportingManager != null) {
            reportingManager.initializeExceptionInfo(fields, t);
        }
    }

    /*
     * Creates report but does not return it.
     */
    public void dump() {
        if (reportingManager != null) {
            reportingManager.dumpReport(reportType, fields);
        }
    }

    /*
     * Creates report to be stored by the manager, and returns it.
     */
    public File dumpAndGet() {
        if (reportingManager != null) {
            return reportingManager.dumpAndGetReport(reportType, fields);
        }
        // No manager means no report file.
        return null;
    }

}
