package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens an incident's GC report (route yc-load-report-gc): the stored GC analysis is the report,
 * and goes to the session (GC_ANALYSIS) as diamondgc-report.jsp reads it.
 */
public class ReportLoaderGCServlet extends ReportLoaderServlet {
	private static final Logger s_logger = LogManager.getLogger(ReportLoaderGCServlet.class);

	public static final String GC_ANALYSIS = "gcAnalysis";

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.GC;
	}

	@Override
	protected Class getJSONResponseClass() {
		return GCEasyJSONResponse.class;
	}

	/**
	 * The stored analysis carries no report link to load from, so it is read here as it is: FAULT
	 * when it does not parse or records a failed analysis.
	 */
	@Override
	protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {
		List<String> content = null;
		try {
			content = StoreMan.getInstance(oRequest).read(filePath);
			oRequest.setAttribute(GC_ANALYSIS, new Gson().fromJson(content.get(0), getJSONResponseClass()));
			return loadAnalysisResultToSession(oRequest);
		} catch (Exception e) {
			s_logger.error("Failed to load " + dataType() + " AnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
		}
		handleFault(oRequest, content);
		return ResultType.FAULT;
	}

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) {
		GCEasyJSONResponse analysis = (GCEasyJSONResponse) oRequest.getAttribute(GC_ANALYSIS);
		if (!Boolean.TRUE.equals(analysis.getIsSuccess())) {
			throw new IllegalStateException("The stored GC analysis failed");
		}
		oRequest.getSession().setAttribute(GC_ANALYSIS, analysis);
		return ResultType.SUCCESS;
	}

	@Override
	protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
		switch (resultType) {
		case SUCCESS:
			return AppOffering.GC_REPORT_PAGE + "?";
		case FAULT:
			return "/" + ReportURL.FAULT_GC_REPORT_URL;
		default:
			return "/" + ReportURL.NO_DATA_GC_REPORT_URL;
		}
	}
}
