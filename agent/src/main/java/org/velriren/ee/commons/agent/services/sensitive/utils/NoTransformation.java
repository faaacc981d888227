package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;

/**
 * A transformation that does nothing: the value is returned unchanged.
 * 
 */
public class NoTransformation implements Transformation {

    /**
     * Default for the "No" transformation name. The input, including null, passes through
     * unchanged.
     */
    @Override
    public String apply(final String data) {
        return data;
    }

}
