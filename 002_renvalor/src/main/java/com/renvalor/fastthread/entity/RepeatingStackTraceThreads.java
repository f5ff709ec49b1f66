/*
 * Groups threads that share one list of frames; the frames list is kept as passed, and the thread
 * list starts empty for callers to add to.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Threads whose stack frames are identical.
 */
public class RepeatingStackTraceThreads {

	private List<String> frames;
	private List<FThread> threads = new ArrayList<FThread>();

	public RepeatingStackTraceThreads(List<String> frames) {
		this.frames = frames;
	}

	public List<String> getFrames() {
		return frames;
	}

	public List<FThread> getThreads() {
		return threads;
	}
}
