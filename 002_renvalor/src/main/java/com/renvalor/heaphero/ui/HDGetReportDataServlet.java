/*
 * Serves the JSON data behind each heap dump report view. The last segment of the request URI
 * picks a Path, which goes either to a table built from an Eclipse MAT ISnapshot or to one section
 * of a parsed SuperPowerResponse. The storage folder comes from the encrypted "p" parameter, or
 * else from a computed storage directory. That folder is cached in the HTTP session along with the
 * open snapshot, the SuperPower response and the hd-metadata JSON, and a new folder clears all
 * three. Snapshots open from a local copy of the dump and its index files, downloaded and
 * uncompressed from storage when the copy is incomplete.
 */
package com.renvalor.heaphero.ui;

import com.elnoza.api.EATApplication;
import com.elnoza.api.HDAnalyzer;
import com.elnoza.api.HDAnalyzerImpl;
import com.elnoza.exception.AnalysisException;
import com.elnoza.model.common.Response;
import com.elnoza.model.directbytebuffer.DirectByteBuffer;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.heapproblem.HeapProblem;
import com.elnoza.model.heapproblem.Problem;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.inspector.Overview;
import com.elnoza.model.inspector.StaticFieldWrapper;
import com.elnoza.model.leaksuspect.LeakSuspect;
import com.elnoza.model.overview.HeapDetails;
import com.elnoza.model.systemproperties.SystemProperties;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.elnoza.util.entity.PaginationRequest;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.DuplicateClass;
import com.renvalor.heaphero.entity.eat.GCRoot;
import com.renvalor.heaphero.entity.superpower.Path;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.util.EATUtil;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.snapshot.ISnapshot;
import org.json.JSONObject;

/**
 * Per-user state is kept in HttpSession attributes keyed by HH_STORAGE_PATH, EAT_SNAPSHOT,
 * SUPER_POWER_RESPONSE and HD_METADATA_JSON rather than in fields that doProcess reads, so one
 * servlet instance can answer many users.
 */
