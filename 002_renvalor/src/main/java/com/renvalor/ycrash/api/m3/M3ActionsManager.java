package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The M3 action history of a device and day (m3-action-history.txt in the device folder of the
 * M3 tree): one JSON M3Action a line, appended as actions are taken.
 */
public class M3ActionsManager {

	private static final Logger s_logger = LogManager.getLogger(M3ActionsManager.class);

	/**
	 * An action for a process within this many minutes before now is not repeated.
	 */
	public static final int RECENT_ACTION_MINUTES = 30;

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

	/**
	 * Appends each action, taken at currentTime, with all the tags as its reasons.
	 */
	public static void saveActions(StoreMan storeMan, String historyPath, Set<String> actions, Set<String> tags, Calendar currentTime) {
		if (actions == null || actions.isEmpty()) {
			return;
		}
		String timestamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(currentTime.getTime());
		String reasons = tags != null ? String.join(",", tags) : "";
		List<String> lines = new ArrayList<>();
		Gson gson = new Gson();
		for (String action : actions) {
			lines.add(gson.toJson(new M3Action(action, timestamp, reasons)));
		}
		storeMan.createOrAppend(historyPath, lines);
	}

	/**
	 * @return true when the history holds an action for the process taken less than
	 *         RECENT_ACTION_MINUTES before currentTime
	 */
	public static boolean isActionTakenRecently(StoreMan storeMan, String historyPath, String processId, Calendar currentTime) {
		try {
			if (!storeMan.doesFileExist(historyPath)) {
				return Boolean.FALSE;
			}
			SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
			long since = currentTime.getTimeInMillis() - RECENT_ACTION_MINUTES * 60 * 1000L;
			for (M3Action action : readActions(storeMan, historyPath).getActions()) {
				String[] words = action.getAction().split(" ");
				if (words.length < 2 || !words[1].equals(processId)) {
					continue;
				}
				Date taken = format.parse(action.getTimestamp());
				if (taken.getTime() > since) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the M3 action history " + historyPath + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static M3ActionsHistory readActions(StoreMan storeMan, String historyPath) {
		M3ActionsHistory history = new M3ActionsHistory();
		List<String> lines = storeMan.read(historyPath);
		if (lines == null) {
			return history;
		}
		Gson gson = new Gson();
		for (String line : lines) {
			if (StringUtil.isValid(line)) {
				history.getActions().add(gson.fromJson(line, M3Action.class));
			}
		}
		return history;
	}
}
