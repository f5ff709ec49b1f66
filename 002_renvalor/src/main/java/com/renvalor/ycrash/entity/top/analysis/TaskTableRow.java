package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One task (process, or thread for top -H) over all top snapshots: its CPU and memory samples
 * and their averages.
 */
public class TaskTableRow {

	private Long processId;
	private String command;
	private float cpu;
	private float memory;
	private List<DataPoint<Float>> cpuStats = new ArrayList<DataPoint<Float>>();
	private List<DataPoint<Float>> memoryStats = new ArrayList<DataPoint<Float>>();

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	public void addCPUStat(DataPoint<Float> stat) {
		cpuStats.add(stat);
	}

	public void addMemoryStat(DataPoint<Float> stat) {
		memoryStats.add(stat);
	}

	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public List<DataPoint<Float>> getMemoryStats() {
		return memoryStats;
	}
}