public class HDGetReportDataServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(HDGetReportDataServlet.class);
	
	/**
	 * 524288000 is 500 × 1024 × 1024; getTopConsumer passes it to the analyzer as is, and
	 * getLeakSuspect passes it unless stored problems lower it to zero.
	 */
	public static final long LARGE_OBJECT_THRESHOLD = 524288000L;
	
	/**
	 * Session key for the cached hd-metadata JSONObject; isEATParsed and isSuperPowerParsed read
	 * their flags from the same attribute.
	 */
	public static final String HD_METADATA_JSON = "hdMetaDataMap";
	
	/**
	 * Base name used when the metadata has no displayName; getHDTopSectionData appends ".hprof" to
	 * it, giving "heapdump.hprof".
	 */
	private static final String DEFAULT_HD_FILE_NAME = "heapdump";
	
	/**
	 * Session key for the storage folder of the dump currently cached in the session; isPathSame
	 * compares each request's folder against it.
	 */
	private static final String HH_STORAGE_PATH = "hhStoragePath";
	
	private static final String FAILED_MSG = "Sorry! Unable to display report.";
	
	/**
	 * Session key for the open snapshot; isPathSame and getSnapshot dispose the stored snapshot
	 * before it is replaced.
	 */
	public static final String EAT_SNAPSHOT = "snapshot";
	
	/**
	 * Session key for the parsed SuperPowerResponse, which is rebuilt whenever the storage folder
	 * changes.
	 */
	public static final String SUPER_POWER_RESPONSE = "superPowerResponse";
	
	private static final String FAKE_HD_FILE_NAME = "small-hd.bin";
	
	private static final int HOUR = 4;
	
	/**
	 * Polling budget in milliseconds for getSuperPowerJSON: 3600000 ms is one hour.
	 */
	private static final long TOTAL_CHECK_TIME = 3600000L;
	
	/**
	 * Pause between polls in milliseconds; with the one-hour budget this allows at most 3600000 /
	 * 2000 = 1800 polls.
	 */
	private static final int INTERVAL = 2000;
	
	private String hdFileName;
	
	/**
	 * default constructor
	 */
	public HDGetReportDataServlet() {
		super();
	}

	/**
	 * The servlet doGet() method, override parent doGet().
	 * 
	 * @param request the HttpServletRequest object
	 * @param response the HttpServletResponse object
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		doProcess(request, response);
	}

	/**
	 * The servlet doPost() method, override parent doPost().
	 * 
	 * @param request the HttpServletRequest object
	 * @param response the HttpServletResponse object
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// POST requests take exactly the same path as GET requests.
		doProcess(request, response);
	}


	/**
	 * Every report request comes here. It resolves the storage folder and refreshes or reuses the
	 * session caches, then routes to one report family and writes a single PaginationResponse as
	 * JSON.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		ServletOutputStream output = response.getOutputStream();
		// Wraps the raw output stream in a UTF-8 writer; it is flushed in the finally block but
		// not closed, which leaves closing the stream to the container.
		BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(output, "UTF8"));
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		// Starts with an empty response so that the finally block has something to serialise even
		// when the first steps throw.
		PaginationResponse paginationResponse = new PaginationResponse();
		Path path = null;
		ISnapshot snapshot = null;
		SuperPowerResponse superPowerResponse = null;
		String storagePath = null;
		try {
			HttpSession session = request.getSession();
			// Keeps the text from the last "/" to the end, slash included; for a URI "/x/y/z" this
			// yields "/z", which Path.getLineantValue then maps to a report.
			String requestPath = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/"), request.getRequestURI().length());
			path = Path.getLineantValue(requestPath);
			String pathFromSession = (String) session.getAttribute(HH_STORAGE_PATH);
			String pathFromRequest = getStoragePath(request);
			// For D_STRING the remembered folder is dropped before the comparison. Any valid
			// request folder then counts as new, so the snapshot, SuperPower and metadata caches
			// are cleared and rebuilt. With no valid "p", storagePath ends up null.
			if (Path.D_STRING == path) {
				session.removeAttribute(HH_STORAGE_PATH);
				pathFromSession = null;
			}
			// isPathSame is not a pure check: when the folder differs, it stores the new folder in
			// the session and evicts the old caches before returning false.
			boolean isPathSame = isPathSame(pathFromRequest, pathFromSession, session);
			// The request folder wins only when it is valid and differs from the session. For
			// example, request "r2/hd/" against session "r1/hd/" gives "r2/hd/", while a missing
			// "p" keeps the session folder.
			storagePath = ((!isPathSame) && (StringUtil.isValid(pathFromRequest)) ? pathFromRequest : pathFromSession);
			// The header data needs only the metadata, not a parsed dump, so it returns early; the
			// finally block still writes the response.
			if (Path.FILENAME == path) {
				paginationResponse = (PaginationResponse) getHDTopSectionData(isPathSame, storagePath, request);
				return;
			}
			// These flags read HD_METADATA_JSON from the session. When isPathSame has just cleared
			// it, both default to true for this request, because the metadata is reloaded only
			// later.
			boolean isEATParsed = isEATParsed(request);
			boolean isSuperPowerParsed = isSuperPowerParsed(request);
			// A dump the MAT parser could not handle gets a friendly failure for every
			// troubleshooting path, without trying to open the snapshot.
			if ((!isEATParsed) && (isThroubleshootReport(path))) {
				s_logger.info("EAT parser was failed to parse heap dump. Getting user friendly message...");
				throw new AnalysisException("Sorry! Failed to load Troubleshooting Report.");
			}
			if ((!isSuperPowerParsed) && (isPerformanceReport(path))) {
				s_logger.info("SuperPower parser was failed to parse heap dump. Getting user friendly message...");
				throw new AnalysisException("Sorry! Failed to load Performance Report");
			}
			// The troubleshooting and performance path sets are disjoint, so at most one of these
			// two blocks runs; a Path in neither set leaves the empty default response.
			if ((isEATParsed) && (isThroubleshootReport(path))) {
				snapshot = getSnapshot(request, session, storagePath, isPathSame);
				if (snapshot == null) {
					// A null snapshot means a download or parse failed and was already logged;
					// throwing sends control to the catch block below.
					throw new IllegalStateException();
				}
				paginationResponse = getTroubleshootReports(path, snapshot, storagePath, request);
			}
			if ((isSuperPowerParsed) && (isPerformanceReport(path))) {
				superPowerResponse = getSuperPowerResponse(request, session, storagePath, isPathSame);
				if (superPowerResponse == null) {
					throw new IllegalStateException();
				}
				paginationResponse = getPerformanceReports(path, storagePath, superPowerResponse, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to analyze the HD file - " + ExceptionUtil.getDetails(e));
			paginationResponse.setStatus(false);
			// The exception message becomes the user-facing error. An IllegalStateException thrown
			// without a message leaves the error null unless one of the overrides below applies.
			paginationResponse.setError(e.getMessage());
			// A failure on the PROBLEM view before any snapshot was obtained marks the whole
			// troubleshooting report as missing, not just this table.
			if ((Path.PROBLEM == path) && (snapshot == null)) {
				paginationResponse.setReportDataExists(false);
				paginationResponse.setError("Sorry! Failed to load Troubleshooting Report.");
			}
			// D_STRING plays the same role for the performance report: without a SuperPower
			// response, the whole report is flagged as missing.
			if ((Path.D_STRING == path) && (superPowerResponse == null)) {
				paginationResponse.setReportDataExists(false);
				paginationResponse.setError("Sorry! Failed to load Performance Report");
			}
		} finally {
			// The response is serialised on success and on failure alike; only the error fields
			// set in the catch block tell the two apart.
			bos.append(gson.toJson(paginationResponse));
			bos.flush();
		}
	}

	/**
	 * Sends each troubleshooting Path to its snapshot handler with isAPIRequest false, so each
	 * handler returns a PaginationResponse that the casts accept. Table views first parse paging,
	 * sorting and search from the request with PaginationUtility.getEATParams. PROBLEM, OVERVIEW,
	 * LEAK_SUSPECT and SYS_PROPERTIES need no DataTableRequest.
	 */
	private PaginationResponse getTroubleshootReports(Path path, ISnapshot snapshot, String storagePath, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		DataTableRequest dataTableRequest = null;
		try {
			switch (path) {
			case PROBLEM:
				response = (PaginationResponse) getProblem(snapshot, Boolean.FALSE, request, storagePath);
				break;
			case OVERVIEW:
				response = (PaginationResponse) getOverview(snapshot, Boolean.FALSE);
				break;
			case TOP_CONSUMER:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getTopConsumer(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case LEAK_SUSPECT:
				response = (PaginationResponse) getLeakSuspect(snapshot, Boolean.FALSE, request, storagePath);
				break;
			case HISTOGRAM:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getHistogram(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case GC_ROOT:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getGCRoots(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case DOMINATOR_TREE:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDominatorTree(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case D_CLASS:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDuplicateClass(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case CLASSLOADER:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getClassloader(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case DIRECT_BYTE_BUFFER:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDirectByteBuffer(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case SYS_PROPERTIES:
				response = (PaginationResponse) getSystemProperties(snapshot, Boolean.FALSE);
				break;
			case THREAD:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getThread(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case UNREACHABLE_OBJECT:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getUnreachableObjects(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case INSPECTOR_OVERVIEW:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorOverview(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case INSPECTOR_FIELD:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorAttributes(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case INSPECTOR_STATIC:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorStaticFields(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			case INSPECTOR_VALUE:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorValue(snapshot, Boolean.FALSE, dataTableRequest);
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the troubleshoot reports - " + ExceptionUtil.getDetails(e));
			// Logs here and rethrows, so doProcess still turns the failure into an error response.
			throw e;
		}
		return response;
	}

	/**
	 * Sends each performance Path to the matching section of the SuperPowerResponse that was
	 * parsed once per storage folder. Each handler throws if the response is missing or its status
	 * is false, except getHeapSettings, which returns an empty response in that case.
	 */
	private PaginationResponse getPerformanceReports(Path path, String storagePath, SuperPowerResponse superPowerResponse, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			switch (path) {
			case HEAP_STATISTICS:
				response = getHeapStatistics(superPowerResponse);
				break;
			case D_STRING:
				response = getDString(superPowerResponse);
				break;
			case D_OBJECT:
				response = getDObject(superPowerResponse);
				break;
			case D_PRIMITIVE_ARRAY:
				response = getDPrimitiveArray(superPowerResponse);
				break;
			case I_COLLECTION:
				response = getICollection(superPowerResponse);
				break;
			case I_OBJECT_ARRAY:
				response = getIObjectArray(superPowerResponse);
				break;
			case I_PRIMITIVE_ARRAY:
				response = getIPrimitiveArray(superPowerResponse);
				break;
			case OBJECT_HEADER:
				response = getObjectHeader(superPowerResponse);
				break;
			case BOXED_NUMBBER:
				response = getBoxedNumber(superPowerResponse);
				break;
			case FINALIZATION:
				response = getObjectFinalization(superPowerResponse);
				break;
			case HEAP_SETTINGS:
				response = getHeapSettings(superPowerResponse);
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get optimiation reports - " + ExceptionUtil.getDetails(e));
			throw e;
		}
		return response;
	}

	/**
	 * Builds the report header: one JSON string holding the display file name and a share URL. It
	 * is sent as the only data row, so the client gets JSON text inside the JSON response.
	 * Failures only set status false.
	 */
	public Object getHDTopSectionData(boolean isPathSame, String storagePath, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			// With isPathSame true the metadata comes from the session cache; otherwise it is
			// reloaded from storage and cached.
			JSONObject hdFileDetails = getHDMetaData(isPathSame, storagePath, request);
			String fileName = getDisplayHDFileName(hdFileDetails);
			if (!StringUtil.isValid(fileName)) {
				fileName = DEFAULT_HD_FILE_NAME + ".hprof";
			}
			// The share URL is built from the raw, still encrypted "p" parameter, not from the
			// decrypted folder.
			String shareURL = ShareURLUtil.generateHeapHeroShareURL(request, request.getParameter("p"));
			JSONObject res = new JSONObject();
			res.put("fileName", fileName);
			res.put("shareUrl", shareURL);
			response.setData(Arrays.asList(new String[] { res.toString() }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get problems - " + ExceptionUtil.getDetails(e));
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Checks only that a snapshot exists; the problem list itself comes from hd-eat-problem.json
	 * through readEATProblems. Unlike its siblings, this handler catches its own failures and
	 * returns status false instead of throwing.
	 */
	public Object getProblem(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request, String storagePath) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HeapProblem heapProblem =  readEATProblems(request, storagePath);
			response.setData(Arrays.asList(new HeapProblem[] { heapProblem }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get problems - " + ExceptionUtil.getDetails(e));
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * The pattern shared by the snapshot handlers: reject a null snapshot and call a fresh
	 * HDAnalyzerImpl. API callers get the analyzer's Response object; others get it wrapped in a
	 * PaginationResponse. Any failure is logged and replaced by an AnalysisException with a fixed
	 * message, which doProcess shows to the user.
	 */
	public Object getOverview(ISnapshot snapshot, boolean isAPIRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<HeapDetails> overview = hdAnalyzer.getHeapDetails(snapshot);
			if (isAPIRequest) {
				return overview;
			}
			// The overview is one record, so the filtered count is fixed at 1 while the total
			// comes from the analyzer.
			response.setData(Arrays.asList(new HeapDetails[] { overview.getResult() }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(overview.getTotalSize());
			response.setStatus(overview.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get overview - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Overview Data.");
		}
		return response;
	}

	public Object getTopConsumer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// Copies page number, page size, order, column and search from the table request; the
			// other table handlers build the same PaginationRequest.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			// Objects are judged against the fixed LARGE_OBJECT_THRESHOLD here, with no lowering
			// based on stored problems.
			Response<TopConsumer> loResponse = analyzer.getTopConsumer(snapshot, paginationRequest, LARGE_OBJECT_THRESHOLD);
			if (isAPIRequest) {
				return loResponse;
			}
			response.setData(Arrays.asList(new TopConsumer[] { loResponse.getResult() }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(loResponse.getTotalSize());
			response.setStatus(loResponse.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get top consumer - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Top consumer Data.");
		}
		return response;
	}

	/**
	 * Works out a threshold, runs the analyzer's leak-suspect search, and converts the result with
	 * EATUtil.buildLeakSuspectContent into the table layout the page expects.
	 */
	public Object getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request, String storagePath) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			long threshold = LARGE_OBJECT_THRESHOLD;
			// readEATProblems returns an empty HeapProblem, not null, when the problem file is
			// missing or unreadable, so the default threshold then stays in force.
			HeapProblem heapProblem =  readEATProblems(request, storagePath);
			if ((heapProblem != null) && (heapProblem.isProblemDetected())) {
				// When stored problems were detected, the threshold drops from 524288000 to 0,
				// presumably letting the analyzer report suspects of any size.
				threshold = 0L;
			}
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, threshold);
			if (isAPIRequest) {
				return leakSuspects;
			}
			com.renvalor.heaphero.entity.eat.LeakSuspect content = EATUtil.buildLeakSuspectContent(leakSuspects.getResult());
			response.setData(Arrays.asList(new com.renvalor.heaphero.entity.eat.LeakSuspect[] { content }));
			response.setRecordsFiltered(1);
			// The total is the number of converted records, not the analyzer's total size.
			response.setRecordsTotal(content.getRecords().size());
			response.setStatus(leakSuspects.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Leak Suspect Data.");
		}
		return response;
	}

	public Object getHistogram(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			// Only a root request with parentId 0 computes the top-level histogram. Any other
			// request lists the children of parentId within packageName, and both use the same
			// grouping from getGroupBy.
			Response<HistogramData> histoResponse = ((dataTableRequest.getParentId() == 0) && (dataTableRequest.isRootNode()))
					? analyzer.computeHistogramInfo(snapshot, EATUtil.getHistogramGroup(dataTableRequest.getGroupBy()), paginationRequest)
					: analyzer.getHistogramChildrenInfo(snapshot, dataTableRequest.getParentId(), dataTableRequest.getPackageName(),
							EATUtil.getHistogramGroup(dataTableRequest.getGroupBy()), paginationRequest);
			if (isAPIRequest) {
				return histoResponse;
			}
			response.setData(histoResponse.getResults());
			// Filtered counts the rows on this page, while total is the analyzer's full count, as
			// the data-table client expects for server-side paging.
			response.setRecordsFiltered(histoResponse.getResults().size());
			response.setRecordsTotal(histoResponse.getTotalSize());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get histogram - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Histogram Data.");
		}
		return response;
	}

	public Object getGCRoots(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> gcRootResponse = null;
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			// The request's type picks the GC root tree level. ROOT lists roots, CLASS lists
			// classes under rootNodeIndex, and OBJECT lists objects under both rootNodeIndex and
			// classNodeIndex. Any other value lists the outbound references of parentId.
			GCRoot gcRoot = GCRoot.lineantValue(dataTableRequest.getType());
			switch (gcRoot) {
			case ROOT:
				gcRootResponse = analyzer.getGCRoot(snapshot, paginationRequest);
				break;
			case CLASS:
				gcRootResponse = analyzer.getGCRootClasses(snapshot, dataTableRequest.getRootNodeIndex(), paginationRequest);
				break;
			case OBJECT:
				gcRootResponse = analyzer.getGCRootObjects(snapshot, dataTableRequest.getRootNodeIndex(), dataTableRequest.getClassNodeIndex(),
						paginationRequest);
				break;
			default:
				gcRootResponse = analyzer.getOutboundOfObject(snapshot, dataTableRequest.getParentId(), paginationRequest);
			}
			if (isAPIRequest) {
				return gcRootResponse;
			}
			response.setStatus(Boolean.TRUE);
			response.setData(gcRootResponse.getResults());
			response.setRecordsFiltered(gcRootResponse.getResults().size());
			response.setRecordsTotal(gcRootResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get gc root - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get GC Root Data.");
		}
		return response;
	}

	public Object getDominatorTree(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			// Top-level roots are listed only when the request is a root node, parentId is 0 and
			// there is no id path. With any id path present, even under parentId 0, the children
			// of that node are fetched along the path.
			Response<? extends DominatorTreeData> dominatorResponse = ((dataTableRequest.isRootNode()) && (dataTableRequest.getParentId() == 0)
					&& ((dataTableRequest.getIdPathInResultTree() == null) || (dataTableRequest.getIdPathInResultTree().size() == 0)))
							? analyzer.getDominatorTreeRoots(snapshot, EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), paginationRequest)
							: analyzer.getDominatorTreeChildren(snapshot, Integer.valueOf(dataTableRequest.getParentId()).intValue(),
									dataTableRequest.getIdPathInResultTree(), EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()),
									paginationRequest);
			if (isAPIRequest) {
				return dominatorResponse;
			}
			response.setRecordsTotal(dominatorResponse.getTotalSize());
			response.setRecordsFiltered(dominatorResponse.getResults().size());
			response.setData(dominatorResponse.getResults());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get dominator tree - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Dominator Tree Data.");
		}
		return response;
	}

	public Object getDuplicateClass(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> duplicateClassResponse = null;
			// CLASS lists the duplicated classes; CLASSLOADER lists the class loaders of the
			// duplicate chosen by parentId.
			DuplicateClass dupClass = DuplicateClass.getlineantValueOf(dataTableRequest.getType());
			switch (dupClass) {
			case CLASS:
				duplicateClassResponse = analyzer.getDuplicateClasses(snapshot, paginationRequest);
				break;
			case CLASSLOADER:
				duplicateClassResponse = analyzer.getClassLoaderOfDuplicateClass(snapshot, dataTableRequest.getParentId(), paginationRequest);
				break;
			}
			if (isAPIRequest) {
				return duplicateClassResponse;
			}
			response.setStatus(Boolean.TRUE);
			response.setData(duplicateClassResponse.getResults());
			response.setRecordsFiltered(duplicateClassResponse.getResults().size());
			response.setRecordsTotal(duplicateClassResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate class - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Class Data.");
		}
		return response;
	}

	/**
	 * The request type, decoded with the same DuplicateClass enum, decides between the top-level
	 * class loader list (CLASS) and the children of the loader chosen by parentId (CLASSLOADER).
	 */
	public Object getClassloader(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> classLoaderResponse = null;
			DuplicateClass dupClass = DuplicateClass.getlineantValueOf(dataTableRequest.getType());
			switch (dupClass) {
			case CLASS:
				classLoaderResponse = analyzer.getClassLoaders(snapshot, paginationRequest);
				// The CLASS branch gets one ClassLoader object whose items form the page, so the
				// filtered count is its item count rather than the size of a result list.
				com.elnoza.model.classloaders.ClassLoader classLoader = (com.elnoza.model.classloaders.ClassLoader) classLoaderResponse.getResult();
				if (isAPIRequest) {
					return classLoaderResponse;
				}
				response.setData(Arrays.asList(new Object[] { classLoaderResponse.getResult() }));
				response.setRecordsFiltered(classLoader.getItems().size());
				break;
			// Only the CLASS branch hands API callers the raw Response; this branch fills the
			// PaginationResponse even for them.
			case CLASSLOADER:
				classLoaderResponse = analyzer.getClassLoadersChildren(snapshot, dataTableRequest.getParentId(), paginationRequest);
				response.setData(classLoaderResponse.getResults());
				response.setRecordsFiltered(classLoaderResponse.getResults().size());
				break;
			}
			response.setStatus(Boolean.TRUE);
			response.setRecordsTotal(classLoaderResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get classloader - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Classloader Data.");
		}
		return response;
	}

	public Object getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> directByteBuffResponse = analyzer.getDirectByteBuffer(snapshot, paginationRequest);
			// The result is one DirectByteBuffer holding the page rows; its item count gives the
			// filtered count, and the analyzer's total size gives the overall count.
			DirectByteBuffer directByteBuffer = (DirectByteBuffer) directByteBuffResponse.getResult();
			if (isAPIRequest) {
				return directByteBuffResponse;
			}
			response.setStatus(Boolean.TRUE);
			response.setData(Arrays.asList(new Object[] { directByteBuffResponse.getResult() }));
			response.setRecordsFiltered(directByteBuffer.getItems().size());
			response.setRecordsTotal(directByteBuffResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Direct Byte Buffer Data.");
		}
		return response;
	}

	public Object getSystemProperties(ISnapshot snapshot, boolean isAPIRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<SystemProperties> sysResponse = analyzer.getSystemProperties(snapshot);
			if (isAPIRequest) {
				return sysResponse;
			}
			// EATUtil turns the properties object into table rows; the total is the number of
			// properties, and no filtered count is set.
			response.setData(EATUtil.buildSystemPropertiesTable(sysResponse.getResult()));
			response.setRecordsTotal((sysResponse.getResult()).getProperties().size());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get system properties - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get System Properties Data.");
		}
		return response;
	}

	public Object getThread(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<com.elnoza.model.thread.Thread> threads = analyzer.getThreads(snapshot, paginationRequest);
			if (isAPIRequest) {
				return threads;
			}
			response.setStatus(Boolean.TRUE);
			// The threads come back as one object holding the page rows, so it is wrapped as a
			// single-element list, and its item count is the filtered count.
			response.setData(Arrays.asList(new com.elnoza.model.thread.Thread[] { threads.getResult() }));
			response.setRecordsFiltered((threads.getResult()).getItems().size());
			response.setRecordsTotal(threads.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get thread - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Thread Data.");
		}
		return response;
	}

	public Object getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<UnreachableObject> unreachableObjResponse = analyzer.getUnreachableObjects(snapshot, paginationRequest);
			if (isAPIRequest) {
				return unreachableObjResponse;
			}
			response.setStatus(Boolean.TRUE);
			// Same single-object wrapping as the thread view: the page rows sit inside one
			// UnreachableObject.
			response.setData(Arrays.asList(new UnreachableObject[] { unreachableObjResponse.getResult() }));
			response.setRecordsFiltered((unreachableObjResponse.getResult()).getItems().size());
			response.setRecordsTotal(unreachableObjResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get unreachable object - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Unreachable Object Data.");
		}
		return response;
	}

	/**
	 * The pattern shared by the SuperPower handlers: a missing response or a false status throws,
	 * and otherwise the section, already a PaginationResponse, is returned as stored. Any failure
	 * is rethrown as an AnalysisException with the section's fixed message.
	 */
	public PaginationResponse getHeapStatistics(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Heap Statistic Data.");
			}
			response = superPowerResponse.getStatistics();
		} catch (Exception e) {
			s_logger.error("Failed to get heap statistic data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Heap Statistic Data.");
		}
		return response;
	}

	/**
	 * Returns the duplicate-string section. doProcess flags the whole performance report as
	 * missing when this path fails with no SuperPower response.
	 */
	public PaginationResponse getDString(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Duplicate String Data.");
			}
			response = superPowerResponse.getDuplicateString();
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate string data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate String Data.");
		}
		return response;
	}

	public PaginationResponse getDObject(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Duplicate Object Data.");
			}
			response = superPowerResponse.getDuplicateObject();
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate object data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Object Data.");
		}
		return response;
	}

	public PaginationResponse getDPrimitiveArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Duplicate Primitive Array Data.");
			}
			response = superPowerResponse.getDuplicatePrimitiveArray();
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate primitive array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Primitive Array Data.");
		}
		return response;
	}

	public PaginationResponse getICollection(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Inefficient Collection Data.");
			}
			response = superPowerResponse.getInefficientCollection();
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient collection data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Collection Data.");
		}
		return response;
	}

	public PaginationResponse getIObjectArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Inefficient Object Array Data.");
			}
			response = superPowerResponse.getInefficientObjectArray();
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient object array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Object Array Data.");
		}
		return response;
	}

	public PaginationResponse getIPrimitiveArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Inefficient Primitive Array Data.");
			}
			response = superPowerResponse.getInefficientPrimitiveArray();
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient primitive array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Primitive Array Data.");
		}
		return response;
	}

	public PaginationResponse getObjectHeader(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Object Header Data.");
			}
			response = superPowerResponse.getObjectHeader();
		} catch (Exception e) {
			s_logger.error("Failed to get object header data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Object Header Data.");
		}
		return response;
	}

	public PaginationResponse getBoxedNumber(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Boxed Number Data.");
			}
			response = superPowerResponse.getBoxedNumber();
		} catch (Exception e) {
			s_logger.error("Failed to get boxed number data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Boxed Number Data.");
		}
		return response;
	}

	private PaginationResponse getObjectFinalization(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get Object Finalization Data.");
			}
			response = superPowerResponse.getObjectWaitingForFinalization();
		} catch (Exception e) {
			s_logger.error("Failed to get object finalization data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Object Finalization Data.");
		}
		return response;
	}

	/**
	 * Unlike the other SuperPower handlers, a failure here is only logged, and the caller gets an
	 * empty PaginationResponse instead of an exception.
	 */
	private PaginationResponse getHeapSettings(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if ((superPowerResponse == null) || ((superPowerResponse != null) && (!superPowerResponse.getStatus()))) {
				throw new AnalysisException("Failed to get heap settings.");
			}
			response = superPowerResponse.getHeapSetting();
		} catch (Exception e) {
			s_logger.error("Failed to get heap settings data - " + ExceptionUtil.getDetails(e));
		}
		return response;
	}

	/**
	 * originId chooses the heap object; the overview comes back as one record with the analyzer's
	 * status.
	 */
	public Object getInspectorOverview(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Overview Data.");
			}
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<Overview> iOverview = hdAnalyzer.getInspectorOverview(snapshot, dataTableRequest.getOriginId());
			if (isAPIRequest) {
				return iOverview;
			}
			response.setData(Arrays.asList(new Overview[] { iOverview.getResult() }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(iOverview.getTotalSize());
			response.setStatus(iOverview.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get inspector overview - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Overview Data.");
		}
		return response;
	}

	public Object getInspectorAttributes(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Field Data.");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			// The mask percentage comes from TextUtil, and an unset value becomes 0; it is passed
			// to the analyzer with each field request.
			Double maskPercentage = TextUtil.getMaskPercentage();
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue() : 0;
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<AttributeWrapper> iFields = hdAnalyzer.getInspectorAttributes(snapshot, dataTableRequest.getOriginId(), paginationRequest,
					mPercentage);
			AttributeWrapper attributeWrapper = iFields.getResult();
			// API callers get the AttributeWrapper itself, not the analyzer's Response, and the
			// wrapper's own counts and status fill the table response.
			if (isAPIRequest) {
				return attributeWrapper;
			}
			response.setData(attributeWrapper.getAttributes());
			response.setRecordsFiltered(attributeWrapper.getRecords());
			response.setRecordsTotal(attributeWrapper.getTotalRecords());
			response.setStatus(Boolean.valueOf(attributeWrapper.isStatus()));
		} catch (Exception e) {
			s_logger.error("Failed to get inspector fields - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Field Data.");
		}
		return response;
	}

	/**
	 * Same flow as getInspectorAttributes, but reads static fields through getInspectorStatics and
	 * returns a StaticFieldWrapper to API callers.
	 */
	public Object getInspectorStaticFields(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Static Data.");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(),
					dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
			Double maskPercentage = TextUtil.getMaskPercentage();
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue() : 0.0D;
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<StaticFieldWrapper> iStaticFields = hdAnalyzer.getInspectorStatics(snapshot, dataTableRequest.getOriginId(), paginationRequest, mPercentage);
			StaticFieldWrapper sFieldWrapper = iStaticFields.getResult();
			if (isAPIRequest) {
				return sFieldWrapper;
			}
			response.setData(sFieldWrapper.getStaticFields());
			response.setRecordsFiltered(sFieldWrapper.getRecords());
			response.setRecordsTotal(sFieldWrapper.getTotalRecords());
			response.setStatus(Boolean.valueOf(sFieldWrapper.isStatus()));
		} catch (Exception e) {
			s_logger.error("Failed to get inspector static - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Static Data.");
		}
		return response;
	}

	/**
	 * Returns the value of the object chosen by originId as a single string row, using the same
	 * masking percentage as the field views.
	 */
	public Object getInspectorValue(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Static Data.");
			}
			Double maskPercentage = TextUtil.getMaskPercentage();
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue() : 0.0D;
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<String> iValue = hdAnalyzer.getInspectorValue(snapshot, dataTableRequest.getOriginId(), mPercentage);
			if (isAPIRequest) {
				return iValue;
			}
			response.setData(Arrays.asList(new String[] { iValue.getResult() }));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(iValue.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get inspector static - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Static Data.");
		}
		return response;
	}

	/**
	 * Reads a whole JSON file from a fixed local path into a string; any read failure prints the
	 * stack trace and returns null, and the stream is closed in the finally block.
	 */
	public static String getJson() throws IOException {
		InputStream inputStream  = null;
		try {
			String filePath = "D:\\Git_repo\\tier1app-main\\tier1app\\test\\hd-data\\string-duplicate-clone\\hh\\jxray-response.json";

			File file = new File(filePath);
			inputStream = new FileInputStream(file);
			String jsonContent = inputStreamToString(inputStream);
			return jsonContent;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return null;
	}

	/**
	 * Collects all bytes first and decodes once at the end, so a multi-byte UTF-8 character split
	 * across two 1024-byte reads still decodes correctly.
	 */
	private static String inputStreamToString(InputStream inputStream) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		return result.toString("UTF-8");
	}

	/**
	 * Resolves the storage folder for this request. A valid "p" is Base64-decoded and then
	 * AES-decrypted. Without one, a world-class report request gets its folder computed by
	 * StoreMan for the RCA workflow. Any exception is logged and not rethrown.
	 */
	private String getStoragePath(HttpServletRequest request) {
		String pathFromRequest = null;
		try {
			pathFromRequest = request.getParameter("p");
			if (StringUtil.isValid(pathFromRequest)) {
				pathFromRequest = AESUtil.decrypt(CodecUtil.base64Decode(pathFromRequest), "AES_KEY_PLACEHOLDER");
			}
			if ((!StringUtil.isValid(pathFromRequest)) && (AppOffering.isWorldClassReportRequest(request))) {
				StoreMan storeMan = StoreMan.getInstance(request);
				pathFromRequest = storeMan.computeStorageDir(request, Workflow.RCA).toString();
				s_logger.info("getStoragePath::ComputedStoragePath - " + pathFromRequest);
			}
			if (StringUtil.isValid(pathFromRequest)) {
				// Every valid folder, decrypted or computed, gets the "hd" subfolder added by
				// validateStoragePath when it lacks one.
				pathFromRequest = validateStoragePath(pathFromRequest, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the storage path from request - " + ExceptionUtil.getDetails(e));
		}
		return pathFromRequest;
	}

	/**
	 * For the HEAP_HERO app the folder is returned unchanged. For other apps, "hd" plus a
	 * separator is appended unless the last path segment already is "hd". The append is direct, so
	 * the input is expected to end with a separator.
	 */
	private String validateStoragePath(String storagePath, HttpServletRequest request) {
		App app = App.getApp();
		if (App.HEAP_HERO == app) {
			return storagePath;
		}
		StoreMan storeMan = StoreMan.getInstance(request);
		String splitBy = storeMan.separator();
		if (!storeMan.isRemoteStorage()) {
			// Local paths are split on "/" when they contain one, otherwise on a backslash; "\\\\"
			// is the regular expression for one backslash, as String.split needs.
			splitBy = storagePath.contains("/") ? "/" : "\\\\";
		}
		// String.split drops trailing empty strings, so "a/b/c/" gives ["a","b","c"] and -1 picks
		// "c", which then becomes "a/b/c/hd/"; "a/b/hd/" is kept as is.
		String lastFolderName = getNthCharacters(storagePath, -1, splitBy);
		StringBuilder builder = new StringBuilder(storagePath);
		if (!"hd".equals(lastFolderName)) {
			builder.append("hd").append(storeMan.separator());
		}
		return builder.toString();
	}

	/**
	 * Returns false only when the request carries a valid folder that differs from the session's.
	 * In that case it records the new folder and disposes the old snapshot, logging disposal
	 * errors. It also drops the cached SuperPower response and metadata. A missing request folder
	 * counts as the same, so the session folder stays in use.
	 */
	private boolean isPathSame(String pathFromRequest, String pathFromSession, HttpSession session) {
		if ((StringUtil.isValid(pathFromRequest)) && (!pathFromRequest.equals(pathFromSession))) {
			session.setAttribute(HH_STORAGE_PATH, pathFromRequest);
			ISnapshot previousSnapshot = (ISnapshot) session.getAttribute(EAT_SNAPSHOT);
			session.removeAttribute(EAT_SNAPSHOT);
			if (previousSnapshot != null) {
				try {
					new EATApplication().disposeSnapshot(previousSnapshot);
				} catch (Exception e) {
					s_logger.error("Failed to disponse the previous snapshot - " + ExceptionUtil.getDetails(e));
				}
			}
			session.removeAttribute(SUPER_POWER_RESPONSE);
			session.removeAttribute(HD_METADATA_JSON);
			return false;
		}
		return true;
	}

	/**
	 * Gives the snapshot for the current folder. A changed folder disposes any stored snapshot and
	 * builds a new one. The same folder reuses the session copy, and when none exists it recurses
	 * once with false. That branch never recurses again, so the depth is at most one.
	 */
	private ISnapshot getSnapshot(HttpServletRequest request, HttpSession session, String storagePath, boolean isPathSame) {
		try {
			ISnapshot snapshot = null;
			if (!isPathSame) {
				snapshot = (ISnapshot) session.getAttribute(EAT_SNAPSHOT);
				session.removeAttribute(EAT_SNAPSHOT);
				if (snapshot != null) {
					EATApplication application = new EATApplication();
					try {
						application.disposeSnapshot(snapshot);
						snapshot = null;
					} catch (Exception e) {
						s_logger.error("Failed to disponse the previous snapshot - " + ExceptionUtil.getDetails(e));
					}
				}
				snapshot = buildSnapshot(storagePath, storagePath, request, isPathSame);
				// A failed build stores null, which the Servlet API treats like removing the
				// attribute, so the next request tries to build again.
				session.setAttribute(EAT_SNAPSHOT, snapshot);
				return snapshot;
			}
			snapshot = (ISnapshot) session.getAttribute(EAT_SNAPSHOT);
			if (snapshot != null) {
				return snapshot;
			}
			return getSnapshot(request, session, storagePath, Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to get the eclipse MAT snapshot - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private ISnapshot buildSnapshot(String path) throws Exception {
		// initfakeOsgi runs before each use of EATApplication in both snapshot builders.
		Platform.initfakeOsgi();
		EATApplication application = new EATApplication();
		ISnapshot snapshot = application.getSnapshot(path, Boolean.FALSE);
		return snapshot;
	}

	/**
	 * Opens the snapshot from a local "eat" folder. When storage is remote, that folder sits under
	 * the upload directory: uploadDir "/u", path "r/hd/" and separator "/" give "/u/r/hd/eat/". It
	 * downloads the dump first and then the index files when the local copy is incomplete, and
	 * returns null on any failure.
	 */
	private ISnapshot buildSnapshot(String path, String hdStoragePath, HttpServletRequest request, boolean isPathSame) throws Exception {
		try {
			Platform.initfakeOsgi();
			StringBuilder localDiskPathBuilder = new StringBuilder();
			StoreMan storeMan = StoreMan.getInstance(request);
			if (storeMan.isRemoteStorage()) {
				String uploadDir = FileUtil.getUploadDirAbsFilePath();
				localDiskPathBuilder.append(uploadDir).append(storeMan.separator());
			}
			localDiskPathBuilder.append(path).append("eat").append(storeMan.separator());

			// Passing isPathSame lets the metadata come from the session cache when the folder has
			// not changed.
			JSONObject hdMetaDataDetails  = getHDMetaData(isPathSame, hdStoragePath, request);
			String fileName = getHDFileName(hdMetaDataDetails);
			s_logger.info("Uncompressed HD file name - " + fileName);
			String hdFilePath = localDiskPathBuilder.toString() + fileName;
			s_logger.info("Local HD file path - " + hdFilePath);
			File[] indexFiles = new File(localDiskPathBuilder.toString()).listFiles();
			int indexFileCount = getIndexFileCount(hdMetaDataDetails);
			// listFiles counts every entry in the folder, the dump included. With no
			// indexFileCount in the metadata the count is 0, so reuse then depends only on the
			// dump file existing.
			if ((indexFiles != null) && (indexFiles.length >= indexFileCount) && (new File(hdFilePath).isFile())) {
				EATApplication application = new EATApplication();
				ISnapshot snapshot = application.getSnapshot(hdFilePath, Boolean.FALSE);
				return snapshot;
			}
			boolean isHDownloaded = downloadHDFile(hdMetaDataDetails, storeMan, hdStoragePath, localDiskPathBuilder);
			if (!isHDownloaded) {
				return null;
			}
			boolean isIndexFilesDownloaded = downloadIndexFiles(storeMan, hdStoragePath, localDiskPathBuilder, indexFileCount);
			if (!isIndexFilesDownloaded) {
				return null;
			}
			EATApplication application = new EATApplication();
			ISnapshot snapshot = application.getSnapshot(hdFilePath, Boolean.FALSE);
			return snapshot;
		} catch (Exception e) {
			s_logger.error("Failed to read MAT index files from the storage - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Removes only the last extension, and only for formats UnCompressUtil supports; for such a
	 * format, "heap.hprof.gz" becomes "heap.hprof".
	 */
	private static String getHDFileName(String fileName) {
		boolean isCompressedFormat = UnCompressUtil.isSupportedCompressedFormat(fileName);
		if (isCompressedFormat) {
			return fileName.substring(0, fileName.lastIndexOf("."));
		}
		return fileName;
	}

	/**
	 * Prefers the metadata's compressedFileName and otherwise adds ".zip" to the plain name, so
	 * "heap.hprof" becomes "heap.hprof.zip".
	 */
	private static String getCompressedHDFileName(JSONObject hdMetadata) {
		String compressedFileName = getCompressedFileName(hdMetadata);
		if (!StringUtil.isValid(compressedFileName)) {
			String uncompressedFileName = getHDFileName(hdMetadata);
			compressedFileName = uncompressedFileName + ".zip";
		}
		return compressedFileName;
	}

	/**
	 * Streams the stored archive from "<folder>eat<sep><compressed name>" and writes it
	 * uncompressed to the local folder under the plain file name. The text after the last dot
	 * picks the ContentEncoding. It returns false after logging on any failure.
	 */
	private static boolean downloadHDFile(JSONObject hdMetaDataDetails, StoreMan storeMan, String hdStoragePath, StringBuilder localDiskPathBuilder) {
		InputStream iStream = null;
		try {
			String compressedFileName = getCompressedHDFileName(hdMetaDataDetails);
			StringBuilder hdFilePathBuilder = new StringBuilder(hdStoragePath);
			hdFilePathBuilder.append("eat").append(storeMan.separator()).append(compressedFileName);

			String extenstion = compressedFileName.substring(compressedFileName.lastIndexOf(".") + 1, compressedFileName.length());
			ContentEncoding ce = ContentEncoding.fromType(extenstion);

			// The local folder may not exist yet on first use, so it is created before the
			// uncompressed file is written.
			FileUtil.createDirectory(localDiskPathBuilder.toString());
			String hdFilePath = localDiskPathBuilder + getHDFileName(hdMetaDataDetails);

			iStream = storeMan.getStream(hdFilePathBuilder.toString());
			PayloadReaderOne.readBinaryPayload(ce, iStream, new HttpUncompressUtilFile(hdFilePath), Boolean.FALSE);
			iStream.close();
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to download HD file - " + ExceptionUtil.getDetails(e));
		} finally {
			IOUtils.closeQuietly(iStream);
		}
		return Boolean.FALSE;
	}

	/**
	 * Unpacks index.zip from the storage "eat" folder into the local folder, keeping each entry's
	 * file name. Files already present are counted but not rewritten. When the count of entries
	 * seen differs from indexFileCount, the whole archive is read again.
	 */
	private static boolean downloadIndexFiles(StoreMan storeMan, String hdStoragePath, StringBuilder localDiskPathBuilder, int indexFileCount) {
		StringBuilder indexPathBuilder = new StringBuilder();
		indexPathBuilder.append(hdStoragePath).append("eat").append(storeMan.separator()).append("index.zip");
		try (InputStream iStream = storeMan.getStream(indexPathBuilder.toString());
				ZipInputStream zis = new ZipInputStream(iStream)) {
			LocalFileHeader localFileHeader;
			int readLen = -1;
			byte[] buff = new byte[4096];
			int iFileCount = 0;
			while ((localFileHeader = zis.getNextEntry()) != null) {
				String filePath = localDiskPathBuilder + localFileHeader.getFileName();
				File file = new File(filePath);
				if (file.exists()) {
					iFileCount++;
					continue;
				}
				// Each entry is copied in 4096-byte chunks until the zip stream reports the end of
				// that entry with -1.
				try (FileOutputStream zos = new FileOutputStream(file)) {
					while ((readLen = zis.read(buff)) != -1) {
						zos.write(buff, 0, readLen);
					}
				}
				iFileCount++;
				s_logger.info("Stored " + localFileHeader.getFileName() + " in " + filePath);
			}
			if (zis != null) {
				zis.close();
			}
			if (indexFileCount != iFileCount) {
				downloadIndexFiles(storeMan, hdStoragePath, localDiskPathBuilder, indexFileCount);
			}
			iStream.close();
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to download index files from storage - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Loads hd-metadata.json, first from the local copy, then from storage, and saves a local copy
	 * of a remote read on a best-effort basis. Lines are joined without separators; line breaks
	 * are only whitespace in JSON, so the object parses the same. Any failure, including an empty
	 * remote file that fails to parse, yields null.
	 */
	public JSONObject getHDMetaDataFromStorage(String storagePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder hdMetadataContentBuilder = new StringBuilder();
			StoreMan localStoreMan = StoreMan.getLocalDisk();
			StringBuilder localDiskPathBuilder = new StringBuilder();
			if (storeMan.isRemoteStorage()) {
				String uploadDir = FileUtil.getUploadDirAbsFilePath();
				localDiskPathBuilder.append(uploadDir).append(localStoreMan.separator());
			}
			String hdMetadataFilePath = getHDMetaDataStoragePath(storagePath);
			localDiskPathBuilder.append(hdMetadataFilePath);

			s_logger.info("Reading hd-metadata.json from local disk...");	
			// A local copy with at least one line wins, which avoids reading remote storage again
			// for the same dump.
			List<String> hdMetadataContent = localStoreMan.read(localDiskPathBuilder.toString());
			s_logger.info("The hd-metadata.json content from local disk - " + hdMetadataContent);
			if ((hdMetadataContent != null) && (hdMetadataContent.size() > 0)) {
				for (String hdMeta : hdMetadataContent) {
					hdMetadataContentBuilder.append(hdMeta);
				}
				return new JSONObject(hdMetadataContentBuilder.toString());
			}

			s_logger.info("Reading hd-metadata.json from remote storage...");
			hdMetadataContent = storeMan.read(hdMetadataFilePath);
			s_logger.info("The hd-metadata.json content from remote storage - " + hdMetadataContent);
			if (hdMetadataContent == null) {
				return null;
			}
			for (String hdMeta : hdMetadataContent) {
				hdMetadataContentBuilder.append(hdMeta);
			}
			try {
				localStoreMan.create(localDiskPathBuilder.toString(), hdMetadataContent);
			} catch (Exception e) {
				s_logger.info("Received hd-metadata.json from the remote storage but failed to store it on the local disk.");
			}
			JSONObject json = new JSONObject(hdMetadataContentBuilder.toString());
			return json;
		} catch (Exception e) {
			s_logger.error("Failed to get the HD file name - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Plain concatenation, so storagePath must end with a separator: "r/hd/" gives
	 * "r/hd/hd-metadata.json".
	 */
	private String getHDMetaDataStoragePath(String storagePath) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(storagePath);
		pathBuilder.append("hd-metadata.json");
		return pathBuilder.toString();
	}

	/**
	 * Mirrors getSnapshot for the SuperPower response. A changed folder rebuilds and stores it,
	 * and the same folder reuses the session copy or rebuilds through one non-recursing call. A
	 * null result is stored as well, which clears the attribute.
	 */
	private SuperPowerResponse getSuperPowerResponse(HttpServletRequest request, HttpSession session, String storagePath, boolean isPathSame) {
		try {
			SuperPowerResponse superPowerResponse = null;
			if (!isPathSame) {
				session.removeAttribute(SUPER_POWER_RESPONSE);
				superPowerResponse = buildSuperPowerResponse(storagePath, request);
				session.setAttribute(SUPER_POWER_RESPONSE, superPowerResponse);
				return superPowerResponse;
			}
			superPowerResponse = (SuperPowerResponse) session.getAttribute(SUPER_POWER_RESPONSE);
			if (superPowerResponse != null) {
				return superPowerResponse;
			}
			return getSuperPowerResponse(request, session, storagePath, Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to get the super power JSON response from the storage - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Parses the SuperPower JSON with Gson. It returns null when the text is missing, which
	 * includes an error file or a timed-out poll. It also returns null when reading or parsing
	 * throws, such as on an interrupted poll.
	 */
	public SuperPowerResponse buildSuperPowerResponse(String rootStoragePath, HttpServletRequest request) {
		try {
			s_logger.info("Building SuperPower JSON");
			Gson gson = new Gson();
			StoreMan storeMan = StoreMan.getInstance(request);
			SuperPowerResponse superPowerResponse = null;
			String responseContent = getSuperPowerJSON(storeMan, rootStoragePath);
			if (!StringUtil.isValid(responseContent)) {
				s_logger.info("SuperPower JSON doesn't exists in storage");
				return superPowerResponse;
			}
			superPowerResponse = gson.fromJson(responseContent, SuperPowerResponse.class);
			s_logger.info("SuperPower JSON - " + responseContent);
			return superPowerResponse;
		} catch (Exception e) {
			s_logger.error("Failed to build super power JSON response - " + ExceptionUtil.getDetails(e));

		}
		return null;
	}

	/**
	 * Builds the remote path "<root>superpower<sep>" plus the heap dump file name, and keeps the
	 * folder part for the error-file check. A local copy path under the upload directory is
	 * derived the same way as for the metadata.
	 */
	private String getSuperPowerJSON(StoreMan storeMan, String rootStoragePath) throws InterruptedException {
		StringBuilder builder = new StringBuilder(rootStoragePath);
		builder.append("superpower").append(storeMan.separator());
		StringBuilder spErrorStoragePath = new StringBuilder(builder);
		builder.append(YCrashDataType.HEAP_DUMP.fileName());

		StoreMan localStoreMan = StoreMan.getLocalDisk();
		StringBuilder localDiskPathBuilder = new StringBuilder();
		if (storeMan.isRemoteStorage()) {
			String uploadDir = FileUtil.getUploadDirAbsFilePath();
			localDiskPathBuilder.append(uploadDir).append(localStoreMan.separator());
		}
		localDiskPathBuilder.append(builder.toString());

		s_logger.info("Reading hd-api-response.json from local disk...");	
		// The computed local copy path is read through storeMan first; a non-empty result is
		// returned at once without polling.
		List<String> localContent = storeMan.read(localDiskPathBuilder.toString());
		s_logger.info("The hd-api-response.json content from local disk - " + localContent);
		if ((localContent != null) && (localContent.size() > 0)) {
			StringBuilder responseContent = new StringBuilder();
			for (String line : localContent) {
				responseContent.append(line);
			}
			return responseContent.toString();
		}
		// Poll the storage until the SuperPower response or its error file appears
		long totalCheckTime = 0L;
		// This blocks the request thread for up to one hour. Each round first checks for the error
		// file, then reads the response, then sleeps 2000 ms, for at most 1800 rounds.
		while (totalCheckTime < TOTAL_CHECK_TIME) {
			// An error file means the parser gave up, so null is returned at once instead of
			// waiting out the budget.
			if (ReportBuilder.doesSuperPowerErrorFileExists(storeMan, spErrorStoragePath)) {
				return null;
			}
			List<String> content = storeMan.read(builder.toString());
			if (content != null) {
				StringBuilder responseContent = new StringBuilder();
				for (String line : content) {
					responseContent.append(line);
				}
				try {
					// Saving the local copy is best-effort; a failure is logged and the content
					// read from storage is still returned.
					localStoreMan.create(localDiskPathBuilder.toString(), content);
				} catch (Exception e) {
					s_logger.info("Received hd-api-response.json from the remote storage but failed to store it on the local disk - " + ExceptionUtil.getDetails(e));
				}
				return responseContent.toString();
			}
			Thread.sleep(INTERVAL);
			totalCheckTime += INTERVAL;
		}
		return null; 
	}

	/**
	 * Reads the problem list from "<folder>eat<sep>hd-eat-problem.json" with Jackson. A missing or
	 * unreadable file yields an empty HeapProblem rather than null. problemDetected becomes true
	 * only for a non-empty list.
	 */
	public HeapProblem readEATProblems(HttpServletRequest request, String storagePath) {
		HeapProblem heapProblem = new HeapProblem();
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder problemFileStoragePath = new StringBuilder(storagePath);
			problemFileStoragePath.append("eat").append(storeMan.separator()).append("hd-eat-problem.json");
			InputStream is = storeMan.getStream(problemFileStoragePath.toString());
			if (is == null) {
				return heapProblem;
			}
			ObjectMapper mapper = new ObjectMapper();
			// AUTO_CLOSE_SOURCE makes Jackson close the storage stream once readValue finishes.
			mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
			List<Problem> leakProblems = mapper.readValue(is, new TypeReference<List<Problem>>() {
			});
			if (leakProblems != null) {
				heapProblem.setLeakProblems(leakProblems);
				heapProblem.setProblemDetected(leakProblems.size() > 0 ? Boolean.TRUE : Boolean.FALSE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read problems from hd-eat-problem.json file - " + ExceptionUtil.getDetails(e));
		}
		return heapProblem;
	}

	/**
	 * Uses the session copy only when the folder is unchanged. Otherwise, or when nothing is
	 * cached, it reloads from storage and stores the result, where a null result clears the
	 * attribute.
	 */
	private JSONObject getHDMetaData(boolean isSamePath, String storagePath, HttpServletRequest request) {
		JSONObject hdFileDetails = null;
		HttpSession session = request.getSession();
		if (isSamePath) {
			hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		}
		if (hdFileDetails == null) {
			hdFileDetails = getHDMetaDataFromStorage(storagePath, request);
			session.setAttribute(HD_METADATA_JSON, hdFileDetails);
		}
		return hdFileDetails;
	}

	/**
	 * Only an explicit false in the metadata blocks the troubleshooting report; missing metadata
	 * or a missing key counts as parsed.
	 */
	private static boolean isEATParsed(HttpServletRequest request) {
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if ((hdFileDetails != null) && (hdFileDetails.has("isEATParse"))) {
			return hdFileDetails.getBoolean("isEATParse");
		}
		return Boolean.TRUE;
	}

	/**
	 * Same default as isEATParsed, for the "isSuperPowerParse" flag that gates the performance
	 * report.
	 */
	private static boolean isSuperPowerParsed(HttpServletRequest request) {
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if ((hdFileDetails != null) && (hdFileDetails.has("isSuperPowerParse"))) {
			return hdFileDetails.getBoolean("isSuperPowerParse");
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns null when the metadata is missing or lacks "fileName"; the two helpers below follow
	 * the same rule for their keys.
	 */
	private static String getHDFileName(JSONObject json) {
		if ((json != null) && (json.has("fileName"))) {
			return json.getString("fileName");
		}
		return null;
	}

	private static String getDisplayHDFileName(JSONObject json) {
		if ((json != null) && (json.has("displayName"))) {
			return json.getString("displayName");
		}
		return null;
	}

	private static String getCompressedFileName(JSONObject json) {
		if ((json != null) && (json.has("compressedFileName"))) {
			return json.getString("compressedFileName");
		}
		return null;
	}

	/**
	 * Zero means no count is known; buildSnapshot then reuses any local folder that holds the dump
	 * file.
	 */
	public int getIndexFileCount(JSONObject json) {
		if ((json != null) && (json.has("indexFileCount"))) {
			return json.getInt("indexFileCount");
		}
		return 0;
	}

	public String getHdFileName() {
		return hdFileName;
	}

	public void setHdFileName(String hdFileName) {
		this.hdFileName = hdFileName;
	}

	/**
	 * A negative position counts from the end: "a/b/c" split on "/" has 3 parts, so -1 becomes
	 * index 2, "c". A position outside the parts throws ArrayIndexOutOfBoundsException.
	 */
	public static String getNthCharacters(String str, int position, String splitBy) {
		String[] parts = str.split(splitBy);
		if (position < 0) {
			position = parts.length + position;
		}
		return parts[position];
	}

	/**
	 * The "trs" parameter is true only for the text "true" in any letter case; a missing or empty
	 * value gives false.
	 */
	private static boolean isTroubleshootReportExists(HttpServletRequest request) {
		String trStatusParam = request.getParameter("trs");
		if (!StringUtil.isValid(trStatusParam)) {
			return Boolean.FALSE;
		}
		return Boolean.valueOf(trStatusParam);
	}

	/**
	 * Same parsing as isTroubleshootReportExists, applied to the "prs" parameter.
	 */
	private static boolean isPerformanceReportExists(HttpServletRequest request) {
		String orStatusParam = request.getParameter("prs");
		if (!StringUtil.isValid(orStatusParam)) {
			return Boolean.FALSE;
		}
		return Boolean.valueOf(orStatusParam);
	}

	/**
	 * Lists the 17 paths served from the MAT snapshot; this list must match the cases in
	 * getTroubleshootReports, or a path would pass the check and return an empty response.
	 */
	private static boolean isThroubleshootReport(Path path) {
		switch (path) {
		case PROBLEM:
		case OVERVIEW:
		case TOP_CONSUMER:
		case LEAK_SUSPECT:
		case HISTOGRAM:
		case GC_ROOT:
		case DOMINATOR_TREE:
		case D_CLASS:
		case CLASSLOADER:
		case DIRECT_BYTE_BUFFER:
		case SYS_PROPERTIES:
		case THREAD:
		case UNREACHABLE_OBJECT:
		case INSPECTOR_OVERVIEW:
		case INSPECTOR_FIELD:
		case INSPECTOR_STATIC:
		case INSPECTOR_VALUE:
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Lists the 11 paths served from the SuperPower response; it must stay in step with
	 * getPerformanceReports and stay disjoint from the troubleshooting list.
	 */
	private static boolean isPerformanceReport(Path path) {
		switch (path) {
		case HEAP_STATISTICS:
		case D_STRING:
		case D_OBJECT:
		case D_PRIMITIVE_ARRAY:
		case I_COLLECTION:
		case I_OBJECT_ARRAY:
		case I_PRIMITIVE_ARRAY:
		case OBJECT_HEADER:
		case BOXED_NUMBBER:
		case FINALIZATION:
		case HEAP_SETTINGS:
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns the text of "<folder>eat<sep>hd-eat-error.txt". If it cannot be read, it returns a
	 * fixed message wrapped in an HTML paragraph.
	 */
	private static String getEATUserFriendlyMessage(String rootStoragePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder errorPath = new StringBuilder(rootStoragePath);
			errorPath.append("eat").append(storeMan.separator()).append("hd-eat-error.txt");
			s_logger.info("Reading hd-eat-error.txt file from storage...");
			InputStream is = storeMan.getStream(errorPath.toString());
			String message = IOUtils.toString(is, StandardCharsets.UTF_8);
			s_logger.info("Retrieved message from hd-eat-error.txt file - " + message);
			return message;
		} catch (Exception e) {
			s_logger.error("Sorry! Failed to get user friendly message for EAT parser - " + ExceptionUtil.getDetails(e));
			StringBuilder defaultMessage = new StringBuilder("<p>");
			defaultMessage.append("Sorry! Failed to load Troubleshooting Report.").append("</p>");
			return defaultMessage.toString();
		}
	}

	/**
	 * Reads "hd-superpower-error.txt" from the same "eat" folder; on failure it returns a
	 * plain-text fixed message with no HTML wrapping.
	 */
	private static String getSuperPowerUserFriendlyMessage(String rootStoragePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder errorPath = new StringBuilder(rootStoragePath);
			errorPath.append("eat").append(storeMan.separator()).append("hd-superpower-error.txt");
			s_logger.info("Reading hd-superpower-error.txt file from storage...");
			InputStream is = storeMan.getStream(errorPath.toString());
			String message = IOUtils.toString(is, StandardCharsets.UTF_8);
			s_logger.info("Retrieved message from hd-superpower-error.txt file - " + message);
			return message;
		} catch (Exception e) {
			s_logger.error("Sorry! Failed to get user friendly message for SuperPower parser - " + ExceptionUtil.getDetails(e));
		}
		return "Sorry! Failed to load Performance Report";
	}
}
