package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.BiConsumer;
import org.velriren.ee.dataflow.asm.aspects.propagation.TaintedCallback;

/**.
 * <p>
 * Passes sampled objects together with the current tainted objects to the consumer.
 * </p>
 */
public class HttpPutFormContentFilterAspect extends TaintedCallback {

    public HttpPutFormContentFilterAspect(final BiConsumer<TaintedObjects, Object> sampler) {
        super(sampler);
    }

    @Override
    public void sample(final Object parameters) {
        // The store is looked up on every call rather than held, so each sample pairs with the
        // store current on the sampling thread.
        notifyTainted(ContextHolder.getTaintedObjects(), parameters);
    }
}
