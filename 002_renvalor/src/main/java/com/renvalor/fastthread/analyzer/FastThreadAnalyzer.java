/*
 * The contract each analyzer meets: take one parsed dump, return its result.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

public interface FastThreadAnalyzer {

	Object analyze(ThreadDump threadDump);
}
