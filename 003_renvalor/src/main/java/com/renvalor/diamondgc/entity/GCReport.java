/*
 * Holds the summary figures of one GC analysis (throughput, average pause time and maximum pause
 * time) together with the list of problems found, on top of whatever it inherits from Report. The
 * figures are boxed Float, so each one reads as null until it is set.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.common.entity.Report;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReport extends Report  {
	
	private static final Logger s_logger = LogManager.getLogger(GCReport.class);
	private Float throughput;
	private Float avgPauseTime;
	private Float maxPauseTime;
	/**
	 * Stored by reference from the constructor or setter, so later changes to the caller's list
	 * show up here.
	 */
	private List<GCProblemType> problems;
	
	public GCReport() {
	}

	public GCReport(Float throughput, Float avgPauseTime, Float maxPauseTime, List<GCProblemType> problems) {
		this.throughput = throughput;
		this.avgPauseTime = avgPauseTime;
		this.maxPauseTime = maxPauseTime;
		this.problems = problems;
	}

	public Float getThroughput() {
		return throughput;
	}

	public void setThroughput(Float throughput) {
		this.throughput = throughput;
	}

	public Float getAvgPauseTime() {
		return avgPauseTime;
	}

	public void setAvgPauseTime(Float avgPauseTime) {
		this.avgPauseTime = avgPauseTime;
	}

	public Float getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(Float maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public List<GCProblemType> getProblems() {
		return problems;
	}

	public void setProblems(List<GCProblemType> problems) {
		this.problems = problems;
	}

	public static Logger getsLogger() {
		return s_logger;
	}

}
