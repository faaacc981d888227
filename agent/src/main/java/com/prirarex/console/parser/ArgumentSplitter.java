package com.prirarex.console.parser;

/**
 * Implementations turn one command line string into separate arguments.
 */
public interface ArgumentSplitter {

    /**
     * Splits <code>parameters</code> into array components.
     *
     * @param parameters command line parameters string
     * @return string array containing splitted components of <code>parameters</code>.
     */
    String[] split(String parameters);

}
