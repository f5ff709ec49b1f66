/*
 * Builds the analysis result behind an incident's report pages by reading analysis artifacts
 * already stored for the request. The storage directory comes from StoreMan under the RCA
 * workflow. Most do*Analysis steps check that their artifact file exists, read it, parse or
 * deserialize it, add problems to a shared ProblemPrinter RCA report and store the outcome on a
 * YCrashResult. process runs the full chain in a fixed order, while the request-only variants
 * build a fresh result for a single section. Nearly every method catches and logs its own
 * exceptions, so a missing or malformed artifact leaves its section unset instead of failing the
 * page. The rest answer status questions for the UI: whether an artifact exists, whether heap
 * analysis is in progress or its index files are complete, and what a no-data page should show.
 */
package com.renvalor.ycrash.orchestrator;

import com.elnoza.exception.AnalysisException;
import com.elnoza.model.heapproblem.HeapProblem;
import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.AccessLogAnalyzer;
import com.renvalor.ycrash.analyzer.AppLogAnalyzer;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.AccessLogParser;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.HDSubParser;
import com.renvalor.ycrash.parser.KernelParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.VMStatParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Stateless apart from constants and the logger. The methods that take only a request resolve
 * StoreMan and the RCA storage directory from it again on every call, so they can be called
 * independently of each other.
 */
public class ReportBuilder {
	private static final Logger s_logger = LogManager.getLogger(ReportBuilder.class);
	/**
	 * DEVICE_TOOLTIP is what buildDeviceTooltip returns when isAgentIncident is false or cannot be
	 * decided. AGENT_DEVICE_TOOLTIP is returned when isAgentIncident is true.
	 */
	public static final String DEVICE_TOOLTIP = "IP address of the device from where the troubleshooting artifacts where uploaded.";
	public static final String AGENT_DEVICE_TOOLTIP = "IP address of the device from where agent captured the troubleshooting artifacts.";
	
	/**
	 * Same pairing as the device tooltips: buildIncidentTooltip returns AGENT_INCIDENT_TOOLTIP
	 * only when isAgentIncident is true, and INCIDENT_TOOLTIP otherwise.
	 */
	public static final String INCIDENT_TOOLTIP = "Timestamp at which troubleshooting artifacts were uploaded to yCrash server.";
	public static final String AGENT_INCIDENT_TOOLTIP = "Timestamp at which agent captured the troubleshooting artifacts.";
	/**
	 * Returned as is by getReasonForHDParsingError when the stored heap-dump JSON carries the
	 * insufficient-memory marker. The text contains HTML tags, so it is meant to be placed into
	 * markup rather than shown as plain text.
	 */
	public static final String INSUFFICIENT_MEMORY = " <h1> Insufficient Memory! </h1> "
		+ "<br/>Unable to parse the heap dump, since the heap dump file size is larger than the tool's allocated memory size."
		+ " Thus we are showing only a subset of heap information."
		+ " To see the complete heap analysis report please increase the tool's memory size.";
	/**
	 * Two-character prefix; its length is what PATH_EQUALS_LEN holds further down.
	 */
	public static final String PATH_EQUALS = "p=";
	/**
	 * Runs every analysis against one shared ProblemPrinter, so RCA items are added in this step
	 * order: disk usage, vmstat, top, GC, thread dump, heap dump, app log, netstat, kernel.
	 * Metadata and notes come last and only fill fields on the result. If an exception escapes to
	 * the outer catch, the user is routed to the error page. The partly filled result is still
	 * returned, so a caller can receive both an error response and a partial result.
	 */
	public static YCrashResult process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		YCrashResult result = new YCrashResult();
		
