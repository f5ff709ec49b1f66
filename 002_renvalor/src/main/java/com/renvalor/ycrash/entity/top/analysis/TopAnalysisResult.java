/*
 * Holds the outcome of analysing top snapshots for display: per-snapshot series as DataPoint lists
 * beside single summary figures for tasks, users, CPU, memory and swap, plus the task table keyed
 * by id. It is a plain holder filled through setters. topDataTimestamps is the only collection
 * created here and grows through addTopDataTimestamp. Every other list, the table and the strings
 * stay null until set, so readers must allow for null.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What the analysis of top output found: summary figures over all snapshots and the task table,
 * keyed by process id (thread id for top -H).
 */
public class TopAnalysisResult {
	/**
	 * Starts as null, unlike TopData where the type defaults to LINUX, so a result whose type is
	 * never set names no OS.
	 */
	private OSType topDataType;
	private String time;
	private String upTime;
	private boolean threads;
	private int totalTasks;
	/**
	 * Nothing here ties the length of taskCount, userStats or the other series to numberOfDumps;
	 * whoever fills the result has to keep them consistent.
	 */
	private List<DataPoint<Integer>> taskCount;
	private List<TaskTypeCount> taskTypeCount;
	/**
	 * One row per Long id: storing a row under an id already present replaces the earlier row.
	 * Rows for the same id from several snapshots therefore have to be merged into one before
	 * being put, or the earlier samples are lost.
	 */
	private Map<Long, TaskTableRow> table;
	private List<TaskTableRow> topWinTasks;
	private List<ProcessesByUser> taskUserCount;
	/**
	 * A single user count kept beside the userStats series of integer points.
	 */
	private int totalUsers;
	private List<DataPoint<Integer>> userStats;
	private List<Float> loadAverage;
	/**
	 * Both RCA lists hold integer counters, the same kind TaskTableRow keeps for its own report
	 * items. CPU items are kept apart from memory and swap items.
	 */
	private List<Integer> rcaReportCPUItems;
	private List<Integer> rcaReportMemSwapItems;
	private List<CPUTypeUsage> cpuStats;
	/**
	 * One float summary next to its DataPoint series; memory and swap follow the same pairing of a
	 * float with a Float series.
	 */
	private float overallCPU;
	private List<DataPoint<Float>> overallCPUStats;
	/**
	 * freeMemory, usedMemory, freeSwap and usedSwap carry no unit of their own. The unit is the
	 * string in memSwapFormat, so that field must be set with them for the numbers to be read
	 * correctly.
	 */
	private float freeMemory;
	private float usedMemory;
	private String memSwapFormat;
	private float freeSwap;
	private float usedSwap;
	private float overallMemory;
	private List<DataPoint<Float>> overallMemoryStats;
	/**
	 * The total and used series carry Double points, unlike the Float overall series, keeping the
	 * precision of the double figures in TotalUsedFree.
	 */
	private List<DataPoint<Double>> totalMemoryStats;
	private List<DataPoint<Double>> usedMemoryStats;
	private float overallSwap;
	private List<DataPoint<Float>> overallSwapStats;
	private List<DataPoint<Double>> totalSwapStats;
	private List<DataPoint<Double>> usedSwapStats;
	private int numberOfDumps;
	/**
	 * Created here so addTopDataTimestamp works on a fresh result; the getter returns this same
	 * list, so changes made through it reach the result.
	 */
	private List<Date> topDataTimestamps = new ArrayList<Date>();

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	/**
	 * @return the time of the snapshots, as in "10:15:02", or the range they cover, as in
	 *         "10:15:02 - 10:15:04".
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	/**
	 * @return true when the snapshots list threads (top -H).
	 */
	public boolean isThreads() {
		return threads;
	}

	public void setThreads(boolean threads) {
		this.threads = threads;
	}

	/**
	 * @return the highest task count of the snapshots.
	 */
	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<DataPoint<Integer>> getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(List<DataPoint<Integer>> taskCount) {
		this.taskCount = taskCount;
	}

	public List<TaskTypeCount> getTaskTypeCount() {
		return taskTypeCount;
	}

	public void setTaskTypeCount(List<TaskTypeCount> taskTypeCount) {
		this.taskTypeCount = taskTypeCount;
	}

	public Map<Long, TaskTableRow> getTable() {
		return table;
	}

	/**
	 * Keeps the given map itself, not a copy, so later changes to that map show through getTable;
	 * every other setter here stores its argument the same way.
	 */
	public void setTable(Map<Long, TaskTableRow> table) {
		this.table = table;
	}

	/**
	 * @return the task table of Windows top output; no parser here reads that output, so null.
	 */
	public List<TaskTableRow> getTopWinTasks() {
		return topWinTasks;
	}

	public List<ProcessesByUser> getTaskUserCount() {
		return taskUserCount;
	}

