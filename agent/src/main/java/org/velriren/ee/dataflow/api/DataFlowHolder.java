/*
 * Holds the single data-flow instance and registers it with the service registry as the common
 * data-flow service.
 */
package org.velriren.ee.dataflow.api;

import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.dataflow.threadlocal.DefaultDataFlow;

public class DataFlowHolder {

    /**
     * Created and registered during class initialization, so the first call to getInstance already
     * has a registered service behind it.
     */
    private static final DataFlow dataFlow = new DefaultDataFlow();

    static {
        // Register the instance as the data-flow service
        ServiceRegistryFactory.get().registerService(org.velriren.ee.commons.agent.services.DataFlow.class, dataFlow);
    }

    public static DataFlow getInstance() {
        return dataFlow;
    }
}
