package example;

import javax.crypto.spec.SecretKeySpec;

/** Application classes holding constants: a password, a plain title, a key. */
public class Secrets {

	public static class DbSettings {
		public static final String DB_PASSWORD = "Zq8!xx91";
	}

	public static class UiSettings {
		public static final String PAGE_TITLE = "Welcome";
	}

	static final String KEY = "0123456789abcdef";

	public static String fixedKey() throws Exception {
		return new SecretKeySpec(KEY.getBytes("UTF-8"), "AES").getAlgorithm();
	}

	public static String givenKey(String key) throws Exception {
		return new SecretKeySpec(key.getBytes("UTF-8"), "AES").getAlgorithm();
	}
}
