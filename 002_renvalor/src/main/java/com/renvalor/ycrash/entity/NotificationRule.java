package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * Who is mailed when an incident is reported: the incidents of the app on the host (a part of the
 * host name also matches); with neither app nor host, every incident.
 */
public class NotificationRule {

	private int notificationRuleId;
	private int orgId;
	private String app;
	private String host;
	private List<String> emails;
	private boolean active;

	public int getNotificationRuleId() {
		return notificationRuleId;
	}

	public void setNotificationRuleId(int notificationRuleId) {
		this.notificationRuleId = notificationRuleId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
