package com.renvalor.fastthread.entity;

/**
 * A search hit on a thread: the word searched and the line it was found in.
 */
public class Match {

	private String word;
	private String line;

	public Match(String word, String line) {
		this.word = word;
		this.line = line;
	}

	public String getWord() {
		return word;
	}

	public String getLine() {
		return line;
	}
}
