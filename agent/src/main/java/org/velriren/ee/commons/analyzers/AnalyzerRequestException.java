/*
 * A SecurityException with an ok flag read by isOk. The no-argument and message constructors set
 * the flag to true, while the boolean constructor uses the given value with the fixed message OK.
 */
package org.velriren.ee.commons.analyzers;

public class AnalyzerRequestException extends SecurityException {
    private static final long serialVersionUID = 1L;
    private final boolean ok;

    public AnalyzerRequestException() {
        this(true);
    }

    public AnalyzerRequestException(String message) {
        super(message);
        this.ok = true;
    }

    public AnalyzerRequestException(boolean ok) {
        super("OK");
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
