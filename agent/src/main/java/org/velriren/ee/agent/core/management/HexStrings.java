/*
 * Offers two string transforms: one passes the input to BidirectionalTransformation.toHex with
 * argument 8, the other returns it unchanged.
 */
package org.velriren.ee.agent.core.management;

import org.velriren.ee.commons.agent.services.sensitive.utils.BidirectionalTransformation;

public class HexStrings {
    
    public static String encode(String x) {
        return BidirectionalTransformation.toHex(x, 8);
    }
    
    public static String passThrough(String x) {
        return x;
    }

}
