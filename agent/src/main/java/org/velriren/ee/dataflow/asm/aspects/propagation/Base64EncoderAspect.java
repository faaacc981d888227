/*
 * Runs the encoder on bs itself, then passes the encoded string, bs and an empty range array to
 * taintWith.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;

import sun.misc.BASE64Encoder;

public class Base64EncoderAspect extends DataFlowTools {
    @SuppressWarnings("restriction")
    public static String encode(BASE64Encoder be, byte[] bs) {
        String result = be.encode(bs);
        return taintWith(result, bs, new Range[0]);
    }
}
