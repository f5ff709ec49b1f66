/*
 * Every public builder ends in an add overload or, for new heap problems, in the same steps
 * written out. Each one builds the item through the ProblemPrinter, sets its processErrorCounter,
 * files it under a scope and returns that same item, so callers can read its counter. CPU, memory
 * and process findings carry the caller's counter, which serves both as the anchor of the
 * top-report link and as the item's counter. The other findings pass 0 and keep the printer's
 * counter. Thread and old-style heap findings map SEVERE to DANGER and any other level to WARNING.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the findings of an incident's RCA report and adds them to its ProblemPrinter: device
 * findings (top, df, ping, dmesg) in device scope, application findings (GC, threads, heap) in app
 * scope. Each finding has a header (the summary line, stored in device-rca.txt, with a link to the
 * report page), an inline description (shown on the report page, with the element id
 * getProcessErrorCounter) and a detailed description (the alert list).
 *
 * The header of a process finding names the process as "Process Id:&lt;pid&gt;" directly followed
 * by markup, which M3FinServlet reads back (PROCESS_ID_LEN).
 */
public class RCAReportItemFactoryYC {

	/**
	 * The prefix appears twice in each process finding: joined directly to the pid in the header,
	 * and followed by a space in the detailed text.
	 */
	public static final String PROCESS_ID = "Process Id:";
	/**
	 * Lets a reader jump from the prefix's index straight to the pid: in "Process Id:1234</b>" the
	 * prefix is 11 characters long, so index + 11 starts at "1234".
	 */
	public static final int PROCESS_ID_LEN = PROCESS_ID.length();

