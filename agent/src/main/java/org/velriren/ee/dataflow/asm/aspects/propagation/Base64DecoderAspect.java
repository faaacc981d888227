/*
 * Runs the decoder's decodeBuffer itself, then passes the decoded bytes, the source string s and
 * an empty range array to taintWith.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;

import sun.misc.BASE64Decoder;

public class Base64DecoderAspect extends DataFlowTools {
    @SuppressWarnings("restriction")
    public static byte[] decodeBuffer(BASE64Decoder bd, String s) {
        byte[] result = bd.decodeBuffer(s);
        return taintWith(result, s, new Range[0]);
    }
}
