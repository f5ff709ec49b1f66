/*
 * Copies a GCAnalysisResult into a GCEasyJSONResponse: first the top-level fields, then the KPI
 * block, then the statistics block. Only then does it serialize the response by accept type, so
 * every block must be filled before the switch. Allocation figures pass through formatSize, which
 * turns the result's KB numbers into text with a unit.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.Pair;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.util.BaseUserErrorUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;

/**
 * Builds the GC analysis answer. The error responses are BaseAPIResponseBuilder's.
 */
public class APIResponseBuilder extends BaseAPIResponseBuilder {

	/**
	 * JSON and XML give a String, OBJECT a Pair of the response and its JSON. With normalized
	 * units the allocation figures are always in mb, else each in the unit that suits it.
	 */
	public static Object buildResponse(GCAnalysisResult result, String shareURL, String pdfURL, AcceptType acceptType,
			boolean isNormalizedUnits, Graphs graphs, String xmlRootElement, HttpServletRequest request) {
		GCEasyJSONResponse response = new GCEasyJSONResponse();
		response.setResponseId(BaseUserErrorUtil.getIncidentId());
		response.setIsSuccess(Boolean.TRUE);
		// GCAPIServlet passes null for the share and PDF addresses, so these three fields stay
		// null there.
		response.setGraphURL(shareURL);
		response.setWebReport(shareURL);
		response.setPDFReport(pdfURL);
		response.setParserType(result.getParserType());
		response.setFileName(result.getFileName());
		// The setters keep the result's own lists, so the problems and tips that GCAnalyzer added
		// are what gets sent.
		response.setProblem(result.getProblems());
		response.setHeapTuningTips(result.getHeapTuningTips());
		response.setJvmHeapSize(result.getHeapStats());
		response.setGraphs(graphs);

		GCEasyJSONResponse.GCKPI kpi = new GCEasyJSONResponse.GCKPI();
		Float throughput = result.getThroughputPercentage();
		// Throughput is null when the log had no time stamps or a zero duration, and Gson by
		// default leaves null fields out of the JSON.
		kpi.setThroughputPercentage(throughput != null ? DataFormatter.decimalFormat(throughput) : null);
		kpi.setAveragePauseTime(DataFormatter.decimalFormat((float) result.getAvgPauseTime()));
		kpi.setMaxPauseTime(DataFormatter.decimalFormat((float) result.getMaxPauseTime()));
		response.setGcKPI(kpi);

		GCEasyJSONResponse.GCStatistics statistics = new GCEasyJSONResponse.GCStatistics();
		statistics.setTotalGCCount(result.getPauseCount());
		statistics.setTotalGCTime(DataFormatter.decimalFormat((float) result.getTotalPauseTime()));
		statistics.setFullGCCount(result.getFullGCCount());
		statistics.setFullGCTime(DataFormatter.decimalFormat((float) result.getFullGCPauseTime()));
		// Allocated size is null when no event reported the heap's size before GC, and the rate
		// also needs a duration, so either text can be missing.
		if (result.getAllocatedSize() != null) {
			statistics.setTotalCreatedBytes(formatSize(result.getAllocatedSize(), isNormalizedUnits));
		}
		if (result.getAllocationRate() != null) {
			statistics.setAvgAllocationRate(formatSize(result.getAllocationRate(), isNormalizedUnits) + "/sec");
		}
		response.setGcStatistics(statistics);

		switch (acceptType) {
		case OBJECT:
			return new Pair<GCEasyJSONResponse, String>(response, new Gson().toJson(response));
		case XML:
			// XML goes through org.json, which reads the bean's getters rather than its fields as
			// Gson does, and then wraps the result in the given root element.
			return XML.toString(new JSONObject(response), xmlRootElement);
		case JSON:
		default:
			return new Gson().toJson(response);
		}
	}

	/**
	 * A size in KB as "<number> <unit>", as in "1.5 mb".
	 */
	private static String formatSize(double sizeInKB, boolean isNormalizedUnits) {
		BytesFormatter.Format format = isNormalizedUnits ? BytesFormatter.Format.mb
				: BytesFormatter.preferedFormat((float) sizeInKB);
		return BytesFormatter.convertToFormatted((float) sizeInKB, BytesFormatter.Format.kb, format) + " " + format;
	}
}
