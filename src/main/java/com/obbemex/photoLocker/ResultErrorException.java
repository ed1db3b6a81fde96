/*
 * Checked exception for a failed operation, with an optional message; PlaceHolder catches it while
 * reading recovery details from Login.
 */
package com.obbemex.photoLocker;

public class ResultErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResultErrorException() {
		super();
	}

	public ResultErrorException(String detailMessage) {
		super(detailMessage);
	}
}
