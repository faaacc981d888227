/*
 * Both decode forms return the inherited taintSubSequence for charset name and input; the
 * three-argument form skips its middle argument.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

public class URLDecoderAspect extends DataFlowTools {


    public static String decode(String s, String enc) {
        return taintSubSequence(enc, s);
    }

    public static String decode(String s, String enc, String charsetName) {
        return taintSubSequence(charsetName, s);

    }
}
