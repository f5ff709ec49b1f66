package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One stored incident: its folder, the parts of that folder's path, and its metadata and notes
 * once read. Incidents sort newest first.
 */
public class Incident implements Comparable<Incident> {

	public static final String REPORT_URL = "yc-report.jsp";

	public WhereWhenWho www;
	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Incident(String storagePath, WhereWhenWho www) {
		this.storagePath = storagePath;
		this.www = www;
	}

	public WhereWhenWho getwww() {
		return www;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	/**
	 * @return the app name of the metadata, "" when there is none.
	 */
	public String appName() {
		return (metaData != null && metaData.getAppName() != null) ? metaData.getAppName() : "";
	}

	/**
	 * @return the host name of the metadata, else the device folder's name.
	 */
	public String hostName() {
		if (metaData != null && StringUtil.isValid(metaData.getHostName())) {
			return metaData.getHostName();
		}
		return www != null ? www.de : null;
	}

	/**
	 * @return the time stamp as the "ts" request parameter carries it (yyyy-MM-ddTHH-mm-ss), null
	 *         when the folder's path could not be read.
	 */
	public String getTimeStampString() {
		if (www == null) {
			return null;
		}
		return www.yy + "-" + www.mm + "-" + www.dd + "T" + www.ts;
	}

	/**
	 * @return the relative link to the incident's report, null when the folder's path could not be
	 *         read.
	 */
	public String getIncidentURL() {
		if (www == null) {
			return null;
		}
		return REPORT_URL + "?ou=" + encode(www.ou) + "&de=" + encode(www.de) + "&app=" + encode(www.app) + "&ts="
				+ encode(getTimeStampString());
	}

	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	public String getData(IncidentStatsType statType) {
		switch (statType) {
		case APP:
			return appName();
		case HOST:
			return hostName();
		case MONTH:
			return www.yy + "-" + www.mm;
		default:
			return null;
		}
	}

	@Override
	public int compareTo(Incident other) {
		String ts = getTimeStampString();
		String otherTs = other.getTimeStampString();
		if (ts == null || otherTs == null) {
			return ts == null ? (otherTs == null ? 0 : 1) : -1;
		}
		return otherTs.compareTo(ts);
	}
}
