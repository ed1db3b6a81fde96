/*
 * Turns a null string into the empty string; any other string passes through unchanged.
 */
package library;

public class Utils {

	public static String ensureNotNull(String s) {
		return s == null ? "" : s;
	}
}
