package org.velriren.ee.agent.core.util;

import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.velriren.ee.commons.Codec;
import org.velriren.ee.commons.config.ConfigCipher;

/**
 * Classes useful for working with cryptography in the agent.
 */
public class CryptoUtils {

	/**
	 * The same charset is used both ways so that decrypt(encrypt(s)) returns s.
	 */
	private static final Charset UTF8 = Charset.forName("UTF8");

	/**
	 * Utility method encrypts a string and returns it encoded as text.
	 */
	public static String encrypt(String plain) {
		// A null plain throws NullPointerException.
		return Codec.encode(ConfigCipher.getInstance().encrypt(plain.getBytes(UTF8)));
	}

	/**
	 * Inverse of encrypt. Input must be text produced by Codec.encode.
	 */
	public String decrypt(String encrypted) {
		final byte[] bytes = Codec.decode(encrypted);
		return new String(ConfigCipher.getInstance().decrypt(bytes), UTF8);
	}

	/**
	 * args is ignored. The derived key is printed to stdout.
	 */
	public static void printKey(String[] args) throws NoSuchAlgorithmException, InvalidKeySpecException {
		final byte[] keyBytes = ConfigCipher.deriveKeyBytes();
		System.out.println(Codec.toDisplayString(keyBytes));
	}
}
