/*
 * Thin wrapper that copies a byte array to a new length through Arrays.copyOf.
 */
package library;

import java.util.Arrays;

public class Arrays2 {

	public static byte[] copyOf(byte[] original, int newLength) {
		return Arrays.copyOf(original, newLength);
	}
}
