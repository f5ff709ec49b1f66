/*
 * One stack frame of a thread: its text, whether it has locals, a long size and a first-non-native
 * flag. All fields are plain and settable; Helper.createSearchPredicate searches the stack text.
 */
package com.elnoza.model.thread;

public class StackTraceFrame {
	/**
	 * The search matches this text ignoring case; a null stack never matches a non-empty search.
	 */
	private String stack;
	private boolean hasLocal;
	private long maxLocalsRetainedSize;
	private boolean firstNonNativeFrame;

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public boolean isHasLocal() {
		return hasLocal;
	}

	public void setHasLocal(boolean hasLocal) {
		this.hasLocal = hasLocal;
	}

	public long getMaxLocalsRetainedSize() {
		return maxLocalsRetainedSize;
	}

	public void setMaxLocalsRetainedSize(long maxLocalsRetainedSize) {
		this.maxLocalsRetainedSize = maxLocalsRetainedSize;
	}

	public boolean isFirstNonNativeFrame() {
		return firstNonNativeFrame;
	}

	public void setFirstNonNativeFrame(boolean firstNonNativeFrame) {
		this.firstNonNativeFrame = firstNonNativeFrame;
	}
}
