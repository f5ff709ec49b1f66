package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads what searches look at (metadata and notes) from incident folders.
 */
public class IncidentsDetailsReader {

	private static final Logger s_logger = LogManager.getLogger(IncidentsDetailsReader.class);

	/**
	 * @param dataType the page asking ("calendar", "search" or ""); every page reads the same
	 * @return one entry per folder, in the given order; a folder that cannot be read is logged and
	 *         left out
	 */
	public static List<Searchable> read(StoreMan storeMan, List<String> storagePaths, String dataType) {
		List<Searchable> contents = new ArrayList<Searchable>(storagePaths.size());
		for (String storagePath : storagePaths) {
			try {
				contents.add(new Searchable(storagePath, storeMan.readMetaData(storagePath), storeMan.readNotes(storagePath)));
			} catch (Exception e) {
				s_logger.error("Failed to read the details of " + storagePath + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return contents;
	}
}
