package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Threads whose stack shows exception work, each with the first ExceptionCode (in declaration
 * order) that one of its frames matches.
 */
public class ExceptionAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		Map<FThread, ExceptionCode> exceptionThreads = new LinkedHashMap<FThread, ExceptionCode>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) continue;
			ExceptionCode code = find(thread.getStackTrace().getFrames());
			if (code != null) exceptionThreads.put(thread, code);
		}
		return exceptionThreads;
	}

	private static ExceptionCode find(List<String> frames) {
		for (ExceptionCode code : ExceptionCode.values()) {
			for (String frame : frames) {
				if (frame.startsWith(code.getFrame())) return code;
			}
		}
		return null;
	}
}
