package com.renvalor.framework.servlet;

import com.renvalor.fastthread.analyzer.MultiDumpAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.UserErrorUtil;

import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the web servlets that turn uploaded files into a report kept in the session.
 */
public class CrossOverServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(CrossOverServlet.class);

	/**
	 * Parses and analyses the dumps in the files' contents, keeps the results (with each dump's
	 * report and findings) and the share URL in the session (keys in ThreadUtil) and forwards to
	 * the one-dump report, or the comparison when the files hold several dumps. No thread in any
	 * file throws IllegalArgumentException with the message for the user.
	 */
	protected void doProcessFastThread(HttpServletRequest request, HttpServletResponse response, List<String> filePaths,
			List<String> fileNames, List<List<String>> threadDumpsContent, boolean isNewReport) throws Exception {
		List<AnalysisResult> results = ThreadUtil.analyzeDumps(threadDumpsContent, fileNames);
		if (results.isEmpty()) {
			throw new IllegalArgumentException(UserErrorUtil.THREAD_PARSING_FAILED);
		}
		String oneLineFilePath = ShareURLUtil.toOneLineFilePath(filePaths);
		boolean isVerbose = AppOffering.displayFTPremiumFeature(request);
		for (AnalysisResult result : results) {
			PatternsHTMLBuilder patterns = new PatternsHTMLBuilder(result, new ProblemPrinter(isVerbose)).build();
			result.setHtmlContent(patterns);
			result.setReport(FastThreadHTMLReporter.toReport(result, patterns));
			result.setOneLineFilePath(oneLineFilePath);
		}
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute(ThreadUtil.ANALYSIS_RESULTS, results);
		session.setAttribute(ThreadUtil.SHARE_URL, ShareURLUtil.generateFastThreadShareURL(request, oneLineFilePath));
		String page = AppOffering.FT_REPORT_PAGE;
		if (results.size() > 1) {
			MultiDumpAnalysisResult multiResult = new MultiDumpAnalyzer().analyze(results);
			multiResult.setReport(FastThreadHTMLReporter.toMultiReport(multiResult, new ProblemPrinter(isVerbose)));
			session.setAttribute(ThreadUtil.MULTI_DUMP_RESULT, multiResult);
			page = AppOffering.FT_REPORT_MULTI_PAGE;
		}
		s_logger.info("Analysed " + results.size() + " thread dumps of " + fileNames + ", new report: " + isNewReport);
		request.getRequestDispatcher(page).forward(request, response);
	}
}
