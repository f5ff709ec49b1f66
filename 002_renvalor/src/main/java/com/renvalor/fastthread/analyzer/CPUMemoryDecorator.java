package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

/**
 * Gives each thread the CPU and memory figures top -H reported for it: top -H lists threads by
 * their OS id, which is the dump's nid in decimal. A dump in which at least one thread got
 * figures is marked as having top stats.
 */
public class CPUMemoryDecorator extends BaseFastThreadAnalyzer {

	private List<ThreadDump> threadDumps;
	private TopAnalysisResult topAnalysisResult;

	public CPUMemoryDecorator(List<ThreadDump> threadDumps, TopAnalysisResult topAnalysisResult) {
		this.threadDumps = threadDumps;
		this.topAnalysisResult = topAnalysisResult;
	}

	/**
	 * The dumps come from the constructor; the argument is not used.
	 */
	@Override
	protected Object doAnalyze(ThreadDump ignored) {
		if (threadDumps == null || topAnalysisResult == null || topAnalysisResult.getTable() == null) return null;
		Map<Long, TaskTableRow> table = topAnalysisResult.getTable();
		for (ThreadDump threadDump : threadDumps) {
			for (FThread thread : threadDump.getThreads()) {
				if (thread.getNativeIdDecimal() == null) continue;
				TaskTableRow row = table.get(Long.valueOf(thread.getNativeIdDecimal()));
				if (row == null) continue;
				thread.setAvgCPU(row.getCpu());
				thread.setCpuStats(row.getCpuStats());
				thread.setAvgMemory(row.getMemory());
				thread.setMemoryStats(row.getMemoryStats());
				threadDump.setTopStatsPresent(Boolean.TRUE);
			}
		}
		return threadDumps;
	}
}
