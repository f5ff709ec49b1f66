package com.renvalor.fastthread.api;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.analyzer.MultiDumpAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.App;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The thread-dump API: the posted text holds one or more thread dumps, optionally followed by top
 * -H output; the answer lists each dump's thread states, problems and, with top -H, its busiest
 * threads.
 */
public class FastThreadAPIServlet extends BaseAPIServlet {

	public static final String XML_ROOT_ELEMENT = ThreadDumpAPIResponseBuilder.XML_ROOT_ELEMENT;
	public static final String NO_THREADS = "Thread dump format not recognized: no thread was found in the request";

	@Override
	public String getDefaultBucketName(Org org) {
		return S3FormBuilder.getBucketName(App.FAST_THREAD, org);
	}

	@Override
	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}

	/**
	 * Public, as YCReceiverServlet calls it directly with the dump an agent sent (and the
	 * incident's top -H lines appended). Returns the response text: FastThreadJSONResponse as JSON,
	 * or XML; an error response when no thread is found.
	 */
	@Override
	public Object analyze(String filePath, String fileName, List<String> reportContent, HttpServletRequest request,
			AuthData authData, String originator, AcceptType acceptType, String rootElement, boolean isNormalizedUnits)
			throws Exception {
		List<AnalysisResult> results = ThreadUtil.analyzeDumps(List.of(reportContent), List.of(StringUtil.isValid(fileName) ? fileName : ""));
		if (results.isEmpty()) {
			return BaseAPIResponseBuilder.buildErrorResponse(NO_THREADS, acceptType, rootElement);
		}
		MultiDumpAnalysisResult multiResult = results.size() > 1 ? new MultiDumpAnalyzer().analyze(results) : null;
		String shareURL = StringUtil.isValid(filePath) ? ShareURLUtil.generateFastThreadShareURL(request, filePath) : null;
		return ThreadDumpAPIResponseBuilder.buildResponse(multiResult, results, shareURL, acceptType, request, null);
	}
}
