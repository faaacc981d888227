/*
 * Constructor callback that hands each instance passed to sample to a supplied consumer, but only
 * while an HTTP request is bound to the current context. Outside a request the instance is
 * ignored.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public class UsernamePasswordAuthenticationTokenAspect implements ConstructorCallback<Object> {

    Consumer<Object> consumer;

    public UsernamePasswordAuthenticationTokenAspect(Consumer<Object> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void sample(Object instance) {

        boolean requestExist = ContextHolder.getHttpRequest() != null;

        if (requestExist) {
            consumer.accept(instance);
        }

    }
}
