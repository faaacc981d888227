package example;

import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Application code logging messages and decrypting tokens. */
public class Audit {

	private static final Logger LOG = Logger.getLogger("example.audit");

	public static String log(String message) {
		LOG.info(message);
		return "logged";
	}

	public static String login(String user) {
		LOG.info("login of " + user);
		return "logged";
	}

	/** Decrypts the given number of forged tokens; returns how many had a bad padding. */
	public static int decryptForged(int tokens, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		int bad = 0;
		for (int i = 0; i < tokens; i++) {
			byte[] iv = new byte[16];
			iv[15] = (byte) i;
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			try {
				cipher.doFinal(new byte[16]);
			} catch (BadPaddingException e) {
				bad++;
			}
		}
		return bad;
	}
}