		try {
			// The printer is attached before any step runs, so items added by earlier steps stay
			// reachable through the result even if a later step fails.
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			
			StoreMan storeMan = StoreMan.getInstance(request);
			// Computed once and passed to every step. Each step appends a data-type file name
			// straight onto this string to build its file path.
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			result.setStoragePath(storagePath);
			
			// Disk-usage, vmstat and top analysis are delegated to DeviceReportAnalyzer here, not
			// to the same-named methods of this class.
			DeviceReportAnalyzer.doDFAnalysis(result, rcaReport, storagePath, request);
			
			DeviceReportAnalyzer.doVMStatAnalysis(storeMan, result, storagePath);
			
			DeviceReportAnalyzer.doTopAnalysis(result, rcaReport, storagePath, request);
			
			doGCAnalysis(result, rcaReport, storagePath, request);
			
			doTDAnalysis(result, rcaReport, storagePath, request);
			
			doHDAnalysis(result, rcaReport, storagePath, request);
			
			doAppLogAnalysis(result, rcaReport, storagePath, request);
			
			DeviceReportAnalyzer.doNetstatAnalysis(result, rcaReport, storagePath, request);
									
			DeviceReportAnalyzer.doKernelAnalysis(result, rcaReport, storagePath, request);
			
			// Read after all analyses; neither call touches the RCA report.
			readMetadata(storeMan,result, storagePath);
			
			readNotes(storeMan,result, storagePath);
		} catch(Exception e) {
			s_logger.error("Failed to process yc report request: " + com.renvalor.util.ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.YC);
		}
		return result;	
	}
	
	/**
	 * Returns true only when the metadata's Java version text passes StringUtil.isValid and
	 * contains "Java" or "java". A failed metadata read, null metadata or a null version throws
	 * inside the try and gives false. The two tooltip builders use this result to choose their
	 * wording.
	 */
	public static boolean isAgentIncident(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			MetaData metaData =storeMan.readMetaData(storagePath);
			System.out.println(metaData.getJavaVersion());
			// The flag is true when the version text contains either spelling of the word and
			// false otherwise. The validity check on the next line then decides the final answer.
			boolean isManualUpload = !metaData.getJavaVersion().contains("Java")&& !metaData.getJavaVersion().contains("java") ? Boolean.FALSE : Boolean.TRUE ;
			return StringUtil.isValid(metaData.getJavaVersion()) && isManualUpload;
		}catch(Exception e) {
			s_logger.error("Failed to check report type: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
/**
 * Runs only the four application-level steps (GC, thread dump, heap dump, app log), in the same
 * relative order as process. Device analyses, kernel, metadata and notes are skipped. A failure is
 * only logged, never routed to an error page, so the caller always gets a result object back.
 */
public static YCrashResult processAppArtifacts(HttpServletRequest request){
		
		YCrashResult result = new YCrashResult();
		
		try {
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			result.setStoragePath(storagePath);
			
			doGCAnalysis(result, rcaReport, storagePath, request);
			doTDAnalysis(result, rcaReport, storagePath, request);
			doHDAnalysis(result, rcaReport, storagePath, request);
			doAppLogAnalysis(result, rcaReport, storagePath, request);
		}catch(Exception e) {
			s_logger.error("Failed to process yc report request: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		
		return result;
	}

/**
 * Fills only metadata and notes. No RCA report is set on this result, and a failure to resolve
 * storage leaves both fields unset.
 */
public static YCrashResult processMetaAndNotes(HttpServletRequest request){
	
	YCrashResult result = new YCrashResult();
	
	try {
		
		StoreMan storeMan = StoreMan.getInstance(request);
		String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		readMetadata(storeMan,result, storagePath);
		readNotes(storeMan,result, storagePath);
	}catch(Exception e) {
		s_logger.error("Failed to process metadata and notes request: " + com.renvalor.util.ExceptionUtil.getDetails(e));
	}
	
	return result;
}
	
	/**
	 * True when the stored thread-dump JSON exists. A storage error is logged and reported as
	 * false, so callers cannot tell "absent" from "unreadable".
	 */
	public static boolean doesTDFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if (storeMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName()) ) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doTDAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns silently when no thread-dump JSON is stored. Otherwise it deserializes the JSON,
	 * pushes it into the request and session for the thread-report pages, adds its problems to the
	 * RCA report and stores the per-dump reports as the thread result. A failure at any point is
	 * logged and leaves the thread result unset.
	 */
	public static void doTDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			
			if (!storeMan.doesFileExist(dirPath+ YCrashDataType.THREAD_DUMP.fileName()) ) {
				return;
			}
			
			// The whole JSON document is expected in the first element of the read list. An empty
			// list raises IndexOutOfBoundsException, which the catch below logs.
			List<String> content = storeMan.read(dirPath + YCrashDataType.THREAD_DUMP.fileName());
			FastThreadJSONResponse ftResponse = new Gson().fromJson(content.get(0), FastThreadJSONResponse.class);
			// The request is populated and the session loaded before the report parameters are
			// taken from the request. The RCA items added next carry those parameters.
			ReportLoaderServlet.populateORequest(request, ftResponse);
			ReportLoaderFTServlet.loadFTAnalysisResultToSession(request);
			
			String ycParameters = ReportURL.getReportParameters(request);
			addThreadAnalysisToRCAReport(rcaReport, ycParameters, ftResponse);
			
			// Built from the list of individual dump reports, not from the top-level problems.
			YCrashThreadResult threadResult = new YCrashThreadResult(ftResponse.getThreadDumpReport());
			result.setThreadResult(threadResult);
			
		} catch (Exception e) {
			s_logger.error("Failed to read thread analysis data, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Any read failure is logged and leaves metaData unset on the result, which is not otherwise
	 * touched.
	 */
	public static void readMetadata(StoreMan storeMan,YCrashResult result, String dirPath) {
		try {
			
			MetaData metaData = storeMan.readMetaData(dirPath);
			result.setMetaData(metaData);
			
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	

	/**
	 * Mirrors readMetadata for the notes file: on failure notes stay unset and the log message
	 * names readMetadata.
	 */
	public static void readNotes(StoreMan storeMan,YCrashResult result, String dirPath) {
		try {
			
			Notes notes = storeMan.readNotes(dirPath);
			result.setNotes(notes);
			
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * For world-class report requests, "exists" means the heap metadata and its index files, or
	 * the superpower fallback, are complete, as decided by doesIndexFilesExists. For all other
	 * requests it means the heap-dump JSON is present. Exceptions are logged and then rethrown, so
	 * an AnalysisException raised when shouldThrowError is true reaches the caller.
	 */
	public static boolean doesHDFileExist(HttpServletRequest request, boolean shouldThrowError) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			boolean isWorldClassReportRequest = AppOffering.isWorldClassReportRequest(request);
			boolean doesFileExist = isWorldClassReportRequest ? doesIndexFilesExists(request, shouldThrowError) : storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName());
			if (doesFileExist) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doHDAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
			throw e;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * True only when the heap-dump JSON deserializes and its graph URL passes StringUtil.isValid.
	 * A null read gives false directly. An empty list, bad JSON or a missing file throws inside
	 * the try and also gives false.
	 */
	public static boolean isValidHDResponse(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			List<String> content = storeMan.read(dirPath+ YCrashDataType.HEAP_DUMP.fileName());
			if(content ==null) {
				return Boolean.FALSE;
			}
			BaseJSONResponse jsonResponseObj = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
			
			if (StringUtil.isValid(jsonResponseObj.getGraphURL())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doHDAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Checks two tracker locations in turn: first the tracker file directly under the storage
	 * directory, then the one under the hd subdirectory that getHDAnalysisPath builds. Either one
	 * existing counts as analysis in progress. A storage error gives false.
	 */
	public static boolean doesHDAnalysisInProgressFileExist(HttpServletRequest request) {
		try {
			s_logger.info("Checking hd-analysis-tracker file in storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();

			StringBuilder hdAnalysisPath = new StringBuilder(dirPath);
			hdAnalysisPath.append("hd-analysis-in-progress.txt");
			s_logger.info("Old hd-analysis-tracker file path - " + hdAnalysisPath);
			if (storeMan.doesFileExist(hdAnalysisPath.toString())) {
				s_logger.info("Old hd-analysis-tracker found in storage");
				return Boolean.TRUE;
			} else {
				s_logger.info("Old hd-analysis-tracker not found in storage");
				String hdProgressAnalysisPath = getHDAnalysisPath(dirPath, storeMan);
				s_logger.info("New hd-analysis-tracker file path - " + hdProgressAnalysisPath);
				if (storeMan.doesFileExist(hdProgressAnalysisPath)) {
					s_logger.info("New hd-analysis-tracker found in storage");
					return Boolean.TRUE;
				}
				s_logger.info("New hd-analysis-tracker not found in storage");
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doesHDAnalysisInProgressFileExist: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Plain concatenation with no separator before "hd". For example, a dirPath of "X/" with
	 * separator "/" gives "X/hd/hd-analysis-in-progress.txt". isNewHDReport reads the same path,
	 * so both agree on which tracker they inspect.
	 */
	public static String getHDAnalysisPath(String dirPath, StoreMan storeMan) {
		StringBuilder hdAnalysisPath = new StringBuilder();
		hdAnalysisPath.append(dirPath).append("hd").append(storeMan.separator()).append("hd-analysis-in-progress.txt");
		return hdAnalysisPath.toString();
	}
	
	/**
	 * True when the hdsub file exists in the RCA directory. A storage error is logged and reported
	 * as false.
	 */
	public static boolean doesHDSubFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if (storeMan.doesFileExist(dirPath + YCrashDataType.HDSUB.fileName())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check hdsub.txt file exists: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Handles two heap layouts. If the top-level heap-dump JSON exists, its problems go to the RCA
	 * report and it becomes the heap result. Otherwise EAT problems are read from the hd
	 * subdirectory and added to the report, even when no superpower JSON follows. The heap result
	 * is then set only when the superpower JSON is found.
	 */
	public static void doHDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,HttpServletRequest request) {
		try {
			s_logger.info("HD json reading started");
			StoreMan storeMan = StoreMan.getInstance(request);
			if (storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName()) ) {
				List<String> content = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName());
				HeapHeroJSONResponse hdResponse = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
				addHDProblemsToRCAReport(rcaReport, hdResponse,request);
				YCrashHeapResult heapResult = new YCrashHeapResult(hdResponse);
				result.setHeapResult(heapResult);
				return;
			} else {
				HDGetReportDataServlet serv = new HDGetReportDataServlet();
				// The directory handed to the reader ends with the separator, e.g. dirPath + "hd/"
				// when the separator is "/".
				HeapProblem problems = serv.readEATProblems(request ,dirPath + "hd" + storeMan.separator());
				addNewHDProblemsToRCAReport(rcaReport, problems, request);

				// With separator "/" this resolves to dirPath + "hd/superpower/" + the heap-dump
				// file name. The superpower JSON therefore uses the same file name as the
				// top-level heap-dump JSON, one layer deeper.
				String superPowerPath = new StringBuilder(dirPath).append("hd").append(storeMan.separator()).append("superpower")
						.append(storeMan.separator()).append(YCrashDataType.HEAP_DUMP.fileName()).toString();
				if (storeMan.doesFileExist(superPowerPath)) {
					List<String> content = storeMan.read(superPowerPath);
					SuperPowerResponse superPowerResponse = new Gson().fromJson(content.get(0), SuperPowerResponse.class);
					YCrashHeapResult heapResult = new YCrashHeapResult(superPowerResponse);
					result.setHeapResult(heapResult);
					return;
				}
				s_logger.info("HD json doesn't exist!");
			}				
		} catch (Exception e) {
			s_logger.error("Failed to read HeapDump analysis data, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}				
	}
	
	/**
	 * Returns the text to show when the heap report cannot be built. Returns the "not available"
	 * box HTML when the JSON is missing, INSUFFICIENT_MEMORY for the memory marker, and the
	 * unsupported message when the text contains "fault". Otherwise it returns an empty string,
	 * and any exception also gives an empty string.
	 */
	public static String getReasonForHDParsingError(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName()) ) {
				s_logger.info("HD json doesn't exist!");
				return "<div class=\"row row-boxes\"><div class=\"box box-no-data\">\n" + 
						"<h3 class=\"no-data-heading\">Heap dump not available!</h3>" + 
						"<h3 class=\"no-data-text\">Thus we are showing only a subset of heap information."
						+ "<a href=\"https://docs.vendor.example/features/faq/heap-dump-not-generated.html\" class=\"hyperlink medium\" target=\"_blank\"> (How to fix?)</a></h3>\n" + 
						"</div></div>";
			}
				String response = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName()).get(0);
				// The marker must be tested before the plain "fault" test. The error-message
				// builders below read a "fault" object out of marker responses, so such a response
				// would also match the broader check and be reported as unsupported.
				if(response.contains("Insufficient Memory_@_")) {
					return INSUFFICIENT_MEMORY;
				}else if(response.contains("fault")) {
					return "Unsupported Heap Dump! Thus we are showing only a subset of heap information.";
				}else {
					return "";
				}
		} catch (Exception e) {
			s_logger.error("Failed to read HeapDump analysis data, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}	
		return "";			
	}
	
	/**
	 * Convenience overload that passes an empty hyperlink, so the "not captured!" suffix is
	 * appended with no link after it.
	 */
	private static String getMessage(String message,HttpServletRequest request, boolean shouldSuffix) {
		return getMessage(message, "", request, shouldSuffix);
	}
		
	/**
	 * noLicense wins over inProgress, and both replace the caller's message entirely. Only in the
	 * default branch is the message kept and the suffix optionally added. For example, "GC log"
	 * with shouldSuffix true gives "GC log not available!" for a manual upload and "GC log not
	 * captured!" plus the hyperlink otherwise.
	 */
	private static String getMessage(String message,String hyperlink,HttpServletRequest request, boolean shouldSuffix) {
		boolean isInProgress = request.getParameter("inProgress") != null;
		boolean isNotLicensed = request.getParameter("noLicense") != null;		

		StringBuilder messageBuilder = new StringBuilder();
		
		if(isNotLicensed) {
			messageBuilder.append("Sorry! To see this feature you need to buy yCrash License.");
		} else if(isInProgress) {
			messageBuilder.append(message).append(" analysis is <b>still in progress</b>. Please visit this page in few minutes");		
		} else {
			messageBuilder.append(message);
			if(shouldSuffix) {
				// isManualUpload reads the notes from storage on every call. The hyperlink is
				// attached only to the "not captured!" wording.
				messageBuilder.append(isManualUpload(request) ? " not available!" :" not captured!"+hyperlink);
			}			
		}
		return messageBuilder.toString();
	}

	/**
	 * Produces one of three outcomes: a missing GC JSON gives the not-available image and message;
	 * the insufficient-memory marker gives the fault details with no image; anything else gives
	 * the unsupported-format image and message. The image path is appended to the caller's
	 * builder, so it must be passed in empty.
	 */
	public static String getGCErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink) {
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		if (!storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
			s_logger.info("GC json doesn't exist!");
			imgURL.append("assets/yc-images/gc-not-available.png");
				return getMessage("GC log",hyperlink, request, Boolean.TRUE);
		}
    	String response = storeMan.read(dirPath + YCrashDataType.GC.fileName()).get(0);
		if(response.contains("Insufficient Memory_@_")) {
			// Assumes the marker response has a "fault" object with a "details" string. Otherwise
			// JSONObject throws here, and the exception reaches the caller. "Insufficient
			// Memory_@_rest" becomes "Insufficient Memory! rest" before the suffix is added.
			JSONObject json=new JSONObject(response);
			String msg = (((JSONObject) json.get("fault")).getString("details")).replace("_@_", "! ") ;
			return getMessage(msg, request,Boolean.TRUE);
		}
		imgURL.append("assets/yc-images/unsupported-gc.png");
		return getMessage("Unsupported GC log format.", request,Boolean.FALSE);
    }

	
	/**
	 * Same three outcomes as getGCErrorMessage for the thread-dump JSON. The difference is that
	 * the hyperlink is passed through in the insufficient-memory and unsupported cases as well.
	 */
	public static String getTDErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink) {
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		if (!storeMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
			s_logger.info("TD json doesn't exist!");
			imgURL.append("assets/yc-images/td-not-available.png");
				return getMessage("Thread dump",hyperlink, request, Boolean.TRUE);
		}
    	String response = storeMan.read(dirPath + YCrashDataType.THREAD_DUMP.fileName()).get(0);
		if(response.contains("Insufficient Memory_@_")) {
			JSONObject json=new JSONObject(response);
			String msg = (((JSONObject) json.get("fault")).getString("details")).replace("_@_", "! ") ;
			return getMessage(msg,hyperlink,request, Boolean.TRUE);
		}
		imgURL.append("assets/yc-images/unsupported-td.png");
		return getMessage("Unsupported Thread dump format.",hyperlink, request, Boolean.FALSE);
    }
	
	/**
	 * Checks conditions in this order, returning at the first match: EAT error file, superpower
	 * error file, missing heap-dump JSON, insufficient-memory marker, missing heap metadata,
	 * superpower response with a false status. Anything left falls through to "Unsupported heap
	 * dump format." Both error-file cases share one message and image.
	 */
	public static String getHDErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink) {
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		StringBuilder rootStoragePath = new StringBuilder();
		// rootStoragePath is dirPath + "hd" + separator. The eat and superpower subdirectories are
		// appended to copies of it, so the root builder itself is never altered.
		rootStoragePath.append(dirPath).append("hd").append(storeMan.separator());
		StringBuilder eatStoragePath = new StringBuilder(rootStoragePath);
		eatStoragePath.append("eat").append(storeMan.separator());
		boolean isErrorExists = doesEatErrorFileExists(storeMan, eatStoragePath);
		
		if(isErrorExists) {
			imgURL.append("assets/yc-images/unsupported-td.png");
			return getMessage("Sorry! Failed to parse heap dump.", hyperlink, request, Boolean.FALSE);
		}
		
		StringBuilder spStoragePath = new StringBuilder(rootStoragePath);
		spStoragePath.append("superpower").append(storeMan.separator());
		isErrorExists = doesSuperPowerErrorFileExists(storeMan, spStoragePath);
		
		if(isErrorExists) {
			imgURL.append("assets/yc-images/unsupported-td.png");
			return getMessage("Sorry! Failed to parse heap dump.", hyperlink, request, Boolean.FALSE);
		}
		
		// Reached only when neither parser left an error file. From here on, the legacy heap-dump
		// JSON decides between "not available" and the later checks.
		if (!storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
			s_logger.info("HD json doesn't exist!");
			imgURL.append("assets/yc-images/heap-dump-not-avaliable.svg");
				return getMessage("Heap dump",hyperlink, request, Boolean.TRUE);
		}
    	String response = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName()).get(0);
    	// The isValid guard comes before contains, so a blank first line skips the memory branch
    	// and falls through to the metadata check.
    	if(StringUtil.isValid(response) && response.contains("Insufficient Memory_@_")) {
			JSONObject json=new JSONObject(response);
			String msg = (((JSONObject) json.get("fault")).getString("details")).replace("_@_", "! ") ;
			return getMessage(msg,hyperlink,request, Boolean.TRUE);
		}
    	
    	HDGetReportDataServlet hdReportServlet = new HDGetReportDataServlet();
		// A null result means no heap metadata was stored, which is reported the same way as a
		// missing heap dump.
		JSONObject hdFileDetails = hdReportServlet.getHDMetaDataFromStorage(rootStoragePath.toString(), request);		    	
    	if(hdFileDetails == null) {
    		s_logger.info("HD doesn't exist!");
			imgURL.append("assets/yc-images/heap-dump-not-avaliable.svg");
			return getMessage("Heap dump", hyperlink, request, Boolean.TRUE);    		
    	}
    	
    	// A response whose status is false supplies its own message text. A null response skips
    	// this branch.
    	SuperPowerResponse superPowerResponse = getSuperPowerJSONResponse(rootStoragePath.toString(), request, storeMan);
    	if(superPowerResponse != null && !superPowerResponse.getStatus()) {
    		imgURL.append("assets/yc-images/unsupported-td.png");
			return getMessage(superPowerResponse.getMessage(),hyperlink, request, Boolean.FALSE);    		
    	}

		imgURL.append("assets/yc-images/unsupported-td.png");
		return getMessage("Unsupported heap dump format.", hyperlink, request, Boolean.FALSE);
	}
	
	/**
	 * Any dumpType other than the GC or thread-dump text is treated as a heap dump, including
	 * null. All puts happen after the message is computed. If computing the message throws, the
	 * returned map is therefore empty rather than half filled.
	 */
	public static Map<String, String> getNoDataPageMessage(String dumpType, HttpServletRequest request, HttpSession session) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			String heading = null, message = null, hyperlink = null;
			StringBuilder imgURL = new StringBuilder();
			StoreMan storeMan = StoreMan.getInstance(request);
			
			if(YCrashDataType.GC.getText().equals(dumpType)) {
				heading = "GC Analysis Report";
				hyperlink = "<a href=\"https://docs.vendor.example/features/faq/gc-report-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\"> (How to fix?)</a>";
				message = getGCErrorMessage(imgURL, request, storeMan, hyperlink);
				
			} else if (YCrashDataType.THREAD_DUMP.getText().equals(dumpType)) {
				heading = "Thread Dump Analysis Report";
				hyperlink = "<a href=\"https://docs.vendor.example/features/faq/thread-dump-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\"> (How to fix?)</a>";
				message = getTDErrorMessage(imgURL, request, storeMan, hyperlink);
				
			} else {
				heading = "Heap Dump Analysis Report";
				hyperlink = "<a href=\"https://docs.vendor.example/features/faq/heap-dump-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\"> (How to fix?)</a>";
				message = getHDErrorMessage(imgURL, request, storeMan, hyperlink);
			}
			// Details come from the session only when the request carries a "fault" parameter.
			// Otherwise the map holds a null value under "details", which HashMap allows.
			boolean isFault = request.getParameter("fault") != null;
			String details = isFault ? (String)session.getAttribute("faultDetails") : null;
			map.put("heading", heading);
			map.put("message", message);
			map.put("details", details);
			map.put("imageURL", imgURL.toString());
		} catch (Exception e) {
			s_logger.error("Failed to get message for no data page - " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return map;
	}	
	
	/**
	 * StoreMan is resolved outside the try, so a failure there propagates to the caller. Later
	 * failures are logged and return a result with no hdSub set.
	 */
	public static YCrashResult doHDSubAnalysis(HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		StoreMan storeMan = StoreMan.getInstance(request);
		try {
			
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.HDSUB.fileName()) ) {
				s_logger.info("HDSub.txt doesn't exist!");
				return result;
			} 
				List<String> content = storeMan.read(dirPath + YCrashDataType.HDSUB.fileName());
				HDSub hdSub = HDSubParser.parse(content);
				result.setHdSub(hdSub);					
		} catch (Exception e) {
			s_logger.error("Failed to read hdsub.txt data, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return result;		
	}
	
	/**
	 * Each problem in the legacy heap response becomes one RCA item linked to the heap-dump report
	 * URL. A null problem list adds nothing, and any exception stops the loop, leaving earlier
	 * items in place.
	 */
	public static void addHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapHeroJSONResponse hdResponse, HttpServletRequest request) {
		try {
			s_logger.info("Adding HD problems to the report!");
			String url = ReportURL.heapDump.get(request);
			List<Problem> problems = hdResponse.getProblems();
			if (problems == null) {
				s_logger.info("No HD problems reported!");
				return;
			}
			s_logger.info(problems.size() +" reported!");
			for (Problem problem : problems) {
				RCAReportItemFactoryYC.buildHDItem(rcaReport, problem, url);
			}
		} catch (Exception e) {
			s_logger.error("Failed to add HD Problems to RCA Report: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * For the newer heap format only leak problems are reported, each linked to the same heap-dump
	 * report URL. A null heapProblems throws inside the try and is only logged.
	 */
	public static void addNewHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapProblem heapProblems, HttpServletRequest request) {
		try {
			s_logger.info("Adding HD problems to the report!");
			String url = ReportURL.heapDump.get(request);
			List<com.elnoza.model.heapproblem.Problem> problems = heapProblems.getLeakProblems();
			if (problems == null) {
				s_logger.info("No HD problems reported!");
				return;
			}
			s_logger.info(problems.size() +" reported!");
			for (com.elnoza.model.heapproblem.Problem problem : problems) {
				RCAReportItemFactoryYC.buildNewHDItem(rcaReport, problem, url);
			}
		} catch (Exception e) {
			s_logger.error("Failed to add HD Problems to RCA Report: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	

	/**
	 * Always 2, the length of "p=".
	 */
	public static final int PATH_EQUALS_LEN = "p=".length();	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. This fits in an int before widening to long.
	 * readDmesg subtracts it to get the start of the 24-hour window before the incident.
	 */
	public static final long DAY = 24*60*60*1000;
		
	/**
	 * Stored as the whole dmesg output when the dmesg file is absent or reads as null or empty.
	 */
	public static final String DMESG_ERROR = "<p class=\"dmesg\">Dmesg was not captured!</p>"; 
	
	/**
	 * Matched case-sensitively as a substring of each dmesg line.
	 */
	public static final String OUTOFMEMORY = "Out of memory";
	/**
	 * Prepended once per matching condition. A line inside the incident window that also mentions
	 * out of memory therefore gets two icons.
	 */
	public static final String WARNING_ICON = "<i class=\"fa fa-exclamation-triangle warn-txt-yellow\"></i> ";
	
	/**
	 * True when the GC JSON exists. A storage error is logged and reported as false.
	 */
	public static boolean doesGCFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if (storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName()) ) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doesGCFileExist: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns without touching the result when no GC JSON is stored. Problems become RCA items and
	 * heap tuning tips become warning items. Both helpers catch their own errors, so the GC result
	 * is still set unless reading or deserializing fails.
	 */
	public static void doGCAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.GC.fileName());
			GCEasyJSONResponse gcResponse = new Gson().fromJson(content.get(0), GCEasyJSONResponse.class);		
			addToRCAReport(rcaReport, gcResponse.getProblem(), request);
			addGCRecosToRCAReport(rcaReport, gcResponse.getHeapTuningTips(), request);
			result.setGcResult(gcResponse);
		} catch (Exception e) {
			s_logger.error("Failed to doGCAnalysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	
	
	/**
	 * Each GC problem string becomes one RCA item linked to the GC report URL. A null or empty
	 * list adds nothing.
	 */
	private static void addToRCAReport(ProblemPrinter rcaReport, List<String> problems, HttpServletRequest request) {
		try {
			if (problems == null || problems.size() == 0) {
				
				return;
			}
			String url = ReportURL.gc.get(request);
			for (String problem : problems) {
				RCAReportItemFactoryYC.buildGCItem(rcaReport, problem, url);
			}	
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReport, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Same as addToRCAReport, but each recommendation is built as a warning item instead of a
	 * problem item.
	 */
	private static void addGCRecosToRCAReport(ProblemPrinter rcaReport, List<String> recommendations, HttpServletRequest request) {
		try {
			if (recommendations == null || recommendations.size() == 0) {
				
				return;
			}
			String url = ReportURL.gc.get(request);
			for (String recommendation : recommendations) {
				RCAReportItemFactoryYC.buildWarningGCItem(rcaReport, recommendation, url);
			}	
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReport, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	

	/**
	 * Top-level problems are added first, without de-duplication. Then the problems of each
	 * individual dump are added, skipping any whose plain-text description has already been seen.
	 * A null list of dump reports stops after the top-level problems.
	 */
	protected static void addThreadAnalysisToRCAReport(ProblemPrinter rcaReport, String ycParameters, FastThreadJSONResponse response) {
		try {
			addToRCAReportFTProblems(rcaReport, ycParameters, response.getProblem());
			List<ThreadDumpReport> threadDumpReports = response.getThreadDumpReport();
			if (threadDumpReports == null) {
				return;
			}
			// Same problem can repeat across dumps; report each description (ignoring HTML) only once
			Map<String, Boolean> uniqueErrors = new HashMap<String, Boolean>();
			for (ThreadDumpReport threadDumpReport : threadDumpReports) {
				List<Problem> problems = threadDumpReport.getProblem();
				if (problems == null) {
					continue;
				}
				for (Problem problem : problems) {
					// The key is the description with markup stripped, so "<b>Deadlock</b> found"
					// and "Deadlock found" give one item; the first one seen is kept. Top-level
					// problems are never put in the map, so a dump problem matching one of them is
					// still added.
					String descWithOutHTML = Jsoup.parse(problem.getDescription()).text();
					if (!uniqueErrors.containsKey(descWithOutHTML)) {
						uniqueErrors.put(descWithOutHTML, Boolean.TRUE);
						addToRCAReportFTProblem(rcaReport, ycParameters, problem);
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportThreadAnalysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Wraps each item build in its own try, so one bad problem is logged and the loop goes on with
	 * the rest.
	 */
	private static void addToRCAReportFTProblem(ProblemPrinter rcaReport, String ycParameters, Problem problem) {
		try {
			RCAReportItemFactoryYC.buildThreadItem(rcaReport, problem.getLevel(), ycParameters, problem.getDescription());
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportFTProblems, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Adds every problem with no de-duplication. A null or empty list adds nothing.
	 */
	private static void addToRCAReportFTProblems(ProblemPrinter rcaReport, String ycParameters, List<Problem> problems) {
		try {
			if (problems == null || problems.size() == 0) {
				return;
			}
			for (Problem problem : problems) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem);
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportFTProblems, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Uses the caller's workflow for the storage directory instead of RCA. Returns null only if
	 * resolving storage or creating the result throws, because the inner analysis catches its own
	 * errors.
	 */
	public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			String dirPath = storeMan.computeStorageDir(request, workflow).toString();		
			doTopAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doTopAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Top data is required and process-table data is optional. When the ps file is missing, psData
	 * stays null and is passed to the analyzer that way. When top data is missing, the top result
	 * is cleared explicitly.
	 */
	public static void doTopAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			PSTable psData = null;
			if (storeMan.doesFileExist(dirPath + YCrashDataType.TOP.fileName()) ) {
				
				if (storeMan.doesFileExist(dirPath + YCrashDataType.PS.fileName()) ) {
					List<String> psContent = storeMan.read(dirPath + YCrashDataType.PS.fileName());
					psData = PSParser.parse(psContent);
				}				
				
				List<String> content = storeMan.read(dirPath  + YCrashDataType.TOP.fileName());
				// The parser is chosen by inspecting the content itself, so different top output
				// formats can share this path.
				TopParser topParser = TopParserFactory.chooseParser(content);
				List<TopData> topDatas = topParser.parse(content);
				TopAnalysisResult topResult = TopAnalyzer.analyze(topDatas, psData, rcaReport, request);				
				result.setTopResult(topResult);
			} else {
				result.setTopResult(null);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do top analysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	

	/**
	 * Dmesg is read in both branches, so its output and any dmesg RCA item appear even without
	 * kernel data. When the kernel file is missing, the kernel field is explicitly cleared after
	 * dmesg has been read.
	 */
	public static void doKernelAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (storeMan.doesFileExist(dirPath + YCrashDataType.KERNEL.fileName()) ) {
				List<String> content = storeMan.read(dirPath  + YCrashDataType.KERNEL.fileName());			
				KernelData kernelData = KernelParser.parse(content);
				result.setKernel(kernelData);
				readDmesg(result, rcaReport, dirPath, request);
			} else {
				readDmesg(result, rcaReport, dirPath, request);
				result.setKernel(null);
			}

		} catch (Exception e) {
			s_logger.error("Failed to do kernel analysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * The RCA report is attached after the analysis. It is the same object that was filled, so the
	 * order makes no difference to its contents.
	 */
	public static YCrashResult doKernelAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			String dirPath = storeMan.computeStorageDir(request, workflow).toString();		
			doKernelAnalysis(result, rcaReport, dirPath, request);
			result.setRcaReport(rcaReport);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doTopAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Builds a result holding only netstat analysis for the given workflow, with its own RCA
	 * report. Returns null if setting up storage throws.
	 */
	public static YCrashResult doNetStatAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			String dirPath = storeMan.computeStorageDir(request, workflow).toString();		
			DeviceReportAnalyzer.doNetstatAnalysis(result, rcaReport, dirPath, request);
			result.setRcaReport(rcaReport);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doNetStatAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Also runs top analysis, but into a ProblemPrinter that is never attached to the result. Top
	 * problems found here therefore reach no report, while the top result itself is still set.
	 */
	public static YCrashResult doVMStatAnalysis(HttpServletRequest request){
		
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();		
			doVMStatAnalysis(storeMan, result, dirPath);
			doTopAnalysis(result,new ProblemPrinter(true), dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doVMStatAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Access-log results are stored without any RCA report. A null return means setting up storage
	 * threw.
	 */
	public static YCrashResult doAccessLogAnalysis(HttpServletRequest request){
		
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();		
			doAccessLogAnalysis(storeMan, result, dirPath);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doVMStatAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}	
	
	/**
	 * A missing file returns without changes. A null parse result skips analysis, so the
	 * access-log result stays unset in both cases.
	 */
	public static void doAccessLogAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.ACCESS_LOG.fileName()) ) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.ACCESS_LOG.fileName());
			AccessLog accessLogData = AccessLogParser.parse(content);
			if (accessLogData != null) {
				AccessLogAnalysisResult accessLogAnalysisResult = AccessLogAnalyzer.analyze(accessLogData);
				result.setAccessLogAnalysisResult(accessLogAnalysisResult);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do accesslog analysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Same shape as the access-log step: a missing file or null parse leaves the vmstat result
	 * unset and adds nothing to any RCA report.
	 */
	public static void doVMStatAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.VMSTAT.fileName()) ) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.VMSTAT.fileName());
			VMStatData data = VMStatParser.parse(content);
			if (data != null) {
				VMStatAnalysisResult vmStatResult = VMStatAnalyzer.analyze(data);
				result.setVmStatResult(vmStatResult);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do VMStatAnalysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	
	
	/**
	 * Renders every dmesg line as an escaped paragraph. A line timestamped within the 24 hours
	 * before the incident, or mentioning out of memory, gets a warning icon. The first in-window
	 * line also adds one dmesg RCA item linked to the kernel report.
	 */
	public static void readDmesg(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			StoreMan storeMan = StoreMan.getInstance(request);
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.DMESG.fileName()) ) {
				builder.append(DMESG_ERROR);
				result.setDmesg(builder.toString());
				return;
			}
			
			// The incident time comes from the "ts" request parameter, which must match this
			// pattern. A missing or malformed value throws, and the catch leaves dmesg unset,
			// without even the not-captured message. The file check above runs first, so a missing
			// file does not need ts.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
			Date incidentDate = format.parse(request.getParameter("ts"));
			// Parsed a second time to get a separate Date object, so shifting it back by DAY does
			// not move incidentDate.
			Date twentyFourHoursBefore = format.parse(request.getParameter("ts"));
			twentyFourHoursBefore.setTime(twentyFourHoursBefore.getTime() - DAY);

			List<String> content = storeMan.read(dirPath + YCrashDataType.DMESG.fileName());
			if (content == null || content.isEmpty()) {
				builder.append(DMESG_ERROR);
				result.setDmesg(builder.toString());
				return;
			}
			// Starts true and is cleared after the first in-window line. At most one dmesg RCA
			// item is added, however many lines fall in the window.
			boolean isProblemAdded = true;
			
			for (String dmesg : content) {
				builder.append("<p class=\"dmesg\">");
				if (isBetweenTwentyFourHours(incidentDate, twentyFourHoursBefore, dmesg)) {
					builder.append(WARNING_ICON);
					if (isProblemAdded) {
						RCAReportItemFactoryYC.buildDmesgItem(rcaReport, ReportURL.kernel.get(request));
						isProblemAdded = false;
					}
				}
				if (dmesg.contains(OUTOFMEMORY)) {
					builder.append(WARNING_ICON);
				}
				// Escaped because raw kernel text is embedded in the markup built here.
				builder.append(SecurityUtil.forHtmlContent(dmesg)).append("</p>");
			}
			
			result.setDmesg(builder.toString());	
		} catch (Exception e) {
			s_logger.error("Failed to read dmesg.txt, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}	
	
	/**
	 * Takes the text before the first "]" with "[" removed and parses it with the day-name
	 * pattern. It returns true only when that time is strictly after the window start and strictly
	 * before the incident. A line without a parsable bracketed stamp is logged and gives false.
	 */
	protected static boolean isBetweenTwentyFourHours(Date incidentTime, Date twentyFourHoursBefore, String dmesg) {
		try {
			String dmesgDates = dmesg.split("]")[0].replace("[", "");
			DateFormat format1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
			Date dmesgDate = format1.parse(dmesgDates);	
			return dmesgDate.after(twentyFourHoursBefore) && dmesgDate.before(incidentTime);
		} catch (Exception e) {
			s_logger.error("Failed to get compare dmesg time, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns a result with its own RCA report holding disk-usage data, or null if setting up
	 * storage throws.
	 */
	public static YCrashResult doDFAnalysis(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			doDFAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doDFAnalysis: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	
	/**
	 * The parser is chosen from the content, so different df output formats are handled. When the
	 * df file is missing, the field is explicitly cleared.
	 */
	public static void doDFAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			
			if (storeMan.doesFileExist(dirPath + YCrashDataType.DF.fileName()) ) {
				List<String> content = storeMan.read(dirPath + YCrashDataType.DF.fileName());
				DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(content);
				List<DFData> dfDatas = diskUsageParser.parse(content);
				// The analyzer's returned list replaces the parsed one, so whatever it returns is
				// what the result holds.
				dfDatas = DFAnalyzer.analyze(dfDatas, rcaReport, request);
				result.setDfDatas(dfDatas);
			} else {
				result.setDfDatas(null);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do DFAnalysis, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}

	
	/**
	 * Unlike the other single-section builders there is no try here. A failure to resolve StoreMan
	 * or the storage directory propagates to the caller.
	 */
	public static YCrashResult doAppLogAnalysis(HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		StoreMan storeMan = StoreMan.getInstance(request);
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		result.setRcaReport(rcaReport);
		doAppLogAnalysis(result, rcaReport, dirPath, request);
		return result;
	}
	
	/**
	 * Only the analyzed lines are kept on the result. Problems the analyzer finds go straight into
	 * rcaReport.
	 */
	public static void doAppLogAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (storeMan.doesFileExist(dirPath + YCrashDataType.APP_LOG.fileName()) ) {
				List<String> lines = storeMan.read(dirPath + YCrashDataType.APP_LOG.fileName());
				AppLog appLog = AppLogAnalyzer.analyze(lines, rcaReport, request);
				result.setAppLog(appLog.getLines());
			}		
		} catch (Exception e) {
			s_logger.error("Failed to read applog.txt, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * "manual upload" is matched case-sensitively, while "web upload" and "api upload" are matched
	 * after lowercasing. Blank tags, or a failure reading the notes, give false.
	 */
	public static boolean isManualUpload(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String tags = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString()).getTags();
			if (StringUtil.isValid(tags)) {
				return tags.contains("manual upload") || tags.toLowerCase().contains("web upload") || tags.toLowerCase().contains("api upload") ;
			}
		} catch (Exception e) {
			s_logger.error("Failed to read ping data, because: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Checks for hd-metadata.json under the hd subdirectory. A storage error is logged and
	 * reported as false.
	 */
	public static boolean isHDMetaDataExists(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
			StringBuilder hdMetadataPath = new StringBuilder();
			hdMetadataPath.append(dirPath).append("hd").append(storeMan.separator()).append("hd-metadata.json");
			return storeMan.doesFileExist(hdMetadataPath.toString());
		} catch (Exception e) {
			s_logger.error("Failed to check whether hd-metadata.txt exists - " + com.renvalor.util.ExceptionUtil.getDetails(e));;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Reads the in-progress tracker at the hd-subdirectory path and joins its lines without
	 * separators into one JSON text. It returns true only if the key "isWCReport" is present,
	 * whatever its value. A missing file or bad JSON ends in the catch and gives false.
	 */
	public static boolean isNewHDReport(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			String hdProgressAnalysisPath = getHDAnalysisPath(dirPath, storeMan);
			List<String> content = storeMan.read(hdProgressAnalysisPath);
			StringBuilder fileContent = new StringBuilder();
			for(String data : content) {
				fileContent.append(data);
			}

			JSONObject object = new JSONObject(fileContent.toString());
			if(object.has("isWCReport")) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check whether its new heap report - " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Resolves the RCA storage directory and delegates. Any exception, including
	 * AnalysisException, is passed straight to the caller.
	 */
	public static boolean doesIndexFilesExists(HttpServletRequest request, boolean shouldThrowException) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
			return doesIndexFilesExists(dirPath.toString(), storeMan, request, shouldThrowException);
		}catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Requires stored heap metadata, which gives the expected number of index files. Dashboard and
	 * receiver instances check only the remote index.zip. Other instances check the local EAT
	 * directory first, and try remote storage only when that fails and storage is remote.
	 * Exceptions are logged and rethrown.
	 */
	public static boolean doesIndexFilesExists(String storageDir, StoreMan storeMan, HttpServletRequest request, boolean shouldThrowException) {
		try {
			s_logger.info("Checking index files in the storage...");
			StringBuilder rootStoragePath = new StringBuilder();
			rootStoragePath.append(storageDir).append("hd").append(storeMan.separator());
			//check hdMetaData file weather exists or not
			s_logger.info("Checking hdMetaData file in storage...");
			HDGetReportDataServlet hdReportServlet = new HDGetReportDataServlet();
			JSONObject hdFileDetails = hdReportServlet.getHDMetaDataFromStorage(rootStoragePath.toString(), request);
			if(hdFileDetails == null) {
				s_logger.info("hdMetaData file not found in storage");
				return Boolean.FALSE;
			}
			// This count is the target both index checks compare against.
			int indexFileCount = hdReportServlet.getIndexFileCount(hdFileDetails);
			s_logger.info("Index file count - " + indexFileCount);
			StringBuilder eatStoragePath = new StringBuilder();
			eatStoragePath.append(rootStoragePath).append("eat").append(storeMan.separator());
			
			if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return checkRemoteIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
			}else {
				boolean isIndexFileExists = checkLocalIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
				s_logger.info("Index file status in local - " + isIndexFileExists);
				// The remote fallback runs only when the local check returned false. A local
				// exception has already propagated and never reaches this point.
				if(!isIndexFileExists && storeMan.isRemoteStorage()) {
					s_logger.info("Checking index files in remote storage");
					isIndexFileExists = checkRemoteIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
					s_logger.info("Index file status in remote storage - " + isIndexFileExists);
				}
				return isIndexFileExists;
			}
		}catch(Exception e) {
			s_logger.error("Failed to check whether all index files are stored or not - " + com.renvalor.util.ExceptionUtil.getDetails(e));
			throw e;
		}
	}
	
	/**
	 * True when the EAT error file reads as a non-empty list. A null read, an empty file or any
	 * exception gives false.
	 */
	private static boolean doesEatErrorFileExists(StoreMan storeMan, StringBuilder eatStoragePath) {
		try {
			s_logger.info("Checking eat error in storage...");
			String errorPath = eatStoragePath.toString()+ "hd-eat-error.txt";
			List<String> hdEATErrorFile = storeMan.read(errorPath);
			return (hdEATErrorFile != null && hdEATErrorFile.size() > 0) ? Boolean.TRUE : Boolean.FALSE;
		}catch(Exception e) {
			s_logger.error("Failed to check if hd-eat-error.txt file is present - " + com.renvalor.util.ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Same rule as doesEatErrorFileExists, applied to the superpower error file.
	 */
	public static boolean doesSuperPowerErrorFileExists(StoreMan storeMan, StringBuilder spStoragePath) {
		try {
			s_logger.info("Checking superpower error in storage...");
			String errorPath = spStoragePath.toString()+ "hd-superpower-error.txt";
			List<String> hdSPErrorFile = storeMan.read(errorPath);
			return (hdSPErrorFile != null && hdSPErrorFile.size() > 0) ? Boolean.TRUE : Boolean.FALSE;
		}catch(Exception e) {
			s_logger.error("Failed to check if hd-superpower-error.txt file is present - " + com.renvalor.util.ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}		
	}
	
	/**
	 * Appends "hd" and the separator to the given directory before asking for the superpower
	 * response. The result is true whenever that call returns non-null.
	 */
	private static boolean doesSuperPowerJSONExists(StringBuilder storagePath, StoreMan storeMan, HttpServletRequest request) {
		try {	    	
			StringBuilder rootStoragePath = new StringBuilder();
			rootStoragePath.append(storagePath).append("hd").append(storeMan.separator());
	    	SuperPowerResponse superPowerResponse = getSuperPowerJSONResponse(rootStoragePath.toString(), request, storeMan);	    	
	    	if(superPowerResponse != null) {
	    		s_logger.info("SuperPower JSON exists");
	    		return Boolean.TRUE;
	    	}
		}catch(Exception e) {
			s_logger.error("Failed to check if superpower response exists - " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		s_logger.info("SuperPower JSON doesn't exists");
		return Boolean.FALSE;
	}
	
	/**
	 * With remote storage, the local upload directory plus a separator is prefixed to the EAT
	 * path, so the local copy is inspected. If an EAT error file exists, the superpower JSON
	 * decides the answer instead: missing means false, or an AnalysisException when
	 * shouldThrowException is set. Otherwise it counts the entries in the EAT directory.
	 */
	private static boolean checkLocalIndexFile(StoreMan storeMan, StringBuilder eatStoragePath,
			String storageDir, int indexFileCount, boolean shouldThrowException, HttpServletRequest request) {
		try {
			s_logger.info("Checking index files locally");
			StringBuilder uploadDirBuilder = new StringBuilder();
			if(storeMan.isRemoteStorage()) {
				String uploadDir = com.renvalor.util.FileUtil.getUploadDirAbsFilePath();
				uploadDirBuilder.append(uploadDir).append(storeMan.separator());
			}
			StringBuilder storagePathBuilder = new StringBuilder(uploadDirBuilder);
			storagePathBuilder.append(eatStoragePath);
			s_logger.info("Checking EAT error file in storage");
			if(doesEatErrorFileExists(storeMan, storagePathBuilder)) {
				s_logger.info("EAT error file found");
				StringBuilder superPowerStoragePathBuilder = new StringBuilder(uploadDirBuilder);
				superPowerStoragePathBuilder.append(storageDir);
				s_logger.info("Checking SuperPower JSON in storage");
				boolean doesSuperPowerJSONExists = doesSuperPowerJSONExists(superPowerStoragePathBuilder, storeMan, request);
				if(!doesSuperPowerJSONExists) {
					if(shouldThrowException) {
						s_logger.info("SuperPower JSON not found and throwing exception");
						throw new AnalysisException("Sorry! Failed to analyze heap dump.");
					} else {
						s_logger.info("SuperPower JSON not found");
						return Boolean.FALSE;						
					}
				}
				s_logger.info("SuperPower JSON found");
				return doesSuperPowerJSONExists;
			}
			s_logger.info("Checking index files in local dir - " + storagePathBuilder);
			// listFiles returns null for a missing directory, which gives false. The test is at
			// least, not exact: an expected count of 3 is satisfied by 3 or 4 entries.
			File[] indexFiles = new File(storagePathBuilder.toString()).listFiles();
			if ( indexFiles != null && indexFiles.length >= indexFileCount ) {
				s_logger.info("Index files found in local dir");
				return Boolean.TRUE;
			} 
			s_logger.info("Index files not found in local dir");
		}catch(Exception e) {
			s_logger.error("Failed to check if index files are present on local disk - " + com.renvalor.util.ExceptionUtil.getDetails(e));
			throw e;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * If an EAT error file exists, the superpower JSON decides, as in the local check but without
	 * an upload-directory prefix. Otherwise it opens eat/index.zip from storage and counts its
	 * entries. A missing stream gives false, or an AnalysisException when shouldThrowException is
	 * set.
	 */
	private static boolean checkRemoteIndexFile(StoreMan storeMan, StringBuilder eatStoragePath, 
			String storageDir, int indexFileCount, boolean shouldThrowException, HttpServletRequest request) {
		ZipEntry ze;
		int count = 0;
		InputStream iStream = null;
		ZipInputStream zis = null;
		try {
			s_logger.info("Checking index files in remote storage...");
			if(doesEatErrorFileExists(storeMan, eatStoragePath)) {
				s_logger.info("EAT error file found in storage");
				StringBuilder superPowerStoragePathBuilder = new StringBuilder(storageDir);
				s_logger.info("Checking SuperPower JSON in storage");
				boolean doesSuperPowerJSONExists = doesSuperPowerJSONExists(superPowerStoragePathBuilder, storeMan, request);
				if(!doesSuperPowerJSONExists) {
					if(shouldThrowException) {
						s_logger.info("SuperPower JSON not found in storage");
						throw new AnalysisException("Sorry! Failed to analyze heap dump.");	
					} else {
						return Boolean.FALSE;
					}
				}	
				s_logger.info("SuperPower JSON found in storage");
				return doesSuperPowerJSONExists;				
			}
			s_logger.info("Checking index files in remote storage...");
			String indexFilePath = eatStoragePath.toString()+ "index.zip";
			iStream = storeMan.getStream(indexFilePath);				
			if(iStream == null) {
				s_logger.info("Index files not found in remote storage");
				if(!shouldThrowException) {
					return Boolean.FALSE;
				}
				throw new AnalysisException("Sorry! Failed to analyze heap dump.");	
			}	
			zis = new ZipInputStream(new BufferedInputStream(iStream));	 
			s_logger.info("Index files found in remote storage");
			// ze is used only to stop the loop; each entry is closed unread, so only the number of
			// entries matters.
			while((ze = zis.getNextEntry()) != null){
				count++; 
				zis.closeEntry();
			}           
			zis.close();
			iStream.close();
			// The count must match exactly. If the metadata expects 5 files, an archive with 4 or
			// 6 entries gives false, unlike the local check's at-least rule.
			if ( count == indexFileCount ) {
				s_logger.info("Index files count matched");
				return Boolean.TRUE;
			}
			s_logger.info("Index files count didn't match");
		}catch(Exception e) {
			s_logger.error("Failed to check index.zip file in the remote storage - " + com.renvalor.util.ExceptionUtil.getDetails(e));
			try {
				if (zis != null) {
					zis.close();
				} else if (iStream != null) {
					iStream.close();
				}
			} catch (IOException closeEx) {
				s_logger.error("Failed to close index.zip stream - " + com.renvalor.util.ExceptionUtil.getDetails(closeEx));
			}
			throw new AnalysisException(e.getMessage());
		}
		return Boolean.FALSE;
	}
	
	/**
	 * If building the response throws, the freshly constructed empty response is returned instead
	 * of null. Only a null from buildSuperPowerResponse itself makes callers see "no response".
	 */
	private static SuperPowerResponse getSuperPowerJSONResponse(String rootStoragePath, 
			HttpServletRequest request, StoreMan storeMan) {
		SuperPowerResponse superPowerResponse = new SuperPowerResponse();
		try {
			s_logger.info("getSuperPowerJSONResponse invoked");
			HDGetReportDataServlet hdReportData = new HDGetReportDataServlet();
			superPowerResponse = hdReportData.buildSuperPowerResponse(rootStoragePath, request);
		}catch(Exception e) {
			s_logger.error("Failed to get superpower response from storage - " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}		
		s_logger.info("SuperPower - " + superPowerResponse);
		return superPowerResponse;
	}
	
	/**
	 * Picks the agent wording when isAgentIncident is true and the upload wording otherwise. The
	 * upload wording is also the fallback.
	 */
	public static String buildDeviceTooltip(HttpServletRequest request) {
		try {
			return isAgentIncident(request) ? ReportBuilder.AGENT_DEVICE_TOOLTIP : ReportBuilder.DEVICE_TOOLTIP;
		}catch(Exception e) {
			s_logger.error("Failed to get deviceTooltip " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return ReportBuilder.DEVICE_TOOLTIP;
	}
	
	/**
	 * Same choice as buildDeviceTooltip, applied to the incident-time tooltips.
	 */
	public static String buildIncidentTooltip(HttpServletRequest request) {
		try {
			return isAgentIncident(request) ? ReportBuilder.AGENT_INCIDENT_TOOLTIP : ReportBuilder.INCIDENT_TOOLTIP;
		}catch(Exception e) {
			s_logger.error("Failed to get incidentTooltip " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
		return ReportBuilder.INCIDENT_TOOLTIP;
	}
	
}
