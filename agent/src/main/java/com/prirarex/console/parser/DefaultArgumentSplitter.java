/*
 * Splits a command-line parameter string into arguments. The string is trimmed and runs of two or
 * more spaces are collapsed to one before tokenizing. Null input returns null. For example, `a
 * "b c"` becomes `a "b c"` and then the tokens "a" and "b c".
 */
package com.prirarex.console.parser;

import java.util.ArrayList;
import java.util.List;

public class DefaultArgumentSplitter implements ArgumentSplitter {

    @Override
    public String[] split(final String parameters) {
        if (parameters == null) {
            return null;
        }

        // Spaces are collapsed inside quotes as well, so `"x  y"` becomes the single token "x y".
        String args[] = tokenize(parameters.trim().replaceAll("[ ]{2,}", " "));

        return (args.length > 0) ? args : null;
    }

    // Splits on spaces outside double quotes; the quote characters themselves are dropped
    private String[] tokenize(final String parameters) {
        List<String> tokenList = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean insideFirstQuote = false;

        for (char character : parameters.toCharArray()) {
            if (character == '"') {
                insideFirstQuote = !insideFirstQuote;
            }
            if (character == ' ' && !insideFirstQuote) {
                tokenList.add(token.toString());
                token.delete(0, token.length());
            } else if (character != '"') {
                token.append(character);
            }
        }

        // The last token is added even when empty, so blank input comes back as one empty string.
        tokenList.add(token.toString());

        return tokenList.toArray(new String[0]);
    }

}
