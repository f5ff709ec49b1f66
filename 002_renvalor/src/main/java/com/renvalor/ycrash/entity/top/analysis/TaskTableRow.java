package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * One task (process, or thread for top -H) over all top snapshots: its CPU and memory samples
 * and their averages.
 */
public class TaskTableRow {

	private Long processId;
	private TaskType processStatus;
	private String user;
	private boolean root;
	private String command;
	private String duration;
	private double durationInms;
	private float cpu;
	private float memory;
	private List<DataPoint<Float>> cpuStats = new ArrayList<DataPoint<Float>>();
	private List<DataPoint<Float>> memoryStats = new ArrayList<DataPoint<Float>>();
	private List<Integer> rcaReportItems;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public TaskType getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(TaskType processStatus) {
		this.processStatus = processStatus;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	/**
	 * @return the CPU time (top's TIME+), after analysis in readable form, as in "1 min 2 sec".
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public double getDurationInms() {
		return durationInms;
	}

	public void setDurationInms(double durationInms) {
		this.durationInms = durationInms;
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

	/**
	 * @return the counters of the RCA report items raised for this task, or null when none.
	 */
	public List<Integer> getRCAReportItems() {
		return rcaReportItems;
	}

	public void addRCAReportItem(int counter) {
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<Integer>();
		}
		rcaReportItems.add(counter);
	}

	/**
	 * @return true when there are CPU samples and every one is above the threshold (percent).
	 */
	public boolean isCPUConsistentlyGreater(float threshold) {
		if (cpuStats.isEmpty()) {
			return Boolean.FALSE;
		}
		for (DataPoint<Float> stat : cpuStats) {
			if (stat.getData() == null || stat.getData() <= threshold) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
}
