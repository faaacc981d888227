/*
 * Base for constructor callbacks that hold a consumer and apply it to a taint store and a result
 * through notifyTainted. notifyTainted does nothing when the store is null.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.function.BiConsumer;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public abstract class TaintedCallback implements ConstructorCallback<Object> {

    private final BiConsumer<TaintedObjects, Object> taintConsumer;

    public TaintedCallback(BiConsumer<TaintedObjects, Object> taintConsumer) {
        this.taintConsumer = taintConsumer;
    }

    protected void notifyTainted(TaintedObjects taintedObjects, Object result) {
        if (taintedObjects != null) {
            taintConsumer.accept(taintedObjects, result);
        }
    }
}
