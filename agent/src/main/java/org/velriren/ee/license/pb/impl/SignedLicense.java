package org.velriren.ee.license.pb.impl;

/**
 * A licence as read from a licence file or a server answer: the licence bytes and their signature, not yet verified.
 */
public class SignedLicense {

    private final byte[] license;

    private final byte[] signature;

    public SignedLicense(byte[] license, byte[] signature) {
        this.license = license.clone();
        this.signature = signature.clone();
    }

    public byte[] getLicense() {
        return license.clone();
    }

    public byte[] getSignature() {
        return signature.clone();
    }
}
