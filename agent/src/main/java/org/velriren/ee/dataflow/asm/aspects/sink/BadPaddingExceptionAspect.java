/*
 * Constructor callback that runs a supplied action whenever sample is called while an HTTP request
 * is bound to the current context, and does nothing otherwise.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public class BadPaddingExceptionAspect implements ConstructorCallback<Object> {

    Runnable action;

    public BadPaddingExceptionAspect(Runnable action) {
        this.action = action;
    }

    @Override
    public void sample(Object instance) {

        if (ContextHolder.getHttpRequest() != null) {
            action.run();
        }
    }

}
