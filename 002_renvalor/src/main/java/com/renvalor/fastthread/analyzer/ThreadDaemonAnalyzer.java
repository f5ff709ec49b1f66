/*
 * Splits one dump's threads by isDaemon; a thread whose flag is null gets a null key rather than
 * either label.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Threads by the daemon flag: "daemon" and "non-daemon".
 */
public class ThreadDaemonAnalyzer extends BaseFastThreadAnalyzer {

	public static final String DAEMON = "daemon";
	public static final String NON_DAEMON = "non-daemon";

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), thread -> thread.isDaemon() == null ? null
				: (thread.isDaemon() ? DAEMON : NON_DAEMON));
	}
}
