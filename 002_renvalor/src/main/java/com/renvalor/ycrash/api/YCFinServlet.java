/*
 * Handles GET and POST alike. After the API key check, it locates the incident's storage folder.
 * Only on the first call for that folder does it raise the month's incident count, append it to
 * the notes as IC, insert the report data and run the notification rules. Every authorised call,
 * first or repeated, answers with the report page URL, and any exception is logged and answered as
 * a processing failure.
 */
package com.renvalor.ycrash.api;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.NotificationEngine;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Closes the incident of the apiKey, de, app and ts parameters once its artifacts have been sent:
 * the first close counts it in the month's incident tracker and writes that count (IC) to its
 * notes, and mails the addresses of the notification rules it matches. Answers
 * {"dashboardReportURL": the incident's report page}.
 */
public class YCFinServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);

	/**
	 * A single static lock shared by all incidents. It makes the read-check-append of IC one step
	 * within this JVM, so two concurrent closes of one incident count it only once, at the cost of
	 * serialising all closes.
	 */
	private static final Object IC_LOCK = new Object();

	public static final String DASHBOARD_REPORT_URL = "dashboardReportURL";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		AcceptType acceptType = APIServlet.acceptType(request);
		try {
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, YCReceiverServlet.XML_ROOT_ELEMENT);
			// An unauthorised call returns here without writing anything further.
			if (!authData.isAuthorized()) {
				return;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			synchronized (IC_LOCK) {
				// An IC absent from the notes marks an incident not yet closed. Once IC is
				// appended, later calls skip this block and only answer the URL.
				if (storeMan.readNotes(storageDir).getIC() == null) {
					IncidentTracker tracker = IncidentTracker.getIC(request, null);
					// The tracker's count is raised by one, so 41 becomes 42, and DC and JC are
					// written back unchanged.
					int incidentCount = tracker.getIC() + 1;
					IncidentTracker.setIC(incidentCount, tracker.getDC(), tracker.getJC(), request);
					// IC is appended only after the tracker is updated. An exception before this
					// line leaves the notes without IC, so the next call runs the whole block
					// again.
					storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), Arrays.asList(NotesParser.ErrorType.IC.getError() + "=" + incidentCount));
					YCReceiverServlet.insertYcReportData(request);
					NotificationEngine.processIncident(request);
				}
			}
			JSONObject json = new JSONObject();
			// The URL is the request's prefix, a slash, and the incident's relative yc-report.jsp
			// link with its ou, de, app and ts.
			json.put(DASHBOARD_REPORT_URL, ShareURLUtil.urlPrefix(request) + "/" + storeMan.transformToIncident(storageDir).getIncidentURL());
			HttpResponseUtil.writeResponse(response, json.toString(), AcceptType.JSON);
		} catch (Exception e) {
			s_logger.error("Failed to close the incident - " + ExceptionUtil.getDetails(e));
			APIServlet.writeErrorResponse(response, e, APIServlet.FAILED_TO_PROCESS_REQUEST, acceptType, YCReceiverServlet.XML_ROOT_ELEMENT);
		}
	}
}
