package com.renvalor.fastthread.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From each thread's first frame (e.g. Thread.run) down to the method it is in now.
 */
public class CallTreeBuilderTopDown extends CallTreeBuilder {

	@Override
	protected List<String> path(List<String> frames) {
		List<String> path = new ArrayList<String>(frames);
		Collections.reverse(path);
		return path;
	}
}
