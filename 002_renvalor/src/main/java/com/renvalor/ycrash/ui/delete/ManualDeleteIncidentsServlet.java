/*
 * Lets a user pick individual incidents of their organization and delete them. The operation
 * parameter selects the step. createTable searches incidents in a date range through
 * DashboardRecentBuilder and returns an HTML table of checkboxes whose values are storage paths.
 * delete takes a comma-separated list of such paths and removes each folder after checking that it
 * lies under the organization's directory. Both steps answer with a JSON object, and any exception
 * becomes a generic error message.
 */
package com.renvalor.ycrash.ui.delete;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3DashboardAppServlet;
import com.renvalor.ycrash.ui.RecentIncidentsSearchServlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ManualDeleteIncidentsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ManualDeleteIncidentsServlet.class);

	public static final String OPERATION = "operation";
	public static final String CREATE_TABLE = "createTable";
	public static final String DELETE = "delete";
	public static final String SELECTED_DIR = "selectedDir";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * A missing operation parameter makes the switch on a null string throw NullPointerException,
	 * which the catch turns into the generic error message. An unknown operation falls to default
	 * and returns an empty JSON object.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String type = request.getParameter(OPERATION);
			JSONObject result = new JSONObject();
			switch (type) {
				case CREATE_TABLE:
					String startDate = request.getParameter("startDate");
					// Dates arrive as day strings and are widened to cover whole days: the start
					// gets T00:00:00 and the end T23:59:59. An empty or missing value is passed on
					// unchanged.
					startDate = StringUtil.isValid(startDate) ? startDate + "T00:00:00" : startDate;
					String endDate = request.getParameter("endDate");
					endDate = StringUtil.isValid(endDate) ? endDate + "T23:59:59" : endDate;
					Org org = CloudUtil.getOrg(request);
					StoreMan storeMan = StoreMan.getInstance(request);
					// When the parameter check fails, the method returns without writing any JSON
					// of its own.
					if (!RecentIncidentsSearchServlet.isSecureParams(startDate, endDate, "", response)) {
						return;
					}
					IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, "", startDate, endDate);
					String table = buildTable(searchResult);
					result.put("incidentTable", table);
					break;
				case DELETE:
					String selectedIncidentDir = request.getParameter(SELECTED_DIR);
					if (!StringUtil.isValid(selectedIncidentDir)) {
						result.put("result", "No incidents selected!");
						break;
					}
					// A true result means every listed folder passed the directory check and
					// deleteFolder returned without throwing.
					if(deleteIncidents(selectedIncidentDir, request)) {
						result.put("result", "Incidents Deleted Successfully");
						break;
					}
					result.put("result", "Failed to delete incidents");
					break;
				default:
					break;
			}
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch(Exception e) {
			s_logger.error("Failed to do partial delete incidents: " + ExceptionUtil.getDetails(e));
			response.getWriter().write(new JSONObject().put("result", "Sorry! Something went wrong").toString());
		}
	}

	/**
	 * Builds a five-column table of checkbox, date, app name, tags and URL. Every incident value
	 * is escaped with SecurityUtil.forHtmlContent before it goes into text or an attribute.
	 */
	public static String buildTable(IncidentsSearchResult searchResult) {
		StringBuilder tableBuilder = new StringBuilder();
		tableBuilder.append("<table>\n")
				.append("<thead>")
					.append("<th>")
						.append("<input type=\"checkbox\" autocomplete=\"off\">")
					.append("</th>")
					.append("<th>")
						.append("Incident Date")
					.append("</th>")
					.append("<th>")
						.append("Incident name/hostname")
					.append("</th>")
					.append("<th>")
						.append("Tags")
					.append("</th>")
					.append("<th>")
						.append("Incident URL")
					.append("</th>")
				.append("</thead>")
				.append("<tbody>");
		try {
			// An empty incident list gives one placeholder row spanning all five columns.
			if (searchResult == null || searchResult.getIncidents() == null || searchResult.getIncidents().isEmpty()) {
					tableBuilder.append("<tr><td colspan=\"5\">No Incidents Reported!</td></tr>");
			}
			for (Incident incident : searchResult.getIncidents()) {
				tableBuilder.append("<tr>")
							.append("<td>")
								.append("<input type=\"checkbox\" value=\"" + SecurityUtil.forHtmlContent(incident.getStoragePath()) + "\" autocompelete=\"off\">")
							.append("</td>")
							.append("<td>")
								.append("<p>" + SecurityUtil.forHtmlContent(incident.getTimeStampString()) + "</p>")
							.append("</td>")
							.append("<td>")
								.append("<p>" + SecurityUtil.forHtmlContent(incident.appName()) + "</p>")
							.append("</td>")
							.append("<td>")
								.append("<p>" + SecurityUtil.forHtmlContent(incident.getNotes().getTags()) + "</p>")
							.append("</td>")
							.append("<td>")
								.append("<a href=\"" + SecurityUtil.forHtmlContent(incident.getIncidentURL()) + "\">" + SecurityUtil.forHtmlContent(incident.getIncidentURL()) + "</a>")
							.append("</td>")
						.append("</tr>");
			}
		} catch (Exception e) {
			// A failure while adding rows is logged, and the table is still closed, holding the
			// rows built so far.
			s_logger.error("Failed to build the incidents table: " + ExceptionUtil.getDetails(e));
		}
		tableBuilder.append("</tbody>")
					.append("</table>");
		return tableBuilder.toString();
	}

	/**
	 * Splits the comma-separated list and deletes folders in order, so "a,b" deletes a, then b.
	 * The first path outside the organization's default OU directory throws: folders listed before
	 * it stay deleted, later ones are left alone, and false is returned.
	 */
	public static boolean deleteIncidents(String incidentsDir, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			List<String> incidentDirs = Arrays.asList(incidentsDir.split(","));
			String orgDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(CloudUtil.getOrg(request));
			for(String incidentDir : incidentDirs) {
				if (!M3DashboardAppServlet.isWithinDir(incidentDir, orgDir, storeMan.separator())) {
					throw new IllegalArgumentException("Not an incident of this organization: " + incidentDir);
				}
				storeMan.deleteFolder(incidentDir);
			}
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to delete incidents: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
