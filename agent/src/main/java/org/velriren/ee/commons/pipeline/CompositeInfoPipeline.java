/*
 * Sends each security info to every wrapped pipeline and reports true only when all of them
 * accepted it.
 */
package org.velriren.ee.commons.pipeline;

import java.util.List;

import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;

public class CompositeInfoPipeline implements InfoPipeline {

    private final List<InfoPipeline> pipelines;

    public CompositeInfoPipeline(final List<InfoPipeline> pipelines) {
        this.pipelines = pipelines;
    }

    @Override
    public boolean addInfo(final SecurityInfo info) {
        boolean result = true;
        for (int i = 0, size = pipelines.size(); i < size; i++) {
            // &= does not short-circuit, so later pipelines still receive the info after one
            // returns false. An empty list yields true.
            result &= pipelines.get(i).addInfo(info);
        }
        return result;
    }
}
