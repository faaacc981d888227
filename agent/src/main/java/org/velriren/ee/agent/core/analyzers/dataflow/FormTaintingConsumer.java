/*
 * Adapts SpringFormAnalyzer.taintFormParameters to the BiConsumer callback, casting the first
 * argument to TaintedObjects and passing the request wrapper through unchanged.
 */
package org.velriren.ee.agent.core.analyzers.dataflow;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.function.BiConsumer;

final class FormTaintingConsumer implements BiConsumer {

    private final SpringFormAnalyzer owner;

    private FormTaintingConsumer(SpringFormAnalyzer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object t, Object u) {
        owner.taintFormParameters((TaintedObjects) t, u);
    }

    public static BiConsumer create(SpringFormAnalyzer owner) {
        return new FormTaintingConsumer(owner);
    }

}
