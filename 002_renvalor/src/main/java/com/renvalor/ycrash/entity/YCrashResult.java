/*
 * Carries everything analysed for one incident, one field per kind of artifact (top, df, vmstat,
 * netstat, ping, kernel, dmesg, access log, GC, threads, heap, app log, metadata, notes, heap
 * substitute), plus the report that collects the findings. No field has an initializer, so each
 * stays null until its setter runs, and readers must treat null as that artifact not being set.
 * The setters store and the getters hand back the same object references, so a list or report
 * obtained here is shared with whoever set it.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.List;

/**
 * What the analysis of one incident's stored artifacts gave, with the RCA report its findings
 * went to.
 */
public class YCrashResult {
	/**
	 * Nothing here fills this report; the setter just stores the caller's instance next to the
	 * results.
	 */
	private ProblemPrinter rcaReport;
	private String storagePath;
	private TopAnalysisResult topResult;
	/**
	 * One entry per file system; each DFData can carry the numbers of the report items it raised.
	 */
	private List<DFData> dfDatas;
	private VMStatAnalysisResult vmStatResult;
	private NetstatAnalysisResult netstatResult;
	private PingData ping;
	private KernelData kernel;
	private String dmesg;
	private AccessLogAnalysisResult accessLogAnalysisResult;
	private GCEasyJSONResponse gcResult;
	private YCrashThreadResult threadResult;
	/**
	 * Holds either the heap API answer or the performance sections, depending on which constructor
	 * built it.
	 */
	private YCrashHeapResult heapResult;
	private List<String> appLog;
	private MetaData metaData;
	private Notes notes;
	/**
	 * Filled from the heap substitute file, the source of the class histogram, system properties,
	 * heap usage and flags when no heap dump exists.
	 */
	private HDSub hdSub;

	public ProblemPrinter getRcaReport() {
		return rcaReport;
	}

	public void setRcaReport(ProblemPrinter rcaReport) {
		this.rcaReport = rcaReport;
	}

	/**
	 * @return the incident folder, ending in the separator.
	 */
	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public TopAnalysisResult getTopResult() {
		return topResult;
	}

	public void setTopResult(TopAnalysisResult topResult) {
		this.topResult = topResult;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this result.
	 */
	public List<DFData> getDfDatas() {
		return dfDatas;
	}

	public void setDfDatas(List<DFData> dfDatas) {
		this.dfDatas = dfDatas;
	}

	public VMStatAnalysisResult getVmStatResult() {
		return vmStatResult;
	}

	public void setVmStatResult(VMStatAnalysisResult vmStatResult) {
		this.vmStatResult = vmStatResult;
	}

	public NetstatAnalysisResult getNetstatResult() {
		return netstatResult;
	}

	public void setNetstatResult(NetstatAnalysisResult netstatResult) {
		this.netstatResult = netstatResult;
	}

	/**
	 * Null when setPing was never called; a PingData itself starts with empty times and error
	 * lists.
	 */
	public PingData getPing() {
		return ping;
	}

	public void setPing(PingData ping) {
		this.ping = ping;
	}

	public KernelData getKernel() {
		return kernel;
	}

	public void setKernel(KernelData kernel) {
		this.kernel = kernel;
	}

	/**
	 * @return the dmesg lines as HTML table rows (or the not-captured message).
	 */
	public String getDmesg() {
		return dmesg;
	}

	public void setDmesg(String dmesg) {
		this.dmesg = dmesg;
	}

	public AccessLogAnalysisResult getAccessLogAnalysisResult() {
		return accessLogAnalysisResult;
	}

	public void setAccessLogAnalysisResult(AccessLogAnalysisResult accessLogAnalysisResult) {
		this.accessLogAnalysisResult = accessLogAnalysisResult;
	}

	public GCEasyJSONResponse getGcResult() {
		return gcResult;
	}

	public void setGcResult(GCEasyJSONResponse gcResult) {
		this.gcResult = gcResult;
	}

	public YCrashThreadResult getThreadResult() {
		return threadResult;
	}

	public void setThreadResult(YCrashThreadResult threadResult) {
		this.threadResult = threadResult;
	}

	public YCrashHeapResult getHeapResult() {
		return heapResult;
	}

	public void setHeapResult(YCrashHeapResult heapResult) {
		this.heapResult = heapResult;
	}

	/**
	 * @return the app log's error and exception lines.
	 */
	public List<String> getAppLog() {
		return appLog;
	}

	public void setAppLog(List<String> appLog) {
		this.appLog = appLog;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public HDSub getHdSub() {
		return hdSub;
	}

	public void setHdSub(HDSub hdSub) {
		this.hdSub = hdSub;
	}
}
