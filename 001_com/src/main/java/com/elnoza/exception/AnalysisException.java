package com.elnoza.exception;

/**
 * Unchecked failure of a heap-dump analysis; its message is what callers report to the user.
 */
public class AnalysisException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AnalysisException(String message) {
		super(message);
	}

	public AnalysisException(Throwable cause) {
		super(cause);
	}
}
