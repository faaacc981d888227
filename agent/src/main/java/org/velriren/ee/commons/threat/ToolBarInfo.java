package org.velriren.ee.commons.threat;

/**
 * Marks the data that is shown in the developer toolbar.
 */
public interface ToolBarInfo {
}
