/*
 * Intercepts KeyGenerator lookups. The overloads that name a provider ignore it and delegate to
 * the two-argument form. That form passes the created generator to the insecure-cipher sample
 * callback and returns the callback's result to the caller in its place.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class KeyGeneratorAspect {

    public static KeyGenerator getInstance(String algorithm, Provider provider, KeyGenerator keyGenerator) {
        return getInstance(algorithm, keyGenerator);
    }

    public static KeyGenerator getInstance(String algorithm, String provider, KeyGenerator keyGenerator) {
        return getInstance(algorithm, keyGenerator);
    }

    public static KeyGenerator getInstance(String algorithm, KeyGenerator keyGenerator) {
        return DataFlowTools.sampleCallback(VulnerabilityType.INSECURE_CIPHER, keyGenerator);
    }

}
