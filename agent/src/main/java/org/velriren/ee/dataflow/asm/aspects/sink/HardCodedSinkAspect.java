/*
 * Reports key material, passwords, salts, nonces and initialization vectors passed to key and
 * parameter specification constructors. Each entry point pairs one array argument with a readable
 * description in a KeyUsage and sends it to the hardcoded-key sample callback. The remaining
 * arguments, such as offsets, lengths, counters and algorithm names, only match the intercepted
 * signatures and are ignored. PBE key entry points that also take a salt send two separate
 * reports, one for the password and one for the salt.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.security.spec.AlgorithmParameterSpec;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;

public class HardCodedSinkAspect {

    /**
     * Name of this class in the form that MethodMatcher.internalName produces, exposed for code
     * that refers to these static methods.
     */
    public static final String aspectName = MethodMatcher.internalName(HardCodedSinkAspect.class);

    public static void x509EncodedKeyInit1(byte[] encodedKey) {
        reportKeyUsage("Hardcoded X.509 encoded key", encodedKey);
    }

    public static void x509EncodedKeyInit2(byte[] encodedKey, String algorithm) {
        reportKeyUsage("Hardcoded X.509 encoded key", encodedKey);
    }

    public static void pkcs8EncodedKeyInit1(byte[] encodedKey) {
        reportKeyUsage("Hardcoded PKCS8 encoded key", encodedKey);
    }

    public static void pkcs8EncodedKeyInit2(byte[] encodedKey, String algorithm) {
        reportKeyUsage("Hardcoded PKCS8 encoded key", encodedKey);
    }

    public static void chacha20ParameterInit(byte[] nonce, int counter) {
        reportKeyUsage("Hardcoded nonce for ChaCha20 parameter", nonce);
    }

    public static void desedeKeyInit(byte[] key, int offset) {
        reportKeyUsage("Hardcoded key for DES-EDE key specification", key);
    }

    public static void desKeyInit(byte[] key, int offset) {
        reportKeyUsage("Hardcoded key for DES key specification", key);
    }

    public static void gcmParameterInit1(int tLen, byte[] src) {
        reportKeyUsage("Hardcoded initialization vector for GCM parameter", src);
    }

    /**
     * Only the array is reported, not the offset/len slice, so the callback sees the whole src
     * array.
     */
    public static void gcmParameterInit2(int tLen, byte[] src, int offset, int len) {
        reportKeyUsage("Hardcoded initialization vector for GCM parameter", src);
    }

    public static void ivParameterInit(byte[] iv, int offset, int len) {
        reportKeyUsage("Hardcoded initialization vector for IV parameter", iv);
    }

    public static void pbeKeyInit1(char[] password) {
        reportKeyUsage("Hardcoded password for PBE key", password);
    }

    public static void pbeKeyInit2(char[] password, byte[] salt, int iterationCount) {
        // The password is reported first and the salt second, as two independent callback calls.
        reportKeyUsage("Hardcoded password for PBE key", password);
        reportKeyUsage("Hardcoded salt for PBE key", salt);
    }

    public static void pbeKeyInit3(char[] password, byte[] salt, int iterationCount, int keyLength) {
        reportKeyUsage("Hardcoded password for PBE key", password);
        reportKeyUsage("Hardcoded salt for PBE key", salt);
    }

    public static void pbeParameterInit1(byte[] salt, int iterationCount) {
        reportKeyUsage("Hardcoded salt for PBE parameter", salt);
    }

    public static void pbeParameterInit2(byte[] salt, int iterationCount, AlgorithmParameterSpec paramSpec) {
        reportKeyUsage("Hardcoded salt for PBE parameter", salt);
    }

    public static void rc2ParameterInit(int effectiveKeyBits, byte[] iv, int offset) {
        reportKeyUsage("Hardcoded initialization vector for RC2 parameter", iv);
    }

    public static void rc5ParameterInit(int version, int rounds, int wordSize, byte[] iv, int offset) {
        reportKeyUsage("Hardcoded initialization vector for RC5 parameter", iv);
    }

    public static void secretKeyInit1(byte[] key, int offset, int len, String algorithm) {
        reportKeyUsage("Hardcoded key for secret key", key);
    }

    public static void secretKeyInit2(byte[] key, String algorithm) {
        reportKeyUsage("Hardcoded key for secret key", key);
    }

    /**
     * The method is generic so that char[] passwords and byte[] keys share one path. The
     * callback's return value is discarded, so reporting cannot change the constructor arguments.
     */
    private static <E> void reportKeyUsage(String message, E data) {
        DataFlowTools.sampleCallback(VulnerabilityType.HARDCODED_KEY, new KeyUsage<>(message, data));
    }

    /**
     * Immutable pairing of a description with the raw array it refers to. The array is stored by
     * reference, not copied.
     */
    public static class KeyUsage<E> {

        public KeyUsage(String description, E key) {
            this.description = description;
            this.key = key;
        }

        private final String description;

        private final E key;

        public String getDescription() {
            return description;
        }

        public E getKey() {
            return key;
        }
    }
}
