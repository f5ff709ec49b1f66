/*
 * Scans the log lines once as a small state machine. An exception header starts a trace, and the
 * stack lines after it (at ..., ... N more, Suppressed:) join that trace. Any other line ends the
 * trace and is tested for an error level word. Kept lines are gathered in order and exception
 * class names are counted; addToRCAReport then turns the totals into at most one report finding.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the errors and exceptions of an application log: lines logged at ERROR, SEVERE or FATAL
 * level, and stack traces (a line naming an exception class, as in "java.io.IOException: ..." or
 * "Caused by: ...", followed by its "at ..." lines). One finding sums them up in the RCA report,
 * a danger when a stack trace was logged, else a warning.
 */
public class AppLogAnalyzer {

	private static final java.util.regex.Pattern ERROR = java.util.regex.Pattern.compile("\\b(ERROR|SEVERE|FATAL)\\b");
	private static final java.util.regex.Pattern EXCEPTION = java.util.regex.Pattern
			.compile("^(?:Caused by: |Exception in thread \"[^\"]*\" )?((?:[a-zA-Z_$][\\w$]*\\.)+[\\w$]*(?:Exception|Error))(?::.*)?$");
	private static final java.util.regex.Pattern STACK_LINE = java.util.regex.Pattern.compile("^(at |\\.\\.\\. \\d+ more|Suppressed: )");

	public static AppLog analyze(List<String> lines, ProblemPrinter rcaReport, HttpServletRequest request) {
		AppLog appLog = new AppLog();
		// True while the last kept line was an exception header, a stack line or an error line, so
		// that stack lines following it are kept too.
		boolean inTrace = Boolean.FALSE;
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			String text = line.trim();
			// The pattern must match the whole trimmed line, and the class needs a package.
			// "Caused by: java.io.IOException: x" counts java.io.IOException, while "IOException:
			// x" and names not ending in Exception or Error don't match.
			Matcher exception = EXCEPTION.matcher(text);
			if (exception.matches()) {
				appLog.getExceptions().merge(exception.group(1), 1, Integer::sum);
				appLog.getLines().add(line);
				inTrace = Boolean.TRUE;
				continue;
			}
			if (inTrace && STACK_LINE.matcher(text).find()) {
				appLog.getLines().add(line);
				continue;
			}
			// A line that is neither a header nor a continuing stack line ends any trace.
			// Exception headers never reach the error test, so a header containing ERROR is not
			// counted twice.
			inTrace = Boolean.FALSE;
			// This test uses the untrimmed line with word bounds: "[ERROR]" matches, "MYERROR"
			// does not. Setting inTrace keeps "at ..." lines printed straight after an error line.
			if (ERROR.matcher(line).find()) {
				appLog.setErrorCount(appLog.getErrorCount() + 1);
				appLog.getLines().add(line);
				inTrace = Boolean.TRUE;
			}
		}
		addToRCAReport(appLog, rcaReport, request);
		return appLog;
	}

	private static void addToRCAReport(AppLog appLog, ProblemPrinter rcaReport, HttpServletRequest request) {
		int exceptions = 0;
		String frequent = null;
		for (Map.Entry<String, Integer> entry : appLog.getExceptions().entrySet()) {
			exceptions += entry.getValue();
			// The strict comparison means that on a tie the first class met in the map's iteration
			// stays the most frequent.
			if (frequent == null || entry.getValue() > appLog.getExceptions().get(frequent)) {
				frequent = entry.getKey();
			}
		}
		// Nothing was found, so no finding is added.
		if (exceptions == 0 && appLog.getErrorCount() == 0) {
			return;
		}
		String text = "The application log reports " + appLog.getErrorCount() + " error(s) and " + exceptions + " exception(s)"
				+ (frequent != null ? ", most often <b>" + SecurityUtil.forHtmlContent(frequent) + "</b>" : "") + ".";
		String header = text + " <a href=\"" + ReportURL.applog.get(request) + "\">See application log</a>";
		// The finding is DANGER when at least one exception header was seen, and WARNING when only
		// error lines were.
		ProblemCountDescription item = rcaReport.buildProblemCountDescription(exceptions > 0 ? Severity.DANGER : Severity.WARNING, Pattern.APP_LOG,
				text, header, text);
		item.setProcessErrorCounter(item.getCounter());
		rcaReport.addProblemCount(item, ProblemScope.APP);
	}
}
