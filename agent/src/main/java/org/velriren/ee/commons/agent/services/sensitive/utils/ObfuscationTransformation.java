package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.sensitive.Transformation;

/**
 * Obfuscation transformation.
 * 
 */
public class ObfuscationTransformation implements Transformation {

    /**
     * Zero means half the value's length.
     */
    int numCharacters = 0;

    char filler = '*';

    public ObfuscationTransformation() {

    }

    public ObfuscationTransformation numCharacters(final int number) {
        this.numCharacters = number;
        return this;
    }

    public ObfuscationTransformation filler(final char f) {
        this.filler = f;
        return this;
    }

    public void setNumCharacters(final int numCharacters) {
        this.numCharacters = numCharacters;
    }

    public void setFiller(final char filler) {
        this.filler = filler;
    }

    /**
     * @return the numCharacters
     */
    public int getNumCharacters() {
        return numCharacters;
    }

    /**
     * @return the filler
     */
    public char getFiller() {
        return filler;
    }

    @Override
    public String apply(final String data) {
        // E.g. "secret" gives a count of 6 / 2 = 3. A null value throws NullPointerException.
        if (numCharacters == 0)
            return StringUtils.obfuscate(data, data.length() / 2, filler);
        // Values shorter than the count stay unmasked, e.g. count 4 leaves "abc" as it is.
        if (data.length() < numCharacters)
            return data;
        return StringUtils.obfuscate(data, numCharacters, filler);
    }

}
