/*
 * Intercepts MessageDigest lookups. The overloads that name a provider ignore it and delegate to
 * the two-argument form. That form passes the created digest to the insecure-hashing sample
 * callback and returns the callback's result to the caller in place of the original.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.security.MessageDigest;
import java.security.Provider;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class MessageDiggestAspect {

    public static MessageDigest getInstance(String algorithm, Provider provider, MessageDigest messageDigest) {
        return getInstance(algorithm, messageDigest);
    }

    public static MessageDigest getInstance(String algorithm, String provider, MessageDigest messageDigest) {
        return getInstance(algorithm, messageDigest);
    }

    public static MessageDigest getInstance(String algorithm, MessageDigest messageDigest) {
        return DataFlowTools.sampleCallback(VulnerabilityType.INSECURE_HASHING, messageDigest);
    }

}
