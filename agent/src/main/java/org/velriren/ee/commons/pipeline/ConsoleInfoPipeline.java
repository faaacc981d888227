/*
 * Passes each security info straight to the held threats object and returns its answer unchanged.
 */
package org.velriren.ee.commons.pipeline;

import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.threat.SecurityThreats;

public class ConsoleInfoPipeline implements InfoPipeline {

    private final SecurityThreats threats;

    public ConsoleInfoPipeline(SecurityThreats threats) {
        this.threats = threats;
    }

    @Override
    public boolean addInfo(final SecurityInfo info) {
        return threats.addInfo(info);
    }
}
