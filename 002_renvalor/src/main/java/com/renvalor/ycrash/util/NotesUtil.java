/*
 * Counts problems in GC, thread-dump and heap analysis JSON responses and records each count as an
 * "error=count" line in a crash record's notes file. GC and thread-dump counts are appended. A
 * heap count replaces the earlier heap line when there is one. The write methods log and swallow
 * failures, while writeErrorCountToNotes lets exceptions reach its caller.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class NotesUtil {
	
	private static final Logger s_logger = LogManager.getLogger(NotesUtil.class);
	
	public static void writeGCErrorCount(StoreMan storeMan, List<String> dumpLines, StringBuilder storageFolder) {
		try {
			// Only the first line is parsed as JSON; null or empty input writes nothing, but a
			// response with no problems still writes a count of zero.
			if ((dumpLines == null) || dumpLines.isEmpty()) {
				return;
			}
			
			Gson gson = new Gson();
			GCEasyJSONResponse gcResponse = gson.fromJson(dumpLines.get(0), GCEasyJSONResponse.class);
			int errorCount = (gcResponse.getProblem() != null) ? gcResponse.getProblem().size() : 0;
			
			writeErrorCountToNotes(storeMan, NotesParser.ErrorType.GC_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write gcError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}
	

	public static void writeTDErrorCount(StoreMan storeMan, List<String> dumpLines, StringBuilder storageFolder) {
		try {
			if ((dumpLines == null) || dumpLines.isEmpty()) {
				return;
			}
			
			Gson gson = new Gson();
			FastThreadJSONResponse tdResponse = gson.fromJson(dumpLines.get(0), FastThreadJSONResponse.class);
			int errorCount = computeTDResponseErrorCount(tdResponse);
			
			writeErrorCountToNotes(storeMan, NotesParser.ErrorType.TD_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write tdError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Adds the top-level problem count to each report's problem count; for example, 2 top-level
	 * plus reports with 1 and 3 gives 6. If a failure occurs partway, the sum reached so far is
	 * returned.
	 */
	private static int computeTDResponseErrorCount(FastThreadJSONResponse tdResponse) {
		int errorCount = 0;
		try {
			if (tdResponse.getProblem() != null) {
				errorCount = errorCount + tdResponse.getProblem().size();
			}
			
			ThreadDumpReport tdReport;
			for (ListIterator<ThreadDumpReport> dumpReportIter = tdResponse.getThreadDumpReport().listIterator(); dumpReportIter.hasNext();) {
				tdReport = dumpReportIter.next();
				if (tdReport.getProblem() != null) {
					errorCount = errorCount + tdReport.getProblem().size();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute TD Response problem count: " + ExceptionUtil.getDetails(e));
		}
		
		return errorCount;
	}
	
	public static void writeHeapErrorCount(StoreMan storeMan, String heapJson, StringBuilder storageFolder) {
		try {
			// Input that StringUtil rejects writes nothing.
			if (!StringUtil.isValid(heapJson)) {
				return;
			}
			
			Gson gson = new Gson();
			HeapHeroJSONResponse heapResponse = gson.fromJson(heapJson, HeapHeroJSONResponse.class);
			int errorCount = computeHeapResponseErrorCount(heapResponse);
			
			writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write heapError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}
	

	/**
	 * A zero count writes nothing here, unlike the GC and thread-dump paths.
	 */
	public static void writeHeapErrorCount(StoreMan storeMan, int problemsCount, HDMetaData hdMetaData, HttpServletRequest request) {
		try {
			if (problemsCount == 0) {
				return;
			}

			// A mock child request carries ts, de, app and apiKey derived from the original
			// request, so that computeStorageDir resolves the RCA folder that matches the heap
			// dump's timestamp.
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			String tsRequest = CalendarIncidentBuilder.getTimestamp(request, hdMetaData);
			childRequest.setParameter("ts", tsRequest);
			childRequest.setParameter("de", CalendarIncidentBuilder.getDevice(request));
			childRequest.setParameter("app", StoreMan.appName(request.getParameter("app")));
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));

			String dirPath = storeMan.computeStorageDir(childRequest, Workflow.RCA).toString();

			writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemsCount, new StringBuilder(dirPath));
		} catch (Exception e) {
			s_logger.error("Failed to write heap problem count in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Counts the problem list plus one for each large object that has a problem; for example, 3
	 * problems and 2 flagged objects give 5.
	 */
	private static int computeHeapResponseErrorCount(HeapHeroJSONResponse heapResponse) {
		int errorCount = 0;
		try {			
			errorCount = (heapResponse.getProblems() != null) ? heapResponse.getProblems().size() : 0;
			
			ObjectType objectType;
			List<ObjectType> largeObjects = heapResponse.getLargeObjects();
			if (largeObjects == null) {
				return errorCount;
			}
			for (ListIterator<ObjectType> objIter = largeObjects.listIterator(); objIter.hasNext();) {
				objectType = objIter.next();
				errorCount = errorCount + ((objectType.getProblem() != null) ? 1 : 0);
			}
		} catch (Exception e) {
			s_logger.error("Failed to computeHeapResponseErrorCount(): " + ExceptionUtil.getDetails(e));
		}
		
		return errorCount;
	}
	
	public static void writeErrorCountToNotes(StoreMan storeMan, NotesParser.ErrorType errorType, int errorCount, StringBuilder storageFolder) {
		// Each entry is one line ending in a newline, such as a count of 4 giving the error name
		// followed by "=4".
		String errorString = errorType.getError() + "=" + errorCount + '\n';
		String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageFolder, YCrashDataType.NOTES);
		// Non-heap entries are appended, so repeated calls leave repeated lines.
		if (NotesParser.ErrorType.HEAP_ERROR != errorType) {
			storeMan.createOrAppend(notesFilePath, Arrays.asList(errorString));
			return;
		}
		
		// Heap error replaces any earlier heap error entry instead of appending
		List<String> content = storeMan.read(notesFilePath);
		// A missing notes file is treated as empty, so the heap line becomes its only content.
		if (content == null) {
			content = new ArrayList<String>();
		}
		if (isNotesContainsHeapError(content)) {
			ListIterator<String> iterator = content.listIterator();
			String note;
			while (iterator.hasNext()) {
				note = iterator.next();
				if (note.contains(errorType.getError())) {
					// Removing and then adding through the iterator puts the new line at the old
					// line's position; only the first matching line is replaced.
					iterator.remove();
					iterator.add(errorString);
					break;
				}
			}
		} else {
			content.add(errorString);
		}
		// The whole list is written back, which is how the heap line replaces the earlier one
		// instead of appending.
		storeMan.create(notesFilePath, content);
	}

	/**
	 * Matches by substring, so any line containing the heap error name counts.
	 */
	private static boolean isNotesContainsHeapError(List<String> notes) {
		if (notes == null) {
			return Boolean.FALSE;
		}
		for (String note : notes) {
			if (note.contains(NotesParser.ErrorType.HEAP_ERROR.getError())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
