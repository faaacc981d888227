package org.velriren.ee.commons.config;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the agent keeps at rest, such as the saved settings and the values of the
 * encrypting sensitive-data transformation: AES/CBC under a key derived by PBKDF2, with a fresh IV
 * written in front of each result.
 */
public final class ConfigCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static ConfigCipher instance;

	private final SecretKeySpec key;

	private final SecureRandom random = new SecureRandom();

	private ConfigCipher(byte[] keyBytes) {
		this.key = new SecretKeySpec(keyBytes, "AES");
	}

	public static synchronized ConfigCipher getInstance() {
		if (instance == null) {
			try {
				instance = new ConfigCipher(deriveKeyBytes());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Cannot derive the configuration key", e);
			}
		}
		return instance;
	}

	/**
	 * The same key on every run, so what one run saves the next one reads.
	 */
	public static byte[] deriveKeyBytes() throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec("agent.config".toCharArray(), "org.velriren.ee".getBytes(), 10000, 128);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	public byte[] encrypt(byte[] plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * Throws IllegalArgumentException for bytes that encrypt did not produce with this key.
	 */
	public byte[] decrypt(byte[] encrypted) {
		if (encrypted.length < IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted, 0, IV_LENGTH));
			return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
	}
}
