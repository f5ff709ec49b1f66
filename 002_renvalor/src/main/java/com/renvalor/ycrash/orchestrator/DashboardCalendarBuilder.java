package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The incidents of a month for the dashboard calendar.
 */
public class DashboardCalendarBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarBuilder.class);

	/**
	 * @param searchString words the incidents must match (any of them); none gives all
	 * @return the OU's incidents of the month that match, per day ("yyyy-MM-dd", in day order),
	 *         each day's sorted; empty when the month has none
	 */
	public static Map<String, List<Incident>> process(Org org, String ou, YearMonth yearMonth, String searchString, String dataType) {
		Map<String, List<Incident>> incidents = new TreeMap<String, List<Incident>>();
		try {
			StoreMan storeMan = new StoreMan(org);
			String parentDir = storeMan.getParentDir(ou, yearMonth, Boolean.FALSE);
			if (parentDir == null) {
				return incidents;
			}
			List<String> storagePaths = new ArrayList<String>();
			storeMan.getLeafDirectories(parentDir, storagePaths);
			List<Searchable> matches = DashboardRecentBuilder.search(IncidentsDetailsReader.read(storeMan, storagePaths, dataType), searchString);
			for (Searchable match : matches) {
				Incident incident = storeMan.transformToIncident(match.getStoragePath());
				if (incident.getwww() == null) {
					continue;
				}
				incident.setMetaData(match.getMetaData());
				incident.setNotes(match.getNotes());
				String day = incident.getwww().yy + "-" + incident.getwww().mm + "-" + incident.getwww().dd;
				incidents.computeIfAbsent(day, key -> new ArrayList<Incident>()).add(incident);
			}
			for (List<Incident> dayIncidents : incidents.values()) {
				Collections.sort(dayIncidents);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build the calendar incidents - " + ExceptionUtil.getDetails(e));
		}
		return incidents;
	}
}
