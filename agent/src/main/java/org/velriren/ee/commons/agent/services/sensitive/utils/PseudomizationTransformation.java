package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.function.Function;

/**
 * Transform the value into a pseudomized value with a unique ID corresponding to the value. ID is computed by the configured transformation function.
 * 
 */
public class PseudomizationTransformation extends BidirectionalTransformation {

    /**
     * Static and shared by all instances. It defaults to the identity until setTransform is
     * called.
     */
    private static Function<String, String> transform = defaultTransform;

    /**
     * Set the transformation function which provides a pseudomized version of the input
     * 
     * @param trans
     *            Transformation function
     */
    public static void setTransform(final Function<String, String> trans) {
        transform = trans;
    }

    @Override
    public String apply(final String value) {
        return getCompleteId(transform.apply(value));
    }

}
