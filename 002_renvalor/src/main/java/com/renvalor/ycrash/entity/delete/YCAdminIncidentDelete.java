/*
 * Mutable bean for an organization's incident-deletion setting: how often deletion runs, who
 * configured it and when, and whether it is active. The getters and setters do no validation.
 */
package com.renvalor.ycrash.entity.delete;

public class YCAdminIncidentDelete
{
private int deletIncidentId;
private int orgId;
private int deleteFrequency;
private int whoConfigured;
/**
 * Stored as a String, so no date format is enforced here.
 */
private String whenConfigured;
/**
 * Exposed through isActive and setActive, so bean tools see a property named "active".
 */
private boolean isActive;

public int getDeletIncidentId() {
	return deletIncidentId;
}
public void setDeletIncidentId(int deletIncidentId) {
	this.deletIncidentId = deletIncidentId;
}
public int getOrgId() {
	return orgId;
}
public void setOrgId(int orgId) {
	this.orgId = orgId;
}
public int getDeleteFrequency() {
	return deleteFrequency;
}
public void setDeleteFrequency(int deleteFrequency) {
	this.deleteFrequency = deleteFrequency;
}
public int getWhoConfigured() {
	return whoConfigured;
}
public void setWhoConfigured(int whoConfigured) {
	this.whoConfigured = whoConfigured;
}
public String getWhenConfigured() {
	return whenConfigured;
}
public void setWhenConfigured(String whenConfigured) {
	this.whenConfigured = whenConfigured;
}
public boolean isActive() {
	return isActive;
}
public void setActive(boolean isActive) {
	this.isActive = isActive;
}




}