	public void setTaskUserCount(List<ProcessesByUser> taskUserCount) {
		this.taskUserCount = taskUserCount;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	public List<DataPoint<Integer>> getUserStats() {
		return userStats;
	}

	public void setUserStats(List<DataPoint<Integer>> userStats) {
		this.userStats = userStats;
	}

	/**
	 * @return the 1, 5 and 15 minute load averages.
	 */
	public List<Float> getLoadAverage() {
		return loadAverage;
	}

	public void setLoadAverage(List<Float> loadAverage) {
		this.loadAverage = loadAverage;
	}

	public List<Integer> getRcaReportCPUItems() {
		return rcaReportCPUItems;
	}

	public void setRcaReportCPUItems(List<Integer> rcaReportCPUItems) {
		this.rcaReportCPUItems = rcaReportCPUItems;
	}

	public List<Integer> getRcaReportMemSwapItems() {
		return rcaReportMemSwapItems;
	}

	public void setRcaReportMemSwapItems(List<Integer> rcaReportMemSwapItems) {
		this.rcaReportMemSwapItems = rcaReportMemSwapItems;
	}

	public List<CPUTypeUsage> getCpuStats() {
		return cpuStats;
	}

	public void setCpuStats(List<CPUTypeUsage> cpuStats) {
		this.cpuStats = cpuStats;
	}

	public float getOverallCPU() {
		return overallCPU;
	}

	public void setOverallCPU(float overallCPU) {
		this.overallCPU = overallCPU;
	}

	public List<DataPoint<Float>> getOverallCPUStats() {
		return overallCPUStats;
	}

	public void setOverallCPUStats(List<DataPoint<Float>> overallCPUStats) {
		this.overallCPUStats = overallCPUStats;
	}

	public float getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(float freeMemory) {
		this.freeMemory = freeMemory;
	}

	public float getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(float usedMemory) {
		this.usedMemory = usedMemory;
	}

	/**
	 * @return the unit of the free and used memory and swap figures.
	 */
	public String getMemSwapFormat() {
		return memSwapFormat;
	}

	public void setMemSwapFormat(String memSwapFormat) {
		this.memSwapFormat = memSwapFormat;
	}

	public float getFreeSwap() {
		return freeSwap;
	}

	public void setFreeSwap(float freeSwap) {
		this.freeSwap = freeSwap;
	}

	public float getUsedSwap() {
		return usedSwap;
	}

	public void setUsedSwap(float usedSwap) {
		this.usedSwap = usedSwap;
	}

	public float getOverallMemory() {
		return overallMemory;
	}

	public void setOverallMemory(float overallMemory) {
		this.overallMemory = overallMemory;
	}

	public List<DataPoint<Float>> getOverallMemoryStats() {
		return overallMemoryStats;
	}

	public void setOverallMemoryStats(List<DataPoint<Float>> overallMemoryStats) {
		this.overallMemoryStats = overallMemoryStats;
	}

	public List<DataPoint<Double>> getTotalMemoryStats() {
		return totalMemoryStats;
	}

	public void setTotalMemoryStats(List<DataPoint<Double>> totalMemoryStats) {
		this.totalMemoryStats = totalMemoryStats;
	}

	public List<DataPoint<Double>> getUsedMemoryStats() {
		return usedMemoryStats;
	}

	public void setUsedMemoryStats(List<DataPoint<Double>> usedMemoryStats) {
		this.usedMemoryStats = usedMemoryStats;
	}

	public float getOverallSwap() {
		return overallSwap;
	}

	public void setOverallSwap(float overallSwap) {
		this.overallSwap = overallSwap;
	}

	public List<DataPoint<Float>> getOverallSwapStats() {
		return overallSwapStats;
	}

	public void setOverallSwapStats(List<DataPoint<Float>> overallSwapStats) {
		this.overallSwapStats = overallSwapStats;
	}

	public List<DataPoint<Double>> getTotalSwapStats() {
		return totalSwapStats;
	}

	public void setTotalSwapStats(List<DataPoint<Double>> totalSwapStats) {
		this.totalSwapStats = totalSwapStats;
	}

	public List<DataPoint<Double>> getUsedSwapStats() {
		return usedSwapStats;
	}

	public void setUsedSwapStats(List<DataPoint<Double>> usedSwapStats) {
		this.usedSwapStats = usedSwapStats;
	}

	public int getNumberOfDumps() {
		return numberOfDumps;
	}

	public void setNumberOfDumps(int numberOfDumps) {
		this.numberOfDumps = numberOfDumps;
	}

	public List<Date> getTopDataTimestamps() {
		return topDataTimestamps;
	}

	public void addTopDataTimestamp(Date timestamp) {
		topDataTimestamps.add(timestamp);
	}
}
