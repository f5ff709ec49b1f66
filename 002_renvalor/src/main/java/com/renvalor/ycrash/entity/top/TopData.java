package com.renvalor.ycrash.entity.top;

import com.renvalor.common.entity.OSType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One top snapshot: its summary lines and task table.
 */
public class TopData {

	private OSType topDataType = OSType.LINUX;
	private Date timestamp;
	private String timestampString;
	private String upTime;
	private int users;
	private List<Float> loadAverages = new ArrayList<Float>();
	private int totalTasks;
	private List<TaskTypeCount> taskTypesCount = new ArrayList<TaskTypeCount>();
	private boolean threads;
	private List<List<CPUTypeUsage>> cpuTypesUsages;
	private TotalUsedFree memStats;
	private TotalUsedFree swapStats;
	private List<TopTask> topTasks = new ArrayList<TopTask>();

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	/**
	 * @return the snapshot's time of day (on 1 January 1970, local time), or null.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the time of the header line, as in "10:15:02".
	 */
	public String getTimestampString() {
		return timestampString;
	}

	public void setTimestampString(String timestampString) {
		this.timestampString = timestampString;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	/**
	 * @return the 1, 5 and 15 minute load averages.
	 */
	public List<Float> getLoadAverages() {
		return loadAverages;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<TaskTypeCount> getTaskTypesCount() {
		return taskTypesCount;
	}

	/**
	 * @return true when the snapshot lists threads (top -H), not processes.
	 */
	public boolean isThreads() {
		return threads;
	}

	public void setThreads(boolean threads) {
		this.threads = threads;
	}

	/**
	 * @return one list per %Cpu line (one line for all CPUs, or one per CPU), or null when the
	 *         snapshot has none.
	 */
	public List<List<CPUTypeUsage>> getCpuTypesUsages() {
		return cpuTypesUsages;
	}

	public void addCpuTypesUsage(List<CPUTypeUsage> cpuTypesUsage) {
		if (cpuTypesUsages == null) {
			cpuTypesUsages = new ArrayList<List<CPUTypeUsage>>();
		}
		cpuTypesUsages.add(cpuTypesUsage);
	}

	public TotalUsedFree getMemStats() {
		return memStats;
	}

	public void setMemStats(TotalUsedFree memStats) {
		this.memStats = memStats;
	}

	public TotalUsedFree getSwapStats() {
		return swapStats;
	}

	public void setSwapStats(TotalUsedFree swapStats) {
		this.swapStats = swapStats;
	}

	public List<TopTask> getTopTasks() {
		return topTasks;
	}
}
