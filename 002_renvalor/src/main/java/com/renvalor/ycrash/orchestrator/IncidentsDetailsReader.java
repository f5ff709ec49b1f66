package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the metadata and notes of the incidents that leaf folders belong to.
 */
public class IncidentsDetailsReader {

	private static final Logger s_logger = LogManager.getLogger(IncidentsDetailsReader.class);

	/**
	 * @param storagePaths leaf folders: incident folders, or folders inside one (its heap dump's);
	 *        each incident is read once, paths outside the incident tree are skipped
	 * @param dataType the dashboard view asking ("calendar", "search" or "" for all); every view
	 *        reads the same details
	 * @return one Searchable per incident, its storage path being the incident folder without the
	 *         separator at the end
	 */
	public static List<Searchable> read(StoreMan storeMan, List<String> storagePaths, String dataType) {
		List<Searchable> result = new ArrayList<>();
		Set<String> incidentDirs = new HashSet<>();
		for (String storagePath : storagePaths) {
			try {
				WhereWhenWho www = storeMan.generateWWW(storagePath, Boolean.FALSE);
				if (www == null) {
					continue;
				}
				String incidentDir = storeMan.computeStorageDir(www, Workflow.RCA, Boolean.FALSE, Boolean.FALSE).toString();
				if (!incidentDirs.add(incidentDir)) {
					continue;
				}
				result.add(new Searchable(incidentDir.substring(0, incidentDir.length() - storeMan.separator().length()),
						storeMan.readMetaData(incidentDir), storeMan.readNotes(incidentDir)));
			} catch (Exception e) {
				s_logger.error("Failed to read the incident details of " + storagePath + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return result;
	}
}
