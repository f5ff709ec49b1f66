/*
 * Plain mutable bean that records, for one server address and port, when deletion last ran, which
 * incidents it removed and a status flag. Setters store values unchecked.
 */
package com.renvalor.ycrash.entity.delete;

public class YCDeleteIncidentByServer{
private int id;
private String serverIPPort;
private String lastExecuted;
/**
 * This is a single String, not a list, so the code that fills it decides how several incidents are
 * joined.
 */
private String deletedIncidents;
private boolean status;

public int getId() {
	return id;
}
public void setId(int id) {
	this.id = id;
}
public String getServerIPPort() {
	return serverIPPort;
}
public void setServerIPPort(String serverIPPort) {
	this.serverIPPort = serverIPPort;
}
public String getLastExecuted() {
	return lastExecuted;
}
public void setLastExecuted(String lastExecuted) {
	this.lastExecuted = lastExecuted;
}
public String getDeletedIncidents() {
	return deletedIncidents;
}
public void setDeletedIncidents(String deletedIncidents) {
	this.deletedIncidents = deletedIncidents;
}
public boolean isStatus() {
	return status;
}
public void setStatus(boolean status) {
	this.status = status;
}



}
