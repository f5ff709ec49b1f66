package com.renvalor.framework.servlet;

import com.renvalor.fastthread.analyzer.MultiDumpAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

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
		List<AnalysisResult> results = analyzeToSession(request, threadDumpsContent, fileNames, ShareURLUtil.toOneLineFilePath(filePaths));
		if (results.isEmpty()) {
			throw new IllegalArgumentException(UserErrorUtil.THREAD_PARSING_FAILED);
		}
		HttpSession session = request.getSession(Boolean.TRUE);
		String shareURL = (String) session.getAttribute(ThreadUtil.SHARE_URL);
		MultiDumpAnalysisResult multiResult = (MultiDumpAnalysisResult) session.getAttribute(ThreadUtil.MULTI_DUMP_RESULT);
		String page = multiResult != null ? AppOffering.FT_REPORT_MULTI_PAGE : AppOffering.FT_REPORT_PAGE;
		// Enterprise and cloud instances also record a new report as an incident.
		new YCReceiverServlet().handleEEFTUpload(multiResult, results, shareURL, null, request, isNewReport, request.getParameter("tags"));
		s_logger.info("Analysed " + results.size() + " thread dumps of " + fileNames + ", new report: " + isNewReport);
		request.getRequestDispatcher(page).forward(request, response);
	}

	/**
	 * Analyses the dumps and, when a thread is found, keeps the results (with each dump's report
	 * and findings), their share URL and, for several dumps, their comparison in the session in
	 * place of the earlier ones (keys in ThreadUtil).
	 *
	 * @return the results; empty when no thread is found
	 */
	public static List<AnalysisResult> analyzeToSession(HttpServletRequest request, List<List<String>> contents, List<String> fileNames,
			String oneLineFilePath) {
		List<AnalysisResult> results = ThreadUtil.analyzeDumps(contents, fileNames);
		if (results.isEmpty()) {
			return results;
		}
		boolean isVerbose = AppOffering.displayFTPremiumFeature(request);
		for (AnalysisResult result : results) {
			PatternsHTMLBuilder patterns = new PatternsHTMLBuilder(result, new ProblemPrinter(isVerbose)).build();
			result.setHtmlContent(patterns);
			result.setReport(FastThreadHTMLReporter.toReport(result, patterns));
			result.setOneLineFilePath(oneLineFilePath);
		}
		HttpSession session = request.getSession(Boolean.TRUE);
		ThreadUtil.clearSession(session);
		session.setAttribute(ThreadUtil.ANALYSIS_RESULTS, results);
		session.setAttribute(ThreadUtil.SHARE_URL, ShareURLUtil.generateFastThreadShareURL(request, oneLineFilePath));
		if (results.size() > 1) {
			MultiDumpAnalysisResult multiResult = new MultiDumpAnalyzer().analyze(results);
			multiResult.setReport(FastThreadHTMLReporter.toMultiReport(multiResult, new ProblemPrinter(isVerbose)));
			session.setAttribute(ThreadUtil.MULTI_DUMP_RESULT, multiResult);
		}
		return results;
	}

	/**
	 * Analyses the heap dump of metaData (PowerBroker: installed MAT and/or SuperPower), keeps the
	 * results (also written beside the dump) in the session as hdJsonResponse and hdMetaData, and
	 * answers the report page's name, as MyHDReportServlet does. When no engine analysed the dump it
	 * forwards to the error page with the message in the session.
	 */
	protected void doProcessHeapDump2_0(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData)
			throws Exception {
		boolean isVerbose = AppOffering.displayFTPremiumFeature(request);
		WebResponse webResponse = new WebResponse();
		try {
			PowerBroker.webInvoke(metaData.getLocalFilePath(), metaData, new ProblemPrinter(isVerbose),
					new ProblemPrinter(isVerbose), request, webResponse, null);
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		if (!PowerBroker.isTotalCountPresent(webResponse)) {
			UserErrorUtil.routeToErrorPage(UserErrorUtil.HEAP_PARSING_FAILED, request.getServletContext(), request, response,
					App.HEAP_HERO);
			return;
		}
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute("hdJsonResponse", webResponse);
		session.setAttribute("hdMetaData", metaData);
		s_logger.info("Analysed heap dump " + metaData.getLocalFilePath());
		response.getWriter().write(HEAP_REPORT_PAGE);
	}

	public static final String HEAP_REPORT_PAGE = "./heap-report2_0.jsp";
}
