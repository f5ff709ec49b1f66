package com.renvalor.fastthread.analyzer;

import java.util.List;

/**
 * From the method each thread is in now down to its first frame, so the top level lists where
 * the threads are.
 */
public class CallTreeBuilderBottomUp extends CallTreeBuilder {

	@Override
	protected List<String> path(List<String> frames) {
		return frames;
	}
}
