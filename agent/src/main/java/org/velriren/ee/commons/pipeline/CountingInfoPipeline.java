/*
 * Counts source code vulnerabilities and artifacts in static totals on Applications. Any other
 * info type passes uncounted, and true is always returned, so this pipeline never makes a
 * composite result false.
 */
package org.velriren.ee.commons.pipeline;

import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

public class CountingInfoPipeline implements InfoPipeline {

    @Override
    public boolean addInfo(SecurityInfo info) {
        if (info instanceof SourceCodeVulnerability) {
            ++Applications.numTotalVulnerabilities;
        } else if (info instanceof Artifact) {
            ++Applications.numTotalArtifacts;
        }
        return true;
    }
}
