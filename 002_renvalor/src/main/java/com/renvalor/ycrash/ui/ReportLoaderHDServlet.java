/*
 * Fits the heap dump type into the shared report-loading flow. dataType and getJSONResponseClass
 * choose what the base class reads, loadAnalysisResultToSession decides the outcome, and
 * getPrefixURL maps that outcome to a page. Both methods test isWorldClassReportRequest on the
 * same request, so the paths stay paired: a SUCCESS from the file check leads to the wc page, and
 * a SUCCESS from the session attribute leads to heap-report2_0.jsp.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Opens an incident's heap report (route yc-load-report-hd). With isWCReport=true it opens
 * heap-report-wc.jsp, which asks the incident's sections itself; otherwise the stored analysis
 * names the older report ("p" of its /my-heap-report link), which MyHDReportServlet loads into the
 * session for heap-report2_0.jsp.
 */
public class ReportLoaderHDServlet extends ReportLoaderServlet {

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.HEAP_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return HeapHeroJSONResponse.class;
	}

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
		if (AppOffering.isWorldClassReportRequest(oRequest)) {
			// Only the heap file's existence is checked here, and nothing is put in the session on
			// this path.
			return ReportBuilder.doesHDFileExist(oRequest, Boolean.FALSE) ? ResultType.SUCCESS : ResultType.NO_DATA;
		}
		String p = (String) oRequest.getAttribute("p");
		if (!StringUtil.isValid(p)) {
			return ResultType.NO_DATA;
		}
		// The attribute is replaced by its URL-decoded form before MyHDReportServlet reads it.
		oRequest.setAttribute("p", URLDecoder.decode(p, StandardCharsets.UTF_8));
		// The mock response absorbs whatever the servlet writes, since only the session it fills
		// is used.
		new MyHDReportServlet().doProcess(oRequest, new MockHttpServletResponse());
		// Success is judged only by hdJsonResponse in the session, so a run that leaves it unset
		// gives FAULT, not NO_DATA.
		return oRequest.getSession().getAttribute("hdJsonResponse") != null ? ResultType.SUCCESS : ResultType.FAULT;
	}

	@Override
	protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
		switch (resultType) {
		case SUCCESS:
			return AppOffering.isWorldClassReportRequest(request) ? AppOffering.HEAP_REPORT_PAGE + "?isWCReport=true" : "/heap-report2_0.jsp?";
		case FAULT:
			return "/" + ReportURL.FAULT_HD_REPORT_URL;
		default:
			return "/" + ReportURL.NO_DATA_HD_REPORT_URL;
		}
	}
}
