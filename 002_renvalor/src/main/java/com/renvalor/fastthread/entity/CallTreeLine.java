package com.renvalor.fastthread.entity;

/**
 * One frame of a call tree and the number of threads that pass through it.
 */
public class CallTreeLine {

	private String stackLine;
	private int count;

	public CallTreeLine(String stackLine) {
		this.stackLine = stackLine;
	}

	public void increment() {
		count++;
	}

	public String getStackLine() {
		return stackLine;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return count + " " + stackLine;
	}
}
