/*
 * Passes the input of Pattern.matcher through the regex-DoS callback and builds the matcher from
 * whatever sequence the callback returns.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class PatternAspect {

    public static Matcher matcher(Pattern pattern, CharSequence s) {
        s = DataFlowTools.sampleCallback(VulnerabilityType.REGEX_DOS, s);
        return pattern.matcher(s);
    }
}
