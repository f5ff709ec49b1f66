package com.renvalor.fastthread.analyzer;

/**
 * What a thread is doing with an exception, found by a frame its stack contains.
 */
public enum ExceptionCode {

	OUT_OF_MEMORY_ERROR("java.lang.OutOfMemoryError"),
	STACK_OVERFLOW_ERROR("java.lang.StackOverflowError"),
	PRINTING_STACK_TRACE("java.lang.Throwable.printStackTrace"),
	CREATING_EXCEPTION("java.lang.Throwable.fillInStackTrace");

	private String frame;

	private ExceptionCode(String frame) {
		this.frame = frame;
	}

	public String getFrame() {
		return frame;
	}
}
