package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.analyzer.GCAnalyzer;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GC log analysis (route GC_API of util/Product.java). YCReceiverServlet calls analyze directly for
 * every GC log an agent sends.
 */
public class GCAPIServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(GCAPIServlet.class);

	public static final String XML_ROOT_ELEMENT = "gcAnalysis";
	public static final String GRAPHS = "graphs";
	public static final String APP_NAME = "app";

	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}

	@Override
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return StorageConfigurations.bucketName();
	}

	@Override
	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}

	/**
	 * Analyses the GC log lines against the pause time (seconds) and throughput (percent) limits
	 * that Threshold gives for the "app" parameter, and answers a GCEasyJSONResponse as a String in
	 * the accept type. With the parameter graphs=true it also draws the graphs. A log of no known
	 * format, or any other failure, answers an error response.
	 */
	@Override
	public Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String originator, AcceptType acceptType, String rootElement, boolean isNormalizedUnits)
			throws Exception {
		try {
			String app = request.getParameter(APP_NAME);
			GCAnalysisResult result = GCAnalyzer.analyze(dumpLines, fileName,
					Threshold.GC_MAX_PAUSE_TIME.value(app, request),
					Threshold.GC_THROUGHPUT_PERCENTAGE.value(app, request));
			Graphs graphs = "true".equalsIgnoreCase(request.getParameter(GRAPHS))
					? GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request)
					: null;
			return APIResponseBuilder.buildResponse(result, null, null, acceptType, isNormalizedUnits, graphs, rootElement,
					request);
		} catch (Exception e) {
			s_logger.error("Failed to analyze the GC log " + fileName + " - " + ExceptionUtil.getDetails(e));
			return APIResponseBuilder.buildErrorResponse(e, FAILED_TO_PROCESS_REQUEST, acceptType, rootElement);
		}
	}
}
