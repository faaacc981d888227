/*
 * Intercepts Cipher lookups. The overloads that take a provider ignore it and delegate to the
 * two-argument form, which passes the already created cipher to the insecure-cipher sample
 * callback and returns the callback's result in its place.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.security.Provider;

import javax.crypto.Cipher;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class CipherAspect {

    public static Cipher getInstance(String transformation, Provider provider, Cipher cipher) {
        return getInstance(transformation, cipher);
    }

    public static Cipher getInstance(String transformation, String provider, Cipher cipher) {
        return getInstance(transformation, cipher);
    }

    public static Cipher getInstance(String transformation, Cipher cipher) {
        return DataFlowTools.sampleCallback(VulnerabilityType.INSECURE_CIPHER, cipher);
    }

}
