package example;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;

/** Application code hashing, encrypting and drawing random numbers with given algorithms. */
public class Digests {

	public static int digest(String algorithm, String text) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")).length;
	}

	public static String cipher(String transformation) throws Exception {
		return Cipher.getInstance(transformation).getAlgorithm();
	}

	public static boolean draw(boolean secure) {
		Random random = new Random();
		return secure ? new SecureRandom().nextInt(10) < 10 : random.nextInt(10) < 10;
	}
}
