/*
 * Both encode forms return the inherited taintSubSequence for charset name and input; the
 * three-argument form skips its middle argument.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

public class URLEncoderAspect extends DataFlowTools {


    public static String encode(String s, String enc) {
        return taintSubSequence(enc, s);
    }

    public static String encode(String s, String enc, String charsetName) {
        return taintSubSequence(charsetName, s);

    }
}
