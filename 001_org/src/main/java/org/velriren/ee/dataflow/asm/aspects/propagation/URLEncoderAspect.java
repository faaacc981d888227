package org.velriren.ee.dataflow.asm.aspects.propagation;

public class URLEncoderAspect extends DataFlowTools {


    public static String encode(String s, String enc) {
        return taintEncoded(enc, s);
    }

    /**
     * Only charsetName is forwarded; enc does not reach taintEncoded.
     */
    public static String encode(String s, String enc, String charsetName) {
        return taintEncoded(charsetName, s);

    }
}
