/*
 * Catalogs the kinds of diagnostic artifact, each with a short code, a stored file name and the
 * file name an agent uploads it under, and maps a code or agent file name back to its constant.
 * processDeviceArtifacts passes lines of four kinds (top, df, ping, dmesg) to DeviceReportAnalyzer
 * and returns null for every other kind. isDeviceLogs checks a file name against the stored names
 * of eight kinds.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCrashDataType {

	GC("gc", "gc-api-response.json", "gc.log"), THREAD_DUMP("td", "td-api-response.json", "threaddump.out"), HEAP_DUMP("hd", "hd-api-response.json", "heap_dump.zip"), HDSUB("hdsub", "hdsub.txt", "hdsub.out"),
	VMSTAT("vmstat", "vmstat.txt", "vmstat.out"), TOP("top", "top.txt", "top.out"), TOP_H("toph", "top-h.txt", "topdashH.out"), DF("df", "df.txt", "disk.out"),
	CPU("cpu", "cpu.txt", "cpu.out"), PS("ps", "ps.txt", "ps.out"), META_DATA("meta", "metadata.txt", "meta-info.txt"),
	NETSTAT("ns", "netstat.txt", "netstat.out"), PING("ping", "ping.txt", "ping.out"), DMESG("dmesg", "dmesg.txt", "dmesg.out"),
	KERNEL("kernel", "kernel.txt", "kernel.out"), APP_LOG("applog", "applog.txt", "applog.out"), AGENT_LOG("agentlog", "agentlog.txt", "agentlog.out"),
	ACCESS_LOG("accessLog", "accesslog.txt", "accesslog.out"), NOTES("note", "notes.txt", "notes.txt"),
	RCA("", "device-rca.txt", "");
	
	
	
	/**
	 * fromText matches against text, fromAgentFileName against agentFileName, and isDeviceLogs
	 * against fileName.
	 */
	private String text, fileName, agentFileName;
	
	YCrashDataType(String text, String fileName, String agentFileName) {
		this.text = text;
		this.fileName = fileName;
		this.agentFileName = agentFileName;
	}
	
	public String getText() {
		return text;
	}


	public String fileName() {
		return fileName;
	}

	public String agentFileName() {
		return agentFileName;
	}

	/**
	 * Scans the constants in declaration order with exact, case-sensitive equality, so "td"
	 * returns THREAD_DUMP but "TD" returns null. Input that StringUtil.isValid rejects returns
	 * null without any scan.
	 */
	public static YCrashDataType fromText(String text) {
		
		if(StringUtil.isValid(text)) {
			for(YCrashDataType dataType : YCrashDataType.values()) {
				if(text.equals(dataType.text)) {
					return dataType;
				}
			}
		}
		
		return null;
	}

	/**
	 * Works the same way as fromText over agent file names: "topdashH.out" yields TOP_H, "top.out"
	 * yields TOP, and a name with no match yields null.
	 */
	public static YCrashDataType fromAgentFileName(String fileName) {
		if(StringUtil.isValid(fileName)) {
			for(YCrashDataType dataType : YCrashDataType.values()) {
				if(fileName.equals(dataType.agentFileName)) {
					return dataType;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Any constant without an analyzer case returns null, so callers must handle a null result.
	 */
	public YCrashResult processDeviceArtifacts(List<String> rawDumpLines, HttpServletRequest request) {
		
		switch (this) {

			case GC: return null;
			
			case THREAD_DUMP: return null;
			
			case TOP: return DeviceReportAnalyzer.analyzeTop(rawDumpLines, request);
			
			case DF: return DeviceReportAnalyzer.analyzeDF(rawDumpLines, request);
			
			case NETSTAT: return null;
			
			case PING: return DeviceReportAnalyzer.analyzePing(rawDumpLines, request);
			
			case VMSTAT: return null;
			
			case DMESG: return DeviceReportAnalyzer.analyzeDmesg(rawDumpLines, request);
			
			case KERNEL: return null;
			
			case ACCESS_LOG: return null;
			
			case APP_LOG: return null;
			
			case AGENT_LOG: return null;
			
			case PS: return null;
			
			default : return null;
			
		
		}
	}
	
	/**
	 * Matches substrings rather than whole names, so "run1/df.txt" returns true. "cpu.txt" returns
	 * false because CPU is not one of the checked kinds. A null file throws NullPointerException.
	 */
	public static boolean isDeviceLogs( String file ) {
	
		if(file.contains(TOP.fileName())){
		return Boolean.TRUE;
		}
		
		if(file.contains(DF.fileName())) {
			return Boolean.TRUE;
			}
		
		if(file.contains(APP_LOG.fileName())) {
			return Boolean.TRUE;
		}
		
		if(file.contains(NETSTAT.fileName())) {
			return Boolean.TRUE;
		}
		
		if(file.contains(PING.fileName())) {
			return Boolean.TRUE;
		}
		
		if(file.contains(VMSTAT.fileName())) {
			return Boolean.TRUE;
		}
		
		if(file.contains(DMESG.fileName())) {
			return Boolean.TRUE;
		}
		
		if(file.contains(KERNEL.fileName())) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
}
