/*
 * Receives uploaded diagnostic data, picks a YCrashDataType from the "dt" request parameter and
 * stores the result under a per-organization directory that StoreMan computes for the RCA
 * workflow. Thread dumps and GC logs are analyzed by calling the thread-dump and GC API servlets
 * with mock child requests that copy the caller's parameters, and their JSON output is stored
 * instead of the raw lines. Metadata is checked and stored, and other types are processed by the
 * data type itself. The handleEE*Upload methods replay an already-built analysis JSON through the
 * same analyze path: first a metadata record, then the JSON, then note counters, then a database
 * row. Failures are logged and reported as a JSON false instead of being thrown.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.api.GraphAPIJFreeChartResponseBuilder;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.entity.Org;
import com.renvalor.entity.Pair;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AESUtil;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCReportDAO;
import com.renvalor.ycrash.entity.DeviceRCA;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.TagServlet;
import com.renvalor.ycrash.util.AttendanceRegistryUtil;
import com.renvalor.ycrash.util.IncidentTracker;
import com.renvalor.ycrash.util.NotesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class YCReceiverServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);
	
	/**
	 * Request parameter names and fixed values: DATA_TYPE selects the type in getDataType,
	 * handleEEUpload sets TIME_STAMP and DEVICE on its child request, and computeOU rejects
	 * GENERIC_KEY on the free offering.
	 */
	public static final String DATA_TYPE = "dt", ORGANIZATION_UNIT = "ou", DEVICE = "de", APP_NAME = "app", TIME_STAMP = "ts", 
	DEFAULT_APP_NAME = "yc", FIN_PACKET = "fin", GENERIC_ENTERPRISE = "ent", GENERIC_KEY = "hh-cxn";

	public static final String XML_ROOT_ELEMENT = "ycrashReceiver";
	
	/**
	 * The whole upload is read into memory, so analyze gets the full line list;
	 * doThreadDumpAnalysis relies on this because it appends stored top -H lines to that list.
	 */
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	/**
	 * Stores a finished GC analysis as its JSON API response, graphs included. It acts only on
	 * enterprise, dashboard or receiver instances, skips report requests and new-report-less
	 * calls. Every exception is logged and swallowed.
	 */
	public void  handleEEGCUpload(GCAnalysisResult result, String shareURL, HttpServletRequest request, boolean isNewReport, String tags) {
		try {
			if(!AppOffering.isEnterprise()  && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance() ) {
				s_logger.info("Not EE and not cloud");
				return;
			}
			
			if(AppOffering.isYCrashReport(request)) {
				return;
			}
			
			if(isNewReport) {
				// Graphs are built from a copy of the request, so setting "graphs" here leaves the
				// caller's parameters untouched.
				MockHttpServletRequest childRequest = buildChildRequest(request);
				childRequest.setParameter("graphs", "true");
				Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, childRequest);
				String gcJson = (String)APIResponseBuilder.buildResponse(result, shareURL, null, AcceptType.JSON, false, graphs, null, request);
				handleEEUpload(gcJson, YCrashDataType.GC, tags, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build GC API JSON response: " + ExceptionUtil.getDetails(e));
		}	
	}
	
	/**
	 * Works like handleEEGCUpload for thread dumps, but also returns early when the request
	 * carries any "hh" parameter.
	 */
	public void handleEEFTUpload(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String shareURL, TopAnalysisResult topHAnalysisResult, HttpServletRequest request, boolean isNewReport, String tags) {
		try {
			if(!AppOffering.isEnterprise()  && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance() ) {
				s_logger.info("Not EE and not cloud");
				return;
			}
			
			if(AppOffering.isYCrashReport(request)  || request.getParameter("hh") != null) {
				return;
			}
			
			if(isNewReport) {
				String tdJson = (String)ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, shareURL, AcceptType.JSON, request, topHAnalysisResult);
				handleEEUpload(tdJson, YCrashDataType.THREAD_DUMP, tags, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build Threadump API JSON response: " + ExceptionUtil.getDetails(e));
		}	
	}

	/**
	 * The device name is the host:port string up to its first '-', so "node1-8080" gives "node1".
	 * Both analyze calls share one child request and therefore one timestamp and storage
	 * directory. The metadata record is written first; then dt is switched to the real type. Types
	 * other than THREAD_DUMP and GC store only the metadata.
	 */
	private void handleEEUpload(String JSONResponse, YCrashDataType dataType, String tags, HttpServletRequest parentRequest) {
		try {
			String de = LCFilter.getHostPort().split("-")[0];
			MockHttpServletRequest request = buildChildRequest(parentRequest);
			request.setParameter(TIME_STAMP, BundleUploadServlet.getTimeStamp());
			request.setParameter(DEVICE, de);
			request.setParameter(DATA_TYPE, "meta");
			// getAPIKey returns the key in "ou@key" form, filling in the OU when the caller's key
			// lacks one.
			request.setParameter("apiKey", getAPIKey(parentRequest));
			
			analyze(null, null, buildMetaDataForCoolTools(de, dataType, tags), request, null, null, null, null, false);
			switch(dataType) {
				case THREAD_DUMP : {
					request.setParameter(DATA_TYPE, dataType.getText());
					// The JSON is passed as processedLines, so analyze skips re-analysis and only
					// records error counts and appends the JSON to the crash record.
					analyze(null, null, null, request , null, null, null, null, false, Arrays.asList(JSONResponse));
					writeAnalysisCount(request, false);
					break;
				}
				case GC : {
					request.setParameter(DATA_TYPE, dataType.getText());
					analyze(null, null, null, request , null, null, null, null, false, Arrays.asList(JSONResponse));
					writeAnalysisCount(request, false);
					break;
				}
			}
			insertYcReportData(request);
		} catch (Exception e) {
			s_logger.error("Failed to handle the upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Reads three counters from IncidentTracker, raises DC for top analysis or JC otherwise and
	 * always raises IC, then saves them back and appends two "name=value" lines to the notes file.
	 * Example: IC=4, DC=1, JC=2 with isTopAnalyzer false gives JC=3 and IC=5 in both tracker and
	 * notes, because prefix increments store the new values.
	 */
	public void writeAnalysisCount(HttpServletRequest request, boolean isTopAnalyzer) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
		IncidentTracker incidentTracker = IncidentTracker.getIC(request, null);
		int IC = incidentTracker.getIC();
		int DC = incidentTracker.getDC();
		int JC = incidentTracker.getJC();
		List<String> notes = new ArrayList<String>();
		if(isTopAnalyzer) {
			notes.add(NotesParser.ErrorType.DC.getError() + "=" + ++DC);
		} else {
			notes.add(NotesParser.ErrorType.JC.getError() + "=" + ++JC);
		}
		notes.add(NotesParser.ErrorType.IC.getError() + "=" + ++IC);
		
		IncidentTracker.setIC(IC, DC, JC, request);
		storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), notes);
		
	}

	/**
	 * Passes null processedLines, so uploads arriving here are always analyzed or processed from
	 * their raw lines.
	 */
	public Object analyze(String filePath, String fileName, List<String> dumpLines, 
			HttpServletRequest request, AuthData authData, String origin, 
			AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		return analyze(filePath, fileName, dumpLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
	}
	
	/**
	 * Stores an error JSON carrying the exception message in the crash record file for the
	 * request's data type, using create rather than createOrAppend. A failure while saving is only
	 * logged.
	 */
	protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
		try {
			YCrashDataType dataType = getDataType(request);
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
			s_logger.info("StorageDir: " + storageDir + ", dataType: " + dataType.getText());
			String errorJSON = (String)APIResponseBuilder.buildErrorResponse("", e.getMessage(), acceptType(request), getXMLRootElement());
			String storageFilePath = computeCrashRecordFilePath(storageDir, dataType, request);
			storeMan.create(storageFilePath, Arrays.asList(errorJSON));
		} catch(Exception exp) {
			s_logger.error("Failed to write the memory limit error to storage: " + ExceptionUtil.getDetails(exp));
		} 
	}
	
	/**
	 * Core storage path for every upload. A non-null processedLines means the caller already has
	 * analysis output, so THREAD_DUMP and GC skip analysis. Returns the Gson JSON text "true" on
	 * success and "false" on rejected metadata or any exception.
	 */
	protected Object analyze(String filePath, String fileName, List<String> rawDumpLines, 
			HttpServletRequest request, AuthData authData, String origin, 
			AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, 
			List<String> processedLines) throws Exception {
		
			try {
				YCrashDataType dataType = getDataType(request);
				StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
				StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
				s_logger.info("StorageDir: " + storageDir + ", dataType: " + dataType.getText());
				switch(dataType) {
					case THREAD_DUMP : {
						if(processedLines == null) {
							// Only the text before the first dot is kept: "app.txt" and
							// "app.v2.txt" both become "app.out". Without a valid name the agent
							// file name is used.
							fileName = StringUtil.isValid(fileName) ? fileName.split("\\.")[0] + ".out" : dataType.agentFileName();
							String rawRecordStorageFilePath = computeCrashRawRecordFilePath(storageDir, dataType, request, fileName);
							// getWorkflow() returns RCA in this class, so raw lines are saved next
							// to the analysis here.
							if(getWorkflow() == Workflow.RCA) {
								storeMan.create(rawRecordStorageFilePath, rawDumpLines);
							}
							// The analysis is given the raw record path just computed, but the
							// agent file name rather than the renamed upload name.
							processedLines = doThreadDumpAnalysis(rawRecordStorageFilePath, dataType.agentFileName(), rawDumpLines, request, authData, origin, 
									acceptType, xmlRootElement, isNormalizedUnits);
						}
						// Error counts are read from the analyzed JSON and written to the notes
						// file in the same directory.
						NotesUtil.writeTDErrorCount(storeMan, processedLines, storageDir);
						break;
					}
					case GC : {
						if(processedLines == null) {
							// Same renaming as the thread-dump branch, with a ".log" suffix.
							fileName = StringUtil.isValid(fileName) ? fileName.split("\\.")[0] + ".log" : dataType.agentFileName();
							String rawRecordStorageFilePath = computeCrashRawRecordFilePath(storageDir, dataType, request, fileName);
							if(getWorkflow() == Workflow.RCA) {
								storeMan.create(rawRecordStorageFilePath, rawDumpLines);
							}
							processedLines = doGCAnalysis(rawRecordStorageFilePath, dataType.agentFileName(), rawDumpLines, request, authData, origin, 
									acceptType, xmlRootElement, isNormalizedUnits);
						}
						NotesUtil.writeGCErrorCount(storeMan, processedLines, storageDir);
						break;
					}
					case META_DATA : {
						// One line that fails SecurityUtil.isSecureInput rejects the whole
						// metadata upload before anything is stored.
						if(!validateMetaData(rawDumpLines)) {
							return new Gson().toJson(Boolean.FALSE);
						}
						processedLines = rawDumpLines;
						// Tag lines are removed from this list while being written to notes, so
						// the stored metadata record no longer contains them.
						writeAgentTagsToNotes(storeMan, processedLines, storageDir);
						break;
					}
					default : {
						// Other types are processed by the data type itself; a TOP upload from the
						// web also bumps counters with isTopAnalyzer set.
						YCrashResult rcaResults = dataType.processDeviceArtifacts(rawDumpLines, request);
						if(dataType == YCrashDataType.TOP && StringUtil.isValid(request.getParameter("isWebUpload"))) {
							writeAnalysisCount(request, true);
						}
						
						storeDeviceProblems(rcaResults, storageDir, request, storeMan, dataType);
						processedLines = rawDumpLines;
						break;
					}
				}
				
				// The record path is prefixed with the pid when one is given, and createOrAppend
				// makes repeated uploads of one type collect in the same file.
				String storageFilePath = computeCrashRecordFilePath(storageDir, dataType, request);
				int lineCount = processedLines != null ? processedLines.size() : 0;
				s_logger.error(lineCount + " lines will be written in to: " + storageFilePath);
				storeMan.createOrAppend(storageFilePath, processedLines);
			} catch (Exception e) {
				s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
				return new Gson().toJson(Boolean.FALSE);
			} 
			return new Gson().toJson(Boolean.TRUE);
	}
	
	/**
	 * Nothing is stored for a null result. An error count goes to notes only when the type's text
	 * matches a NotesParser.ErrorType. Danger and warning summaries are set only when non-empty,
	 * and the DeviceRCA JSON is appended as one line to the RCA record.
	 */
	private void storeDeviceProblems(YCrashResult result, StringBuilder storageDir, HttpServletRequest request, StoreMan storeMan, YCrashDataType dataType) {
		if(result == null) {
			return;
		}
		
		NotesParser.ErrorType errorType = NotesParser.ErrorType.fromText(dataType.getText());
		if(errorType != null) {
			NotesUtil.writeErrorCountToNotes(storeMan, errorType, result.getRcaReport().getProblemCounter(), storageDir);
		} 
		DeviceRCA rca = new DeviceRCA();
		rca.setReportType(dataType);
		List<String> dangerContents = result.getRcaReport().buildRCAProblemSummary();
		if(dangerContents != null && dangerContents.size() != 0) {
			rca.setDangerStatements(dangerContents);
		}
		List<String> warningContents = result.getRcaReport().buildRCAWarningSummary();
		if(warningContents != null && warningContents.size() != 0) {
			rca.setWarningStatements(warningContents);
		}
		String json = new Gson().toJson(rca);
		

		String storageFilePath = computeCrashRecordFilePath(storageDir, YCrashDataType.RCA, request);
		storeMan.createOrAppend(storageFilePath, Arrays.asList(json));
	}

	public Workflow getWorkflow() {
		return Workflow.RCA;
	}
	
	/**
	 * Builds metadata lines for uploads that come through handleEEUpload: processId is fixed at 0
	 * and the app name depends on the data type.
	 */
	public List<String> buildMetaDataForCoolTools(String de, YCrashDataType dataType, String tags) {
		List<String> metainfo = new ArrayList<String>();
		metainfo.add("hostName=" + de);
		metainfo.add("processId=" + 0);
		metainfo.add("appName=" + appName(dataType));
		metainfo.add("tags="+tags);
		return metainfo;
	}
	
	/**
	 * Thread dump, GC and heap dump have fixed upload app names; any other type gets an empty
	 * name.
	 */
	private String appName(YCrashDataType dataType) {
		switch(dataType) {
			case THREAD_DUMP : return "fastThread-upload";
			case GC          : return "gceasy-upload";
			case HEAP_DUMP   : return "HeapHero-upload";
			default : return "";
		}
		
	}

	/**
	 * Returns the first half of the pair from extractOUKey, or null when there is none. On the
	 * free offering a second half equal to GENERIC_KEY throws IllegalAccessError, an Error that
	 * catch(Exception) blocks do not catch.
	 */
	public static String computeOU(HttpServletRequest request) {
		Pair<String, String> ouKey = extractOUKey(request);
		if(ouKey == null) {
			return null;
		}
		if(AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1)) {
			throw new IllegalAccessError("Invalid API Key");
		}
		return ouKey.el0;
	}
	
	/**
	 * Unlike the overloads below, this one adds no pid prefix.
	 */
	public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType, Workflow workflow) {
		return (StoreMan.getInstance(request)).computeStorageDir(request, workflow).append(dataType.fileName()).toString();
	}

	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType) {
		return computeCrashRecordFilePath(storageDir, dataType, null);
	}

	/**
	 * The pid is cut to its last path segment: pid "/tmp/1234" with a "dir/" storage directory
	 * gives "dir/1234-" followed by the type's file name.
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, HttpServletRequest request) {
		StringBuilder filePath = new StringBuilder(storageDir);
		if(request != null) {
			String pid = request.getParameter("pid");
			if(pid != null) {
				pid = lastPathSegment(pid);
			}
			if(StringUtil.isValid(pid)) {
				filePath.append(pid).append("-");
			}
		}
		return filePath.append(dataType.fileName()).toString();
	}
	
	/**
	 * Adds the same pid prefix, then only the last segment of the uploaded name, so "../../x.out"
	 * becomes "x.out". A null name is appended by StringBuilder as the text "null".
	 */
	public static String computeCrashRawRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, HttpServletRequest request, String oFileName) {
		StringBuilder filePath = new StringBuilder(storageDir);
		if(request != null) {
			String pid = request.getParameter("pid");
			if(pid != null) {
				pid = lastPathSegment(pid);
			}
			if(StringUtil.isValid(pid)) {
				filePath.append(pid).append("-");
			}
		}
		filePath.append(oFileName != null ? lastPathSegment(oFileName) : oFileName).toString();
		
		String path = filePath.toString();
		return path;
	}

	/**
	 * Keeps the text after the last '/' or '\'; when neither occurs both indexes are -1 and the
	 * whole name is kept. "." and ".." become empty so they cannot name a directory.
	 */
	private static String lastPathSegment(String name) {
		String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return (".".equals(segment) || "..".equals(segment)) ? "" : segment;
	}

	/**
	 * Uses an iterator so tag lines can be removed while looping. "tags=a,b" writes "a,b" to
	 * notes. "tags=a=b" splits into three parts and "tags=" into one, because split drops trailing
	 * empties, so neither is written. Every tags line is still removed.
	 */
	protected void writeAgentTagsToNotes(StoreMan storeMan, List<String> dumpLines, StringBuilder storageDir) {
		Iterator<String> metadata = dumpLines.iterator();
		while(metadata.hasNext()) {
			String dumpline = metadata.next(); //tags=tag1,tag2,tag3
			if(dumpline.startsWith("tags=")) {
				String[] tags = dumpline.split("=");
				if(tags.length == 2) {
					TagServlet.writeTagsToNotes(storeMan, tags[1], storageDir + YCrashDataType.NOTES.fileName());
				}
				metadata.remove();
			}
		}
	}

	/**
	 * Counts distinct lines in today's attendance registry file for this host:port, which sits
	 * under the RCA storage directory in a folder named after the day of the "ts" parameter.
	 * Duplicates collapse in the HashSet, and a read failure leaves the count at 0.
	 */
	public static int getDevicesCount(HttpServletRequest request) {
		Set<String> devices = new HashSet<String>();
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.RCA, false, true);
		try {
			String storageDir = storagePath.append(storeMan.getStorageHandler().separator())
					.append(AttendanceRegistryUtil.getDay(request.getParameter(YCReceiverServlet.TIME_STAMP)))
					.append(storeMan.getStorageHandler().separator()).append(LCFilter.getHostPort()).append("-attendance-registry.txt").toString();
			devices.addAll(storeMan.read(storageDir));
		} catch (Exception e) {
			s_logger.error("Failed to read attendance registry file: " + ExceptionUtil.getDetails(e));
		}
		return devices.size();
	}

	/**
	 * An empty list passes; Boolean.TRUE and FALSE are unboxed to the primitive return type.
	 */
	private boolean validateMetaData(List<String> dumpLines) {
		for(String dumpline : dumpLines) {
			if(!SecurityUtil.isSecureInput(dumpline)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	private List<String> doGCAnalysis(String filePath, String fileName, List<String> dumpLines, HttpServletRequest parentRequest, 
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		// The child request carries "y"=t and "graphs"=true from buildGCChildRequest.
		MockHttpServletRequest childRequest = buildGCChildRequest(parentRequest);
		String jsonResponse = (String) new GCAPIServlet().analyze(filePath, fileName , dumpLines, childRequest, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}
	
	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");
		childRequest.setParameter("graphs", "true");
		return childRequest;
	}

	/**
	 * Copies scheme, ports, context path and server name, and only the first value of each
	 * multi-valued parameter. When the copied parameters hold no valid apiKey, the parent's key is
	 * placed on the child's session instead. The caller's org is then copied into the child.
	 */
	public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setScheme(parentRequest.getScheme());
		request.setServerPort(parentRequest.getServerPort());
		request.setRemotePort(parentRequest.getRemotePort());
		request.setContextPath(parentRequest.getContextPath());
		request.setServerName(parentRequest.getServerName());
		Enumeration<String> parameters = parentRequest.getParameterNames();
		while(parameters.hasMoreElements()) {
			String key = parameters.nextElement();
			String value = parentRequest.getParameter(key);
			request.setParameter(key, value);
		}
		
		if(!StringUtil.isValid(request.getParameter("apiKey"))) {
			request.getSession().setAttribute("apiKey", BaseAPIServlet.getAPIKey(parentRequest));
		}
		CloudUtil.setOrgInChildRequest(parentRequest, request);
		return request;
	}

	private List<String> doThreadDumpAnalysis(String filePath, String fileName, List<String> dumpLines, HttpServletRequest parentRequest, 
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		// Top -H lines stored earlier for the same pid and storage directory are appended to the
		// caller's dump lines before analysis, so dumpLines must accept addAll.
		List<String> topHContent = getTopHContent(parentRequest);
		if(topHContent != null) {
			dumpLines.addAll(topHContent);
		}
		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");
		String jsonResponse = (String) new FastThreadAPIServlet().analyze(filePath, fileName , dumpLines, childRequest, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}

	/**
	 * Returns null when the top -H record cannot be read, so thread-dump analysis still runs
	 * without it.
	 */
	private List<String> getTopHContent(HttpServletRequest parentRequest) {
		try {
			String topHFilePath = computeCrashRecordFilePath(StoreMan.getInstance(parentRequest).computeStorageDir(parentRequest, getWorkflow()), YCrashDataType.TOP_H, parentRequest);
			return StoreMan.getInstance(parentRequest).read(topHFilePath);
		} catch(Exception e) {
			s_logger.error("Failed to getTopHContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	protected static YCrashDataType getDataType(HttpServletRequest request) {
		String dataTypeText = request.getParameter(DATA_TYPE);
		return YCrashDataType.fromText(dataTypeText);
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return S3FormBuilder.getBucketName(App.YC, org);
	}
	
	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}
	
	public static String getAPIKey(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		String apiKey = BaseAPIServlet.getAPIKey(request);
		if(!StringUtil.isValid(apiKey)) {
			apiKey = APIKeyBuilder.getUserNoKey(request);
			request.getSession().setAttribute("apiKey", apiKey);
		}
		if(StringUtil.isValid(apiKey) && apiKey.contains("@")) {
			return apiKey;
		}
		StoreMan storeMan = StoreMan.getInstance(request);
		builder.append(storeMan.defaultOU(CloudUtil.getOrg(request))).append("@").append(StringUtil.isValid(apiKey) ? apiKey : APIKeyBuilder.getUserNoFromLicense());
		
		return builder.toString();
	}
	
	/**
	 * Runs only on receiver or dashboard instances and needs an "org" request attribute. It stores
	 * the user and org ids, the AES-encrypted, Base64-encoded org id, and the "de" and "ts"
	 * parameters that handleEEUpload set on its request. Errors are logged only.
	 */
	public static void insertYcReportData(HttpServletRequest request) {
		try {
			if(!CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
				return;
			}
			Org org = (Org)request.getAttribute("org");
			if(org != null) {
				String ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(org.getOrgId()), "AES_KEY_PLACEHOLDER"));
				String de = request.getParameter("de");
				String ts = request.getParameter("ts");
				YCReportDAO.insert(org.getUserOrg().getUserId(), org.getOrgId(), ou, de, ts);
			} else {
				s_logger.info("Org object is null");
			}
		} catch(Exception e) {
			s_logger.error("Failed to insert yc report data: " + ExceptionUtil.getDetails(e));
		}
		
	}

}
