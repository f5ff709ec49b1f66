package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The body lines of one thread as they appear in the dump, trimmed: frames ("at ...") and lock
 * lines ("- locked ...").
 */
public class StackTrace {

	public static final String AT = "at ";

	private List<String> lines = new ArrayList<String>();

	public void addLine(String line) {
		lines.add(line);
	}

	public List<String> getLines() {
		return lines;
	}

	/**
	 * Only the frames, without "at ", innermost first.
	 */
	public List<String> getFrames() {
		List<String> frames = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith(AT)) {
				frames.add(line.substring(AT.length()));
			}
		}
		return frames;
	}

	@Override
	public String toString() {
		return String.join("\n", lines);
	}
}
