package library;

/**
 * Base64 key text: wrapped in lines when lineSeparators is set, one line otherwise.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	public static String encodeToString(byte[] bytes, boolean lineSeparators) {
		return android.util.Base64.encodeToString(bytes,
				lineSeparators ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}
}
