/*
 * Turns a list of parsed top snapshots into one TopAnalysisResult for the report. analyze picks a
 * path from the first snapshot's type. Windows and Go only build the per-process task table. Linux
 * runs a fixed sequence of builders: time range, uptime, task and user counts, load averages, CPU,
 * memory and swap figures, then the task table and per-user process counts. Builders that raise
 * RCA items share one AtomicInteger, so items are numbered in the order they are raised. Each
 * builder catches and logs its own exceptions, so one failing section leaves the rest filled.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopUnixParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopAnalyzer {

	private final static Logger s_logger = LogManager.getLogger(TopAnalyzer.class);
	
	/**
	 * Returns null only for a null or empty list. Otherwise it always returns the result object,
	 * which may be only partly filled if a builder failed.
	 */
	public static TopAnalysisResult analyze(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request){
		TopAnalysisResult result = new TopAnalysisResult();
		try{
			if(topDatas == null || topDatas.size() == 0){
				return null;
			}
			
			// Only the first snapshot decides the path; any type other than WINDOWS or GO takes
			// the Linux path.
			switch (topDatas.get(0).getTopDataType()) {
			case WINDOWS:
				analyzeWindows(topDatas, psTable, rcaReport, request, result);
				break;
				
			case GO:
				analyzeGo(topDatas, psTable, rcaReport, request, result);
				break;

			default:
				analyzeLinux(topDatas, psTable, rcaReport, request, result);
				break;
			}
		} catch (Exception e){
			s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}
	
	/**
	 * Skips every summary builder; the fresh counter means the first problem item raised here gets
	 * number 1, because the builders call incrementAndGet.
	 */
	public static void analyzeWindows(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request, TopAnalysisResult result){
		result.setTopDataType(OSType.WINDOWS);
		buildTaskTable(result, topDatas, psTable, rcaReport, new AtomicInteger(0), request);
	}
	
	public static void analyzeGo(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request, TopAnalysisResult result){
		result.setTopDataType(OSType.GO);
		buildTaskTable(result, topDatas, psTable, rcaReport, new AtomicInteger(0), request);
	}
	
	public static void analyzeLinux(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request, TopAnalysisResult result){
		result.setTopDataType(OSType.LINUX);
		// Shared by the CPU, memory/swap and task-table breach checks, so their item numbers never
		// collide within one analysis.
		AtomicInteger processErrorCounter = new AtomicInteger(0);
		
		buildTime(result, topDatas);
		buildUpTime(result, topDatas);
		buildTaskStats(result, topDatas);
		buildUserStats(result, topDatas);
		buildLoadAverages(result, topDatas);
		buildOverallCPUStats(result, topDatas);
		// Must run before buildTaskTable, because findBreachedRecords reads the CPU stats stored
		// here to decide on the extra user+sys CPU item.
		buildCPUStats(result, topDatas, rcaReport, processErrorCounter, request);
		buildOverallMemStats(result, topDatas);
		buildMemSwapStats(result, topDatas, rcaReport, processErrorCounter, request);
		buildOverallSwapStats(result, topDatas);
		buildTaskTable(result, topDatas, psTable, rcaReport, processErrorCounter, request);
		// Must run after buildTaskTable, since it counts the rows of result.getTable().
		buildUserTaskCountStats(result);
	}
	
	/**
	 * A single snapshot uses its own timestamp string as is. Otherwise it takes the first and last
	 * non-null timestamps: if they are equal the result shows one time, else "start - end".
	 */
	protected static void buildTime(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			if(topDatas.size() == 1){
				result.setTime(topDatas.get(0).getTimestampString());
				return;
			}
			String startTime = getFirstValidTimeStamp(topDatas);
			String endTime =getLastValidTimeStamp(topDatas);
			if(startTime.equals(endTime)){
				result.setTime(startTime);
				return;
			}
			String time = new StringBuilder(startTime).append(" - ").append(endTime).toString();
			result.setTime(time);
		} catch(Exception e){
			s_logger.error("Failed to buildTime: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Scans forward and returns the string of the first snapshot with a non-null timestamp, or
	 * null if there is none.
	 */
	private static String getFirstValidTimeStamp(List<TopData> topDatas) {
		for(int counter = 0; counter < topDatas.size(); counter++){
			if(topDatas.get(counter).getTimestamp() != null){
				return topDatas.get(counter).getTimestampString();
			}
		}
		return null;
	}
	
	/**
	 * Scans backward; the decrement comes before the read, so indexes run from size-1 down to 0.
	 */
	private static String getLastValidTimeStamp(List<TopData> topDatas) {
		for(int counter = topDatas.size(); counter > 0; ){
			--counter;
			if(topDatas.get(counter).getTimestamp() != null){
				return topDatas.get(counter).getTimestampString();
			}
		}
		return null;
	}
	
	/**
	 * Reports the uptime of the latest snapshot that has one, or null if none does.
	 */
	protected static void buildUpTime(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			String upTime = getLastValidUptTime(topDatas);
			result.setUpTime(upTime);
		} catch(Exception e){
			s_logger.error("Failed to buildUpTime: " + ExceptionUtil.getDetails(e));
		}		
	}

	/**
	 * Stores the total task count of each snapshot as a time series. It also reports the highest
	 * total, together with the task-type breakdown and threads flag of that snapshot. Because the
	 * comparison is strict, ties keep the earliest snapshot: totals 120, 150, 150 select the
	 * second one. If every total is 0, the breakdown stays null and the threads flag is not set.
	 */
	protected static void buildTaskStats(TopAnalysisResult result,List<TopData> topDatas) {
		try{
			int maxTasksCount = 0;
			List<DataPoint<Integer>> taskCount = new ArrayList<DataPoint<Integer>>();
			List<TaskTypeCount> selectedTaskTypeCount = null;
			for (TopData topData : topDatas) {
				taskCount.add(new DataPoint<Integer>(topData.getTimestampString(), topData.getTotalTasks()));
				if(maxTasksCount < topData.getTotalTasks()){
					maxTasksCount = topData.getTotalTasks();
					selectedTaskTypeCount = topData.getTaskTypesCount();
					result.setThreads(topData.isThreads());
				}
			}
			result.setTotalTasks(maxTasksCount);
			result.setTaskCount(taskCount);
			result.setTaskTypeCount(selectedTaskTypeCount);
		} catch(Exception e){
			s_logger.error("Failed to buildTaskStats: " + ExceptionUtil.getDetails(e));
		}		
	}

	/**
	 * One table row exists per process id, so the count is processes per user. For example, rows
	 * owned by root, root and app give root=2 and app=1.
	 */
	protected static void buildUserTaskCountStats(TopAnalysisResult result) {
		try {
			Map<String, Integer> taskUserCount = new HashMap<String, Integer>();
			for (TaskTableRow row : result.getTable().values()) {
				Integer count = taskUserCount.get(row.getUser());
				if(count == null){
					taskUserCount.put(row.getUser(), 1);
				} else {
					taskUserCount.put(row.getUser(), ++count);
				}
			}
			result.setTaskUserCount(buildUserTaskCountStats(taskUserCount));
		} catch(Exception e){
			s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Wraps each user/count pair in a ProcessesByUser and sorts the list by that class's natural
	 * order; it returns null if anything fails.
	 */
	protected static List<ProcessesByUser> buildUserTaskCountStats(Map<String, Integer> taskUserCount) {
		try{
			List<ProcessesByUser> processes = new ArrayList<ProcessesByUser>();
			for (String key : taskUserCount.keySet()) {
				processes.add(new ProcessesByUser(key, taskUserCount.get(key)));
			}
			Collections.sort(processes);
			return processes;
		} catch(Exception e){
			s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Sums each CPU state over every CPU line of every snapshot. Each sum is then divided by the
	 * number of snapshots, including snapshots without CPU data, which add nothing. For example,
	 * us values of 20 and 40 give 30, while 20 and a missing snapshot give 10.
	 */
	protected static void buildCPUStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			float totalUs = 0f;
			float totalSy = 0f;
			float totalNi = 0f;
			float totalId = 0f;
			float totalWa = 0f;
			float totalHi = 0f;
			float totalSi = 0f;
			float totalSt = 0f;
			
			for (TopData topData : topDatas) {
				if(topData.getCpuTypesUsages() == null){
					continue;
				}
				for (List<CPUTypeUsage> CPUTypes : topData.getCpuTypesUsages()) {
					for (CPUTypeUsage cpu : CPUTypes) {
						switch (cpu.getCpuType()) {
						case us:
							totalUs += cpu.getUsage();
							break;
						case sy:
							totalSy += cpu.getUsage();
							break;
						case ni:
							totalNi += cpu.getUsage();
							break;
						case id:
							totalId += cpu.getUsage();
							break;
						case wa:
							totalWa += cpu.getUsage();
							break;
						case hi:
							totalHi += cpu.getUsage();
							break;
						case si:
							totalSi += cpu.getUsage();
							break;
						case st:
							totalSt += cpu.getUsage();
							break;

						default:
							break;
						}
					}
				}
			}

			//build result
			List<CPUTypeUsage> CPUUsages = new ArrayList<CPUTypeUsage>();
			// The compound division writes the average back into each total, so the overall figure
			// further down adds averages, not sums.
			CPUUsages.add(new CPUTypeUsage(CPUType.us, BytesFormatter.convertTo(totalUs /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.sy, BytesFormatter.convertTo(totalSy /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.ni, BytesFormatter.convertTo(totalNi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.id, BytesFormatter.convertTo(totalId /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.wa, BytesFormatter.convertTo(totalWa /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.hi, BytesFormatter.convertTo(totalHi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.si, BytesFormatter.convertTo(totalSi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.st, BytesFormatter.convertTo(totalSt /= topDatas.size())));
			
			// Runs on the list while it is still in us, sy, ni, id, wa, hi, si, st order, which
			// fixes the numbering order of the CPU items.
			List<Integer> rcaReportCPUItems = findBreachesInCPUStats(CPUUsages, rcaReport, processErrorCounter, request);
			result.setRcaReportCPUItems(rcaReportCPUItems);
			Collections.sort(CPUUsages);
			result.setCpuStats(CPUUsages);
			// Overall CPU adds the averages of us, sy, ni, hi, si and st and leaves out id and wa.
			// For example, us 30, sy 10 and wa 5 give 40.
			result.setOverallCPU(BytesFormatter.convertTo(totalUs + totalSy + totalNi + totalHi + totalSi + totalSt));
		} catch(Exception e){
			s_logger.error("Failed to buildCPUStats: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Raises an item for sy above 10, ni above 80, wa above 10, hi above 10, si above 10 and st
	 * above 5. It raises one more when sy exceeds us while us is above 5. The values of us and id
	 * are only read and never raise an item. Each item takes the next counter value, and that
	 * value is returned so the result can link to it.
	 */
	private static List<Integer> findBreachesInCPUStats(List<CPUTypeUsage> CPUUsages, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		String url = ReportURL.top.get(request);
		float sysTime = 0f;
		float userTime = 0f;
		List<Integer> problems = new ArrayList<Integer>();
		ProblemCountDescription pcDescription;
		for (CPUTypeUsage cpuTypeUsage : CPUUsages) {
			switch (cpuTypeUsage.getCpuType()) {
			case us:
				userTime = cpuTypeUsage.getUsage();
				break;
			case sy:
				sysTime = cpuTypeUsage.getUsage();
				if(sysTime > 10f){
					pcDescription = RCAReportItemFactoryYC.buildSysTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;
			case ni:
				if(cpuTypeUsage.getUsage() > 80f){
					pcDescription = RCAReportItemFactoryYC.buildNiItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;
			case wa:
				if(cpuTypeUsage.getUsage() > 10f){
					pcDescription = RCAReportItemFactoryYC.buildWaTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;
			case hi:
				if(cpuTypeUsage.getUsage() > 10f){
					pcDescription = RCAReportItemFactoryYC.buildHiItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;
			case si:
				if(cpuTypeUsage.getUsage() > 10f){
					pcDescription = RCAReportItemFactoryYC.buildSITimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;
			case st:
				if(cpuTypeUsage.getUsage() > 5f){
					pcDescription = RCAReportItemFactoryYC.buildSTTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
					problems.add(pcDescription.getCounter());
				}
				break;

			default:
				break;
			}
		}
		
		// Checked after the loop so that both values are known. For example, us 6 and sy 9 raise
		// this item even though sy is below its own threshold of 10.
		if(sysTime > userTime && userTime > 5f){
			pcDescription = RCAReportItemFactoryYC.buildSysAndUserTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		}
		
		return problems;
	}

	/**
	 * Averages used memory, free memory (free plus buff/cache), used swap and free swap over all
	 * snapshots, dividing by the full snapshot count. It checks for breaches, then picks one unit
	 * from the larger of free and used memory. All four values are converted from bytes into that
	 * unit, and its name is stored so the report can label them.
	 */
	protected static void buildMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try{
			double totalUsedMem = 0;
			double totalFreeMem = 0;
			double totalUsedSwap = 0;
			double totalFreeSwap = 0;
			TotalUsedFree memRawStats;
			TotalUsedFree swapRawStats;
			for (TopData topData : topDatas) {
				memRawStats = topData.getMemStats();
				swapRawStats = topData.getSwapStats();
				if(memRawStats != null){
					totalUsedMem += memRawStats.getUsed();
					totalFreeMem += (memRawStats.getFree() + memRawStats.getBuffCache());
				}
				if(swapRawStats != null){
					totalUsedSwap += swapRawStats.getUsed();
					totalFreeSwap += swapRawStats.getFree();
				}
			}

			totalUsedMem /= topDatas.size();
			totalFreeMem /= topDatas.size();
			
			totalUsedSwap /= topDatas.size();
			totalFreeSwap /= topDatas.size();

			List<Integer> rcaReportMemSwapItems = findBreachesInMemSwapStats(totalFreeMem, totalUsedMem, totalUsedSwap, rcaReport, processErrorCounter, request);
			
			// Swap values use the memory unit too, even when their own size would suggest a
			// different one.
			BytesFormatter.Format format = totalFreeMem > totalUsedMem ? BytesFormatter.preferedFormatInputInBytes((float) totalFreeMem) : BytesFormatter.preferedFormatInputInBytes((float) totalUsedMem);
			//build result
			result.setFreeMemory(BytesFormatter.convertToFormatted((float) totalFreeMem, BytesFormatter.Format.b, format));
			result.setUsedMemory(BytesFormatter.convertToFormatted((float) totalUsedMem,BytesFormatter.Format.b, format));
			result.setMemSwapFormat(format.toString());
			result.setFreeSwap(BytesFormatter.convertToFormatted((float) totalFreeSwap, BytesFormatter.Format.b, format));
			result.setUsedSwap(BytesFormatter.convertToFormatted((float) totalUsedSwap, BytesFormatter.Format.b, format));
			result.setRcaReportMemSwapItems(rcaReportMemSwapItems);
		} catch(Exception e){
			s_logger.error("Failed to buildMemSwapStats: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Free memory below 5% of the total raises the danger item. Otherwise, free memory below 10%
	 * raises the warning, so at most one of the two fires. For example, used 7.6 and free 0.4 give
	 * a total of 8: 0.4 is not below 0.4, but it is below 0.8, so only the warning fires. When
	 * there are no memory stats, both sums are 0: the free checks compare 0 < 0 and the percentage
	 * is NaN, so no memory item fires.
	 */
	private static List<Integer> findBreachesInMemSwapStats(double memFree, double memUsed, double usedSwap, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		double memTotal = memFree + memUsed;
		double memUsagePercent = (memUsed/memTotal)*100;
		String url = ReportURL.top.get(request);
		List<Integer> problems = new ArrayList<Integer>();
		ProblemCountDescription pcDescription;
		if(memFree < (memFree + memUsed) * 0.05){
			pcDescription = RCAReportItemFactoryYC.buildMemDangerItem(rcaReport, url, processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		} else if(memFree < (memFree + memUsed) * 0.1){
			pcDescription = RCAReportItemFactoryYC.buildMemWarnItem(rcaReport, url, processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		}
		
		// Compares used swap with the memory total, not the swap total.
		if(usedSwap > memTotal  * 0.1){
			pcDescription = RCAReportItemFactoryYC.buildSwapWarnItem(rcaReport, url, processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		}
		
		// Flags low usage, under 30% of total memory in use, and passes the formatted percentage
		// into the item text.
		if(memUsagePercent < 30){
			pcDescription = RCAReportItemFactoryYC.buildMemUsageWarnItem(rcaReport, url, processErrorCounter.incrementAndGet(), DataFormatter.decimalFormat(memUsagePercent));
			problems.add(pcDescription.getCounter());
		}

		return problems;
	}

	/**
	 * Same backward scan as the timestamp lookup: the latest snapshot with a non-null uptime wins.
	 */
	private static String getLastValidUptTime(List<TopData> topDatas) {
		for(int counter = topDatas.size(); counter > 0;){
			--counter;
			if(topDatas.get(counter).getUpTime() != null){
				return topDatas.get(counter).getUpTime();
			}
		}
		return null;
	}

	/**
	 * Keeps the user count of every snapshot as a series and reports the highest count seen.
	 */
	protected static void buildUserStats(TopAnalysisResult result,List<TopData> topDatas) {
		try{
			List<DataPoint<Integer>> userStats = new ArrayList<DataPoint<Integer>>(topDatas.size());
			int maxUserCount = 0;
			for (TopData topData : topDatas) {
				if(maxUserCount < topData.getUsers()){
					maxUserCount = topData.getUsers();
				}
				userStats.add(new DataPoint<Integer>(topData.getTimestampString(), topData.getUsers()));
			}
			result.setTotalUsers(maxUserCount);
			result.setUserStats(userStats);
		} catch(Exception e){
			s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The first value of each snapshot is added to the 1-minute sum and the second to the 5-minute
	 * sum. The third and any later values are added to the 15-minute sum. Each sum is divided by
	 * the snapshot count. For example, (1.0, 0.5, 0.2) and (3.0, 1.5, 0.6) give 2.0, 1.0 and 0.4.
	 */
	protected static void buildLoadAverages(TopAnalysisResult result,List<TopData> topDatas) {
		try{
			Float oneMin = 0F;
			Float fiveMin = 0F;
			Float fifteenMin = 0F;
			int iteration = 1;
			for (TopData topData : topDatas) {
				for (Float loadAverage : topData.getLoadAverages()) {
					if(iteration == 1){
						oneMin = oneMin + loadAverage;
					} else if(iteration == 2){
						fiveMin = fiveMin + loadAverage;
					} else {
						fifteenMin = fifteenMin + loadAverage;
					}
					++iteration;
				}
				// Resets the position so the next snapshot starts again at the 1-minute slot.
				iteration = 1;
			}
			
			List<Float> loadAverage = new ArrayList<Float>();
			loadAverage.add(BytesFormatter.convertTo(oneMin/topDatas.size()));
			loadAverage.add(BytesFormatter.convertTo(fiveMin/topDatas.size()));
			loadAverage.add(BytesFormatter.convertTo(fifteenMin/topDatas.size()));
			result.setLoadAverage(loadAverage);
		} catch(Exception e){
			s_logger.error("Failed to buildLoadAverages: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns the usage of the first entry of the requested type. It returns null when the list is
	 * null or empty, or when no entry matches.
	 */
	public static Float getCPUUsage(List<CPUTypeUsage> cpuTypesUsage, CPUType cpuType) {
		if(cpuTypesUsage == null || cpuTypesUsage.size() == 0){
			return null;
		}
		
		for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
			if(cpuTypeUsage.getCpuType().equals(cpuType)){
				return cpuTypeUsage.getUsage();
			}
		}
		
		return null;
	}
	
	/**
	 * For each snapshot, every CPU line contributes 100 minus its idle value. The sum is divided
	 * by the number of CPU lines, so a line with no idle entry adds 0 but still counts in the
	 * divisor. For example, idle values of 90 and 70 give (10 + 30) / 2 = 20.
	 */
	protected static void buildOverallCPUStats(TopAnalysisResult result,List<TopData> topDatas) {
		try{
			List<DataPoint<Float>> overallCPUStats = new ArrayList<DataPoint<Float>>(topDatas.size());
			float totalCPU = 0f;
			for (TopData topData : topDatas) {
				if(topData.getCpuTypesUsages() == null){
					//set to zero in case data for this time stamp is not present
					overallCPUStats.add(new DataPoint<Float>(topData.getTimestampString(), 0f));
					continue;
				}
				float activeCPUForAllProcessors	= 0f;
				for (List<CPUTypeUsage> cpuTypesUsage : topData.getCpuTypesUsages()) {
					Float idleCPU = getCPUUsage(cpuTypesUsage, CPUType.id);
					if(idleCPU != null){
						float activeCPU = 100f - idleCPU;
						totalCPU += activeCPU;
						activeCPUForAllProcessors += activeCPU;
					}
				}
				int noOfProcessors = topData.getCpuTypesUsages().size();
				overallCPUStats.add(new DataPoint<Float>(topData.getTimestampString(), (activeCPUForAllProcessors/noOfProcessors)));
			}
			result.setOverallCPUStats(overallCPUStats);
		} catch(Exception e){
			s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Rounds to two decimals: 33.3333 becomes 3333.33, which rounds to 3333 and gives 33.33.
	 */
	public static float round(float percentage) {
		return Math.round(percentage * 100f) / 100f;
	}
	
	/**
	 * Plain mean of the data values; returns 0 for a null or empty list.
	 */
	private static float average(List<DataPoint<Float>> datapoints) {
		if(datapoints == null || datapoints.size() == 0){
			return 0f;
		}
		
		float sum = 0f;
		for (DataPoint<Float> dataPoint : datapoints) {
			sum += dataPoint.getData();
		}
		
		return sum / datapoints.size();
	}
	
	/**
	 * The line type chooses between memory and swap stats and decides which result setters receive
	 * the output. A snapshot without stats adds a 0 point to the percentage series but nothing to
	 * the total and used series, so those two can be shorter.
	 */
	private static void buildOverallMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, TopUnixParser.LineType lineType) {
		try{
			List<DataPoint<Float>> computedStats = new ArrayList<DataPoint<Float>>(topDatas.size());
			List<DataPoint<Double>> totalStats = new ArrayList<DataPoint<Double>>(topDatas.size());
			List<DataPoint<Double>> usedStats = new ArrayList<DataPoint<Double>>(topDatas.size());
			double totalTotalMemory = 0;
			double totalUsedMemory = 0;
			
			for (TopData topData : topDatas) {
				TotalUsedFree rawStats = lineType == TopUnixParser.LineType.MEM_STATS ? topData.getMemStats() : topData.getSwapStats();
				if(rawStats == null){
					computedStats.add(new DataPoint<Float>(topData.getTimestampString(), 0f));
					continue;
				}
				double totalMemory = rawStats.getTotal(); 
				double usedMemory = rawStats.getUsed();
				totalTotalMemory += totalMemory; 
				totalUsedMemory += usedMemory;
				
				// The per-snapshot percentage is used/total; the total and used series below are
				// keyed by the raw timestamp, not the string.
				float percentage = (float) (100 * usedMemory / totalMemory);
				computedStats.add(new DataPoint<Float>(topData.getTimestampString(), round(percentage)));
				totalStats.add(new DataPoint<Double>(topData.getTimestamp(), totalMemory));
				usedStats.add(new DataPoint<Double>(topData.getTimestamp(), usedMemory));
			}
			
			// The overall figure is summed used over summed total, so bigger totals weigh more.
			// For example, 2 of 4 and 6 of 8 give 8/12 = 66.67, not the mean of 50 and 75.
			float percentage = (float) (100 * totalUsedMemory / totalTotalMemory);
			percentage = round(percentage);
			if(lineType == TopUnixParser.LineType.MEM_STATS){
				result.setOverallMemory(percentage);
				result.setOverallMemoryStats(computedStats);
				result.setTotalMemoryStats(totalStats);
				result.setUsedMemoryStats(usedStats);
			} else {
				result.setOverallSwap(percentage);
				result.setOverallSwapStats(computedStats);
				result.setTotalSwapStats(totalStats);
				result.setUsedSwapStats(usedStats);
			}
		} catch(Exception e){
			s_logger.error("Failed to buildOverallMemSwapStats: " + ExceptionUtil.getDetails(e));
		}
	}
	
	protected static void buildOverallMemStats(TopAnalysisResult result,List<TopData> topDatas) {
		buildOverallMemSwapStats(result, topDatas, TopUnixParser.LineType.MEM_STATS);
	}

	protected static void buildOverallSwapStats(TopAnalysisResult result,List<TopData> topDatas) {
		buildOverallMemSwapStats(result, topDatas, TopUnixParser.LineType.SWAP_STATS);
	}
	
	/**
	 * With one snapshot, each task becomes a row that is averaged at once. With several, rows are
	 * collected per pid across snapshots, each snapshot appends one CPU and one memory point, and
	 * all rows are averaged at the end. A process seen in only some snapshots has fewer points.
	 * Timestamps of all snapshots are recorded.
	 */
	protected static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			Map<Long, TaskTableRow> resultRows = null;
			result.setNumberOfDumps(topDatas.size());
			if(topDatas.size() == 1){
				TopData topData = topDatas.get(0);
				if(topData.getTimestamp() != null){
					result.addTopDataTimestamp(topData.getTimestamp());
				}
				List<TopTask> topTasks = topDatas.get(0).getTopTasks();
				resultRows = new HashMap<Long, TaskTableRow>(topTasks.size());
				for (TopTask inputTopTask : topTasks) {
					TaskTableRow outputTaskTableRow = new TaskTableRow();
					map(inputTopTask, outputTaskTableRow,topData, psTable);
					outputTaskTableRow = mapTableRow(outputTaskTableRow);
					resultRows.put(inputTopTask.getPId(), outputTaskTableRow);
				}
			} else {
				Map<Long, TaskTableRow> resultMap = new HashMap<Long, TaskTableRow>();
				for (TopData topData : topDatas) {
					if(topData.getTimestamp() != null){
						result.addTopDataTimestamp(topData.getTimestamp());
					}
					List<TopTask> topTasks = topData.getTopTasks();
					for (TopTask inputTopTask : topTasks) {
						TaskTableRow outputTaskTableRow = resultMap.get(inputTopTask.getPid());
						if(outputTaskTableRow == null){
							outputTaskTableRow = new TaskTableRow();
							resultMap.put(inputTopTask.getPid(), outputTaskTableRow);
						}
						// Called again for a pid that already has a row, so scalar fields such as
						// command, user and duration end up with the values from the last snapshot
						// that listed it.
						map(inputTopTask, outputTaskTableRow, topData, psTable);
					}
				}
				
				resultRows = aggregateTransform(resultMap);
			}
			
			// Runs before the table is stored; it adds item counters directly to the row objects
			// held in resultRows.
			findBreachedRecords(result, rcaReport, resultRows, processErrorCounter, request);
			result.setTable(resultRows);
			
			
		} catch(Exception e){
			s_logger.error("Failed to buildTaskTable: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Keeps rows whose isCPUConsistentlyGreater check passes against the per-request thread
	 * threshold. Returns null for null or empty input, and an empty list when nothing qualifies.
	 */
	protected static List<TaskTableRow> identifyCPUConsumingThreads(List<TaskTableRow> resultRows, HttpServletRequest request){
		if(resultRows == null || resultRows.size() == 0){
			return null;
		}
		
		List<TaskTableRow> breachedRecords = new ArrayList<TaskTableRow>();
		TaskTableRow ttrow;
		Iterator<TaskTableRow> iterator = resultRows.iterator();
		while(iterator.hasNext()){
			ttrow = iterator.next();
			if(ttrow.isCPUConsistentlyGreater(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(request))) {
				breachedRecords.add(ttrow);
			}
		}
		
		return breachedRecords;
	}
	
	public static int MAX_ROWS = 20;
	/**
	 * Command name excluded from CPU breach items on Windows.
	 */
	private static final String IDLE = "idle";
	/**
	 * User name that sets a row's root flag in map.
	 */
	public static final String ROOT = "root";

	/**
	 * True only if every point is at or above the threshold. Non-Windows types, Go included, also
	 * need at least 3 points, while Windows accepts a single one. For example, threshold 80 with
	 * points 85, 90, 79 gives false, and any 2-point series off Windows gives false.
	 */
	protected static boolean isBreachedRecord(List<DataPoint<Float>> stats, float threshold, OSType osType){
		if(stats == null || stats.isEmpty() || (osType != OSType.WINDOWS && stats.size() < 3 )){
			return Boolean.FALSE;
		}
		try
		{
			for(DataPoint<Float> stat : stats){
				if(stat.getData() < threshold){
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		} catch(Exception e){
			s_logger.error("Failed to find breached record in top CPU/Memory stats: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * For each row, a CPU breach (except the Windows idle command) raises a top-CPU item and
	 * records the pid. A memory breach raises a memory item, but only for Linux. Finally, if the
	 * average us+sy meets the CPU threshold, the highest CPU task gets a top-CPU item unless it
	 * already has one. Thresholds come from Threshold for the request's app name.
	 */
	protected static void findBreachedRecords(TopAnalysisResult result, ProblemPrinter rcaReport, Map<Long, TaskTableRow>  resultRows, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try{
			ProblemCountDescription rcaReportItem;
			String url = ReportURL.top.get(request);
			List<Long> cpuBreachedRecords = new ArrayList<Long>();
			
			// Counts rows in map iteration order and is passed to the item builders. After the
			// loop it equals the row count, and that value is reused for the extra item.
			int id = 0;
			String appName = YCUtil.appName(request);
			float thresholdCPU = Threshold.CPU_PERCENTAGE.value(appName, request);
			float thresholdMemory = Threshold.MEMORY_PERCENTAGE.value(appName, request);
			for (Map.Entry<Long, TaskTableRow> ttrow : resultRows.entrySet()) {
				//Check if Process consumed CPU in all iteration more than threshold defined for visualization
				if(isBreachedRecord(ttrow.getValue().getCpuStats(), thresholdCPU, result.getTopDataType()) &&
						!(result.getTopDataType() == OSType.WINDOWS && ttrow.getValue().getCommand().equals(IDLE))){
					rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getValue().getProcessId(), url, ttrow.getValue().getCommand(), id, appName, processErrorCounter.incrementAndGet(), request);
					ttrow.getValue().addRCAReportItem(rcaReportItem.getCounter());
					cpuBreachedRecords.add(ttrow.getValue().getProcessId());
				}
				
				//Check if Process consumed memory in all iteration more than threshold defined for visualization
				if(result.getTopDataType() == OSType.LINUX &&
						isBreachedRecord(ttrow.getValue().getMemoryStats(), thresholdMemory, result.getTopDataType())){
					rcaReportItem = RCAReportItemFactoryYC.buildTopMemoryUsageItem(rcaReport, ttrow.getValue().getProcessId(), url, ttrow.getValue().getCommand(), id, appName, processErrorCounter.incrementAndGet(), request);
					ttrow.getValue().addRCAReportItem(rcaReportItem.getCounter());
				}
				++id;
			}
			
			//Check if Total User + Sys CPU consumption exceeded threshold defined for visualization  
			if(getUsrSysCPU(result) >= thresholdCPU){
				TaskTableRow ttrow = getHighestCPUConsumingTask(resultRows);
				if(!cpuBreachedRecords.contains(ttrow.getProcessId())){
					rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id, appName, processErrorCounter.incrementAndGet(), request);
					ttrow.addRCAReportItem(rcaReportItem.getCounter());
					cpuBreachedRecords.add(ttrow.getProcessId());
				}
			}
		} catch (Exception e){
			s_logger.error("Failed to identify breached records: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Copies the rows and sorts them with CPUSorter, then returns the first row in that order, or
	 * null when the map is empty.
	 */
	protected static TaskTableRow getHighestCPUConsumingTask(Map<Long, TaskTableRow> resultRows) {
		List<TaskTableRow> tableRows = new ArrayList<TaskTableRow>(resultRows.values());
		Collections.sort(tableRows, new CPUSorter());
		return tableRows.isEmpty() ? null : tableRows.get(0);
	}
	
	/**
	 * Adds the us and sy averages stored by buildCPUStats; returns 0 when no CPU stats were set,
	 * as on the Windows and Go paths.
	 */
	protected static float getUsrSysCPU(TopAnalysisResult result){
		List<CPUTypeUsage> cpuTypesUsage = result.getCpuStats();
		if(cpuTypesUsage == null || cpuTypesUsage.size() == 0){
			return 0f;
		}
		
		float usrSysTime = 0f;
		for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
			if(cpuTypeUsage.getCpuType() == CPUType.us || cpuTypeUsage.getCpuType() == CPUType.sy){
				usrSysTime += cpuTypeUsage.getUsage();
			}
		}
		return usrSysTime;
	}

	/**
	 * Copies the task fields onto the row and sets the root flag for the root user; a flag that is
	 * already set is not cleared here. The command is replaced by the ps command for the same pid
	 * when ps has one that StringUtil.isValid accepts. One CPU point and one memory point, stamped
	 * with the snapshot's time, are appended for each call.
	 */
	private static void map(TopTask inputTopTask, TaskTableRow outputTaskTableRow, TopData topData, PSTable psTable) {
		try{
			outputTaskTableRow.setProcessId(inputTopTask.getPid());
			outputTaskTableRow.setProcessStatus(inputTopTask.getTaskType());
			outputTaskTableRow.setUser(inputTopTask.getUser());
			if(ROOT.equals(inputTopTask.getUser())){
				outputTaskTableRow.setRoot(Boolean.TRUE);
			}
			outputTaskTableRow.setCommand(inputTopTask.getCommand());
			
			
			
			if(psTable != null && psTable.getPSDatas() != null){
				PSData psData = psTable.getPSDatas().get(inputTopTask.getPid());
				if(psData != null){
					if(StringUtil.isValid(psData.getCommand())){
						outputTaskTableRow.setCommand(psData.getCommand());
					}
				}
			}
			
			outputTaskTableRow.setDuration(inputTopTask.getTime());
			DataPoint<Float> cpuDataPoint = new DataPoint<Float>(topData.getTimestamp(), topData.getTimestampString(), inputTopTask.getCpu());
			outputTaskTableRow.addCPUStat(cpuDataPoint);
			DataPoint<Float> memDataPoint = new DataPoint<Float>(topData.getTimestamp(), topData.getTimestampString(), inputTopTask.getMem());
			outputTaskTableRow.addMemoryStat(memDataPoint);
		} catch(Exception e){
			s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Builds a new map with the same keys. The rows themselves are updated in place by mapTableRow
	 * and reused, not copied. Returns null on failure.
	 */
	private static Map<Long, TaskTableRow> aggregateTransform(Map<Long, TaskTableRow> resultMap) {
		try{
			Map<Long, TaskTableRow> result = new HashMap<Long, TaskTableRow>(resultMap.size());
			TaskTableRow row;
			Iterator<Long> iterator = resultMap.keySet().iterator();
			while(iterator.hasNext()){
				Long key = iterator.next();
				row = resultMap.get(key);
				result.put(key, mapTableRow(row));
			}
			
			return result;
		} catch(Exception e){
			s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Sets CPU and memory to the mean of the row's points. It parses the duration text to
	 * milliseconds and, when that is non-zero, replaces the text with DataFormatter.prettyTime
	 * output; otherwise it keeps the original text. It returns the row even on failure, so a bad
	 * row stays in the table.
	 */
	private static TaskTableRow mapTableRow(TaskTableRow row){
		try{
			float cpuAvg = average(row.getCpuStats());
			float memAvg = average(row.getMemoryStats());

			row.setCpu(cpuAvg);
			row.setMemory(memAvg);
			double timeInMs = DataFormatter.topFormatTimeInMs(row.getDuration());
			row.setDurationInms(timeInMs);
			row.setDuration(timeInMs != 0 ? DataFormatter.prettyTime(timeInMs): row.getDuration());
			return row;
		} catch(Exception e){
			s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
			return row;
		}
	}
}
