/*
 * Activator that installs a given data-flow instance into DataFlowTools.
 */
package org.velriren.ee.dataflow.support;

import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class DataFlowActivator implements Activator {

    protected DataFlow dataFlow;

    public DataFlowActivator(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }

    @Override
    public void activate() {
        // Replaces whatever data flow DataFlowTools held with the one passed to the constructor.
        DataFlowTools.setDataFlow(dataFlow);
    }
}
