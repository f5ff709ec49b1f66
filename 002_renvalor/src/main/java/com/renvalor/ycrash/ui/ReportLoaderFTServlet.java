package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Opens an incident's thread-dump report (route yc-load-report-ft): the stored analysis names the
 * incident's raw dump (the "p" parameter of its share URL), which is analysed again into the
 * session, as the thread-dump report pages read it.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.THREAD_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return FastThreadJSONResponse.class;
	}

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
		return loadFTAnalysisResultToSession(oRequest);
	}

	@Override
	protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
		switch (resultType) {
		case SUCCESS:
			return (request.getSession().getAttribute(ThreadUtil.MULTI_DUMP_RESULT) != null ? AppOffering.FT_REPORT_MULTI_PAGE : AppOffering.FT_REPORT_PAGE) + "?";
		case FAULT:
			return "/" + ReportURL.FAULT_FT_REPORT_URL;
		default:
			return "/" + ReportURL.NO_DATA_FT_REPORT_URL;
		}
	}

	/**
	 * Reads the dumps named by the "p" request attribute (URL-encoded, as the stored share URL
	 * carries it) or parameter (base64 of the storage paths) through the incident store (on local
	 * disk only those inside the upload folder) and analyses them into the session
	 * (CrossOverServlet.analyzeToSession).
	 *
	 * @return NO_DATA when no path is given or no thread is found
	 */
	public static ResultType loadFTAnalysisResultToSession(HttpServletRequest request) {
		HttpSession session = request.getSession(Boolean.TRUE);
		ThreadUtil.clearSession(session);
		String p = (String) request.getAttribute("p");
		p = StringUtil.isValid(p) ? URLDecoder.decode(p, StandardCharsets.UTF_8) : request.getParameter("p");
		if (!StringUtil.isValid(p)) {
			return ResultType.NO_DATA;
		}
		String oneLineFilePath = CodecUtil.base64Decode(p);
		StoreMan storeMan = StoreMan.getInstance(request);
		List<String> fileNames = new ArrayList<String>();
		List<List<String>> contents = new ArrayList<List<String>>();
		for (String path : storeMan.isRemoteStorage() ? ShareURLUtil.convertToS3FilePaths(oneLineFilePath) : ShareURLUtil.convertToLocalFilePaths(oneLineFilePath)) {
			fileNames.add(path.substring(path.lastIndexOf(storeMan.separator()) + 1));
			contents.add(storeMan.read(path));
		}
		return CrossOverServlet.analyzeToSession(request, contents, fileNames, oneLineFilePath).isEmpty() ? ResultType.NO_DATA : ResultType.SUCCESS;
	}
}
