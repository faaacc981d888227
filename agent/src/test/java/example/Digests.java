package example;

import java.security.MessageDigest;

/** Application code hashing with a given algorithm. */
public class Digests {

	public static int digest(String algorithm, String text) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")).length;
	}
}
