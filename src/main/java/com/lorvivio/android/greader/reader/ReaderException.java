package com.lorvivio.android.greader.reader;

/**
 * A failure reported by the reader service (a refused login, an error status, an answer that
 * cannot be read). Network failures are IOExceptions instead.
 */
public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReaderException(String message) {
		super(message);
	}

	public ReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
