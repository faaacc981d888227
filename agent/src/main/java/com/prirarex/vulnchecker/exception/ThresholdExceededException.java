/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.prirarex.vulnchecker.exception;

public class ThresholdExceededException extends RuntimeException {

    private static final long serialVersionUID = 8228229596415180915L;

    public ThresholdExceededException(String msg) {
        super(msg);
    }

}
