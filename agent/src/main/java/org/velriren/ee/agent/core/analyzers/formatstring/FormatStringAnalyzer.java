/*
 * Marks strings as tainted for the format-string vulnerability type. apply casts its argument to
 * String, and recordFormatString passes it to the inherited recordTainted and returns the same
 * string unchanged.
 */
package org.velriren.ee.agent.core.analyzers.formatstring;

import org.velriren.ee.agent.core.analyzers.dataflow.SpringFormAnalyzer;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyzer for format string vulnerabilities.
 */
public class FormatStringAnalyzer extends SpringFormAnalyzer implements Function {

    public FormatStringAnalyzer() {
        super(VulnerabilityType.FORMAT_STRING);
    }

    public String recordFormatString(String input) {
        recordTainted((Object) input);
        return input;
    }

    @Override
    public Object apply(Object t) {
        return recordFormatString((String)t);
    }
}