	public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport, String appName, String url, float used, String fileSystem, HttpServletRequest request) {
		// The limit depends on the app and the request, and it is only printed here. Nothing
		// compares used against it, so the caller decides whether the finding applies.
		float threshold = Threshold.DISK_PERCENTAGE.value(appName, request);
		String fs = SecurityUtil.forHtmlContent(fileSystem);
		// The numbers print as floats, so used 91.5 and a limit of 90 read as "91.5% full, above
		// the 90.0% limit".
		String text = "File system <b>" + fs + "</b> is <b>" + used + "%</b> full, above the " + threshold + "% limit. When the disk fills up, the application fails to write logs and data.";
		// Counter 0 lets the item keep the printer's counter, and the disk link has no anchor.
		return add(rcaReport, Severity.DANGER, Pattern.DISK_USAGE, ProblemScope.DEVICE, text, link("Disk space is running out: file system <b>" + fs + "</b> is <b>" + used + "%</b> full.", url, "disk report"), 0);
	}

	/**
	 * The CPU builders differ only in severity and text. The percentages in the texts are wording
	 * only, and no check against them is made here.
	 */
	public static ProblemCountDescription buildSysTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.WARNING, "High system CPU time (sy above 10%): the kernel is busy with system calls, context switches or interrupts.");
	}

	public static ProblemCountDescription buildNiItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.WARNING, "High nice CPU time (ni above 80%): low-priority processes take most of the CPU.");
	}

	public static ProblemCountDescription buildWaTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.DANGER, "High I/O wait CPU time (wa above 10%): the CPU is idle waiting for disk or network I/O.");
	}

	public static ProblemCountDescription buildHiItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.WARNING, "High hardware interrupt CPU time (hi above 10%): devices interrupt the CPU very often.");
	}

	public static ProblemCountDescription buildSITimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.WARNING, "High software interrupt CPU time (si above 10%): the kernel spends much time on deferred work such as network packets.");
	}

	public static ProblemCountDescription buildSTTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.DANGER, "High stolen CPU time (st above 5%): the hypervisor gives this virtual machine's CPU time to other machines.");
	}

	public static ProblemCountDescription buildSysAndUserTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return cpuItem(rcaReport, url, processErrorCounter, Severity.WARNING, "System CPU time is higher than user CPU time: the device spends more CPU in the kernel than in the applications.");
	}

	/**
	 * The memory builders differ only in severity and text, and all of them link to the top report
	 * at the caller's counter.
	 */
	public static ProblemCountDescription buildMemDangerItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return memoryItem(rcaReport, url, processErrorCounter, Severity.DANGER, "Memory is almost exhausted: less than 5% of the device's memory is free.");
	}

	public static ProblemCountDescription buildMemWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return memoryItem(rcaReport, url, processErrorCounter, Severity.WARNING, "Memory is running low: less than 10% of the device's memory is free.");
	}

	public static ProblemCountDescription buildSwapWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
		return memoryItem(rcaReport, url, processErrorCounter, Severity.WARNING, "Swap in use: more than 10% of the memory size is swapped out, which slows the applications down.");
	}

	public static ProblemCountDescription buildMemUsageWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter, double memUsagePercent) {
		// The double prints as is, so 23.5 reads "only 23.5% of the device's memory is in use".
		return memoryItem(rcaReport, url, processErrorCounter, Severity.WARNING, "Memory is under-used: only " + memUsagePercent + "% of the device's memory is in use; a smaller device may do.");
	}

	public static ProblemCountDescription buildTopCPUUsageItem(ProblemPrinter rcaReport, Long processId, String url, String command, int id, String appName, int processErrorCounter, HttpServletRequest request) {
		// As with disk, the limit only goes into the text, and the severity of every process
		// finding is DANGER.
		float threshold = Threshold.CPU_PERCENTAGE.value(appName, request);
		String text = "High CPU consumption: above the " + threshold + "% limit";
		return processItem(rcaReport, processId, url, command, processErrorCounter, Pattern.CPU_USAGE, text);
	}

	public static ProblemCountDescription buildTopMemoryUsageItem(ProblemPrinter rcaReport, Long processId, String url, String command, int id, String appName, int processErrorCounter, HttpServletRequest request) {
		float threshold = Threshold.MEMORY_PERCENTAGE.value(appName, request);
		String text = "High Memory consumption: above the " + threshold + "% limit";
		return processItem(rcaReport, processId, url, command, processErrorCounter, Pattern.MEMORY_USAGE, text);
	}

	public static ProblemCountDescription buildGCItem(ProblemPrinter rcaReport, String problem, String url) {
		// The problem text serves as both the inline description and the header, followed by the
		// GC report link.
		return add(rcaReport, Severity.DANGER, Pattern.GC, ProblemScope.APP, problem, link(problem, url, "GC report"), 0);
	}

	public static ProblemCountDescription buildWarningGCItem(ProblemPrinter rcaReport, String recommendation, String url) {
		return add(rcaReport, Severity.WARNING, Pattern.GC, ProblemScope.APP, recommendation, link(recommendation, url, "GC report"), 0);
	}

	/**
	 * @param ycParameters the incident's report parameters (ou, de, app, ts), as
	 *        ReportURL.getReportParameters gives them
	 */
	public static ProblemCountDescription buildThreadItem(ProblemPrinter rcaReport, ProblemLevel level, String ycParameters, String description) {
		// The thread report URL is built here from the prefix and the parameters, not passed in as
		// the other builders take it.
		String url = ReportURL.threadDump.getUrlPrefix() + ycParameters;
		// The severity helper maps SEVERE to DANGER and any other level, null included, to
		// WARNING.
		return add(rcaReport, severity(level), Pattern.THREAD, ProblemScope.APP, description, link(description, url, "thread report"), 0);
	}

	public static ProblemCountDescription buildHDItem(ProblemPrinter rcaReport, Problem problem, String url) {
		return add(rcaReport, severity(problem.getLevel()), Pattern.HEAP, ProblemScope.APP, problem.getDescription(), link(problem.getDescription(), url, "heap report"), 0);
	}

	public static ProblemCountDescription buildNewHDItem(ProblemPrinter rcaReport, com.elnoza.model.heapproblem.Problem problem, String url) {
		// New heap problems carry their own severity and use a separate ProblemPrinter builder, so
		// they bypass add. The description serves as inline, header and detailed text.
		ProblemCountDescription item = rcaReport.buildNewHeapProblemCountDescription(problem.getSeverity(), Pattern.HEAP, problem.getDescription(),
				link(problem.getDescription(), url, "heap report"), problem.getDescription());
		// The item always keeps the printer's counter, as add does for 0.
		item.setProcessErrorCounter(item.getCounter());
		rcaReport.addProblemCount(item, ProblemScope.APP);
		return item;
	}

	public static ProblemCountDescription buildDmesgItem(ProblemPrinter rcaReport, String url) {
		String text = "The kernel reported problems in the 30 minutes before the incident was captured (dmesg).";
		return add(rcaReport, Severity.DANGER, Pattern.KERNEL, ProblemScope.DEVICE, text, link(text, url, "kernel report"), 0);
	}

	/**
	 * @param problem the failure, as in a ping error line
	 * @param learnMoreLink markup appended to the finding (may be "")
	 */
	public static ProblemCountDescription buildPingItem(ProblemPrinter rcaReport, String url, String problem, String learnMoreLink) {
		// The problem is escaped, but learnMoreLink goes in as markup and appears only in the
		// inline text; the header leaves it out.
		String text = "Network problem: " + SecurityUtil.forHtmlContent(problem) + " " + learnMoreLink;
		return add(rcaReport, Severity.DANGER, Pattern.NETWORK, ProblemScope.DEVICE, text, link("Network problem: " + SecurityUtil.forHtmlContent(problem), url, "network report"), 0);
	}

	private static ProblemCountDescription cpuItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity, String text) {
		// The link anchor is the caller's counter: url "u" and counter 3 give "u#3". A caller
		// passing 0 gets "#0" in the link while the item takes the printer's counter.
		return add(rcaReport, severity, Pattern.CPU_USAGE, ProblemScope.DEVICE, text, link(text, url + "#" + processErrorCounter, "top report"), processErrorCounter);
	}

	private static ProblemCountDescription memoryItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity, String text) {
		return add(rcaReport, severity, Pattern.MEMORY_USAGE, ProblemScope.DEVICE, text, link(text, url + "#" + processErrorCounter, "top report"), processErrorCounter);
	}

	/**
	 * Header: "&lt;text&gt; by &lt;command&gt;, &lt;b&gt;Process Id:1234&lt;/b&gt;. ..."
	 */
	private static ProblemCountDescription processItem(ProblemPrinter rcaReport, Long processId, String url, String command, int processErrorCounter, Pattern pattern, String text) {
		// The command is escaped once, and the same escaped form is used in both the header and
		// the detailed text.
		String cmd = SecurityUtil.forHtmlContent(command);
		// For the text "High CPU consumption: above the 90.0% limit", command java, pid 1234 and
		// counter 2, the header reads "... by <b>java</b>, <b>Process Id:1234</b>. <a
		// href="u#2">See top report</a>". A null pid prints as "null".
		String header = text + " by <b>" + cmd + "</b>, <b>" + PROCESS_ID + processId + "</b>. <a href=\"" + url + "#" + processErrorCounter + "\">See top report</a>";
		// The three texts differ: the description is the text plus ".", the header is the markup
		// above, and the detailed text reads "... by java (Process Id: 1234)." with a space after
		// the colon.
		return add(rcaReport, Severity.DANGER, pattern, ProblemScope.DEVICE, text + ".", header, processErrorCounter, text + " by " + cmd + " (" + PROCESS_ID + " " + processId + ").");
	}

	private static ProblemCountDescription add(ProblemPrinter rcaReport, Severity severity, Pattern pattern, ProblemScope scope, String description, String header, int processErrorCounter) {
		// The detailed text equals the description for every finding except process ones.
		return add(rcaReport, severity, pattern, scope, description, header, processErrorCounter, description);
	}

	/**
	 * processErrorCounter 0 takes the item's own counter.
	 */
	private static ProblemCountDescription add(ProblemPrinter rcaReport, Severity severity, Pattern pattern, ProblemScope scope, String description, String header, int processErrorCounter, String detailed) {
		// The printer creates the item and its counter first, so the counter can only be read and
		// overridden afterwards.
		ProblemCountDescription item = rcaReport.buildProblemCountDescription(severity, pattern, description, header, detailed);
		// Any non-zero counter, negative included, replaces the printer's, so no item can carry 0
		// as its counter.
		item.setProcessErrorCounter(processErrorCounter != 0 ? processErrorCounter : item.getCounter());
		// The item is filed under its scope only after its counter is final.
		rcaReport.addProblemCount(item, scope);
		return item;
	}

	private static String link(String text, String url, String page) {
		// The text is followed by a space and the link: link("Disk", "u", "disk report") gives
		// "Disk <a href="u">See disk report</a>".
		return text + " <a href=\"" + url + "\">See " + page + "</a>";
	}

	private static Severity severity(ProblemLevel level) {
		return level == ProblemLevel.SEVERE ? Severity.DANGER : Severity.WARNING;
	}
}
