/*
 * Chooses which heap analysers run, based on the heapParser system property and on whether a MAT
 * home is configured. It then runs MAT, SuperPower or both on one dump, and each fills its own
 * part of the WebResponse. The response is written to disk only if one of those parts holds a
 * total count. The RCA problems are always handed to the API servlet.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.reporter.TimedWebResponseBuilder;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerBroker {
	
	private static final Logger s_logger = LogManager.getLogger(PowerBroker.class);
	/**
	 * Setting the system property heapParser to "dual" asks for both analysers to run.
	 */
	public static final String DUAL_PROCESS = "heapParser";
	public static final String DUAL = "dual";
	
	public static enum Type {
	SUPER_POWER,
	MAT_POWER
	}
	
	protected static Object heapParser() {
		return System.getProperty(DUAL_PROCESS);
	}
	/**
	 * True only when the property equals "dual" exactly, compared case-sensitively.
	 */
	public static boolean isDualProcessConfigured() {
		if(heapParser() != null && heapParser().equals(DUAL)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	/**
	 * Both branches test the MAT home, so the result is true whenever it is configured, whatever
	 * the dual setting.
	 */
	public static boolean isMatProcess() {
		if(MatInvoker.isMatHomeConfigured() && isDualProcessConfigured()) {
			return Boolean.TRUE;
		}else if(MatInvoker.isMatHomeConfigured()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * With dual set, the result is true. Without dual but with MAT configured, it is false. With
	 * neither, it is true. For example, MAT configured and heapParser unset runs MAT only, while
	 * heapParser=dual with MAT configured runs both.
	 */
	public static boolean isHeapHeroProcess() {
		if(isDualProcessConfigured()) {
			return Boolean.TRUE;
		}else if(MatInvoker.isMatHomeConfigured()) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	/**
	 * The analysers run one after another, and each one's exceptions are logged rather than
	 * rethrown. The finally block still writes results and sets problems, even if the timestamp
	 * step throws.
	 */
	public static void webInvoke(String hdFilePath, HDMetaData metaData, ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport, HttpServletRequest request, WebResponse webResponse, HeapHeroJSONResponse apiResponse) throws Throwable {

			try {
				webResponse.timestamp = WebResponseBuilder.buildTimeStamp();
				
				if (isMatProcess()) {
					try {
						s_logger.info("Mat Power invoked");
						MatInvoker.invoke(hdFilePath, metaData, matRCAReport, request, webResponse.matReportResponse,
								apiResponse);
						// The processor tag is set only after MAT finishes without an exception.
						webResponse.matReportResponse.processor = Type.MAT_POWER;

					} catch (Exception e) {
						s_logger.error("Failed to analyze heap dumps through MAT. Super Power will be invoked"
								+ ExceptionUtil.getDetails(e));
					}

				}

				Pair<Heap, HeapStats> haResult = null;
				if (isHeapHeroProcess()) {
					try {
						s_logger.info("Super Power invoked");
						haResult = SuperPowerInvoker.invoke(metaData);
						MemoryProfiler.printMemoryUsage("After invoking SuperPower");

						// Passes null when MAT ran and produced a valid API response, so
						// SuperPower cannot overwrite it.
						HeapHeroJSONResponse superPowerAPIResponse = (isMatProcess() && HeapHeroAPIServlet.isValid(apiResponse))? null : apiResponse;

						/**
						 * If MAT ran and filled a valid API response, that response is kept and
						 * SuperPower does not write into it.
						 */
						TimedWebResponseBuilder.buildResponse((HeapStats)haResult.el1, superPowerRCAReport, request,
								webResponse.heapReportResponse, superPowerAPIResponse);
						MemoryProfiler.printMemoryUsage("Json result computed!");
						webResponse.heapReportResponse.processor = Type.SUPER_POWER;
					} catch (Exception e) {
						s_logger.error(
								"Failed to analyze heap dumps through Super Power: " + ExceptionUtil.getDetails(e));
					} finally {
						// Releases the parsed heap even when analysis fails; haResult may still be
						// null if invoke threw.
						SuperPowerInvoker.cleanupResources(haResult);
						haResult = null;
					}
				}
				
			} finally {
				// Writes to disk only when at least one analyser produced a total count.
				if (isTotalCountPresent(webResponse)) {
					s_logger.info("Heap dump analysis data is computed");
					WebResponseUtil.writeToDisk(webResponse, metaData);
				} else {
					s_logger.info("No heap dump analysis data is computed");
				}
				// Always runs, even when neither analyser produced data.
				HeapHeroAPIServlet.setProblems(matRCAReport, superPowerRCAReport, request, apiResponse);
			}
	}
	
	/**
	 * Checks the HeapHero part first, and either part is enough. Any exception gives false.
	 */
	public static boolean isTotalCountPresent(WebResponse webResponse) {
		try {

			if (isTotalCountPresent(webResponse.heapReportResponse)) {
				s_logger.info("Data is computed by the HeapHero");
				return Boolean.TRUE;
			} else if (isTotalCountPresent(webResponse.matReportResponse)) {
				s_logger.info("Data is computed by the EclipseMAT");
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isTotalCountPresent");
		}
		return Boolean.FALSE;
	}
	
	/**
	 * A null report or null stats anywhere in the chain is caught and gives false.
	 */
	private static boolean isTotalCountPresent(ReportResponse reportResponse) {
		try {
			return StringUtil.isValid(reportResponse.heapStatsResponse.totalCount);
		} catch (Exception e) {
			s_logger.error("Failed to compute isTotalCountPresent");
		}
		return Boolean.FALSE;
	}
	
}
