/*
 * Base for events that carry a fixed event type, given once at construction, and a
 * report-vulnerability flag that starts false and can be changed later through the setter.
 */
package org.velriren.ee.commons.agent.services.longexec;

/**
 * Abstract event.
 * 
 */
public abstract class AbstractEvent implements Event {

    private boolean reportVulnerability;

    private final EventType type;

    public AbstractEvent(EventType type) {
        this.reportVulnerability = false;
        this.type = type;
    }

    @Override
    public boolean isReportVulnerability() {
        return reportVulnerability;
    }

    @Override
    public void setReportVulnerability(boolean reportVulnerability) {
        this.reportVulnerability = reportVulnerability;
    }

    @Override
    public EventType getType() {
        return type;
    }

}
