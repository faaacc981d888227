package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.function.Function;

/**
 * Transform the value into a pseudononymized value with a unique ID corresponding to the value. ID is computed encrypting the value of the data.
 * 
 */
public class CryptoTransformation extends BidirectionalTransformation {

    /**
     * Static and shared by all instances. Until setTransform is called it is the identity, so the
     * first segment of the result is the raw value.
     */
    private static Function<String, String> transform = defaultTransform;

    /**
     * Set the function that provides an encrypted string.
     * 
     * @param enc
     *            Encryption function
     */
    public static void setTransform(final Function<String, String> enc) {
        transform = enc;
    }

    @Override
    public String apply(final String value) {
        return getCompleteId(transform.apply(value));
    }

}
