package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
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
 * Gathers a month's (or a day's) stored incidents for the dashboard calendar, by day.
 */
public class DashboardCalendarBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarBuilder.class);

	public static final String ATTENDANCE_REGISTRY = "-attendance-registry.txt";

	/**
	 * @param ou the OU folder; the org's (or the default) OU when not valid
	 * @param searchString words that the incidents' app name, host name or tags must contain (any
	 *        one of them); all incidents when not valid
	 * @return the month's incidents by day ("yyyy-MM-dd"), newest first; empty when the month has
	 *         none
	 */
	public static Map<String, List<Incident>> process(Org org, String ou, YearMonth ym, String searchString, String dataType) {
		StoreMan storeMan = new StoreMan(org);
		String parentDir = storeMan.getParentDir(StringUtil.isValid(ou) ? ou : storeMan.defaultOU(org), ym, Boolean.FALSE);
		return build(storeMan, parentDir, searchString, dataType);
	}

	/**
	 * @return the day's incidents under the day's key ("yyyy-MM-dd"); empty when it has none
	 */
	public static Map<String, List<Incident>> processYMD(StoreMan storeMan, String ou, YearMonthDay ymd, String searchString) {
		String parentDir = storeMan.getParentDir(ou, ymd, Boolean.FALSE);
		String dayDir = parentDir != null ? parentDir + storeMan.separator() + ymd.getDayAsString() : null;
		return build(storeMan, dayDir != null && storeMan.getStorageHandler().doesFolderExist(dayDir) ? dayDir : null, searchString, "");
	}

	/**
	 * @param day the day as "yyyy-MM-dd"
	 * @return the devices listed in the day's attendance registries (the day folder's
	 *         "<host-port>-attendance-registry.txt" files), one entry per line; empty when there
	 *         are none
	 */
	public static List<String> processAttendenceRegistry(Org org, String ou, YearMonth ym, String day) {
		List<String> hosts = new ArrayList<>();
		try {
			StoreMan storeMan = new StoreMan(org);
			String parentDir = storeMan.getParentDir(ou, ym, Boolean.FALSE);
			if (parentDir == null) {
				return hosts;
			}
			String dayDir = parentDir + storeMan.separator() + day.substring(day.lastIndexOf('-') + 1);
			List<String> registries = storeMan.filterFiles(dayDir, ATTENDANCE_REGISTRY);
			if (registries == null) {
				return hosts;
			}
			for (String registry : registries) {
				List<String> lines = storeMan.read(registry);
				if (lines == null) {
					continue;
				}
				for (String line : lines) {
					if (StringUtil.isValid(line)) {
						hosts.add(line.trim());
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the attendance registry of " + day + " - " + ExceptionUtil.getDetails(e));
		}
		return hosts;
	}

	private static Map<String, List<Incident>> build(StoreMan storeMan, String dir, String searchString, String dataType) {
		Map<String, List<Incident>> incidentsByDay = new TreeMap<>();
		if (dir == null) {
			return incidentsByDay;
		}
		try {
			List<String> leafDirs = new ArrayList<>();
			storeMan.getLeafDirectories(dir, leafDirs);
			List<Searchable> matches = DashboardRecentBuilder.search(IncidentsDetailsReader.read(storeMan, leafDirs, dataType), searchString);
			for (Searchable match : matches) {
				Incident incident = storeMan.transformToIncident(match.getStoragePath());
				if (incident.getwww() == null) {
					continue;
				}
				incident.setMetaData(match.getMetaData());
				incident.setNotes(match.getNotes());
				String key = incident.getwww().yy + "-" + incident.getwww().mm + "-" + incident.getwww().dd;
				incidentsByDay.computeIfAbsent(key, k -> new ArrayList<>()).add(incident);
			}
			for (List<Incident> incidents : incidentsByDay.values()) {
				Collections.sort(incidents);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build the calendar incidents of " + dir + " - " + ExceptionUtil.getDetails(e));
		}
		return incidentsByDay;
	}
}
