/*
 * Holds the host, process id, app name, user, time stamp, Java version and OS version of one
 * incident as plain strings. Each starts null and is filled only through its setter, with no
 * parsing or checks here.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * The contents of an incident's metadata.txt, as MetaDataParser reads it.
 */
public class MetaData {

	private String hostName;
	private String processId;
	private String appName;
	private String whoami;
	private String timeStamp;
	private String javaVersion;
	private String OSVersion;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getWhoami() {
		return whoami;
	}

	public void setWhoami(String whoami) {
		this.whoami = whoami;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String oSVersion) {
		// The parameter's name differs from the field's only in case, so the plain assignment
		// reaches the field without this.
		OSVersion = oSVersion;
	}
}
