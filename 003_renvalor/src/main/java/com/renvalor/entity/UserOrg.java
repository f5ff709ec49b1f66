/*
 * Mutable bean for a membership. UserOrgDAO fills every field from its joined query; an instance
 * built directly has ids of 0, a false admin flag and null strings until the setters are called.
 */
package com.renvalor.entity;

/**
 * A user's membership of an org (user_org), with the user's name and e-mail and the org's name
 * when read joined.
 */
public class UserOrg {

	private int userId;
	private int orgId;
	/**
	 * Read and written through isYCAdmin and setYCAdmin; UserOrgDAO sets it from the is_admin
	 * column.
	 */
	private boolean isYCAdmin;
	private String invitationStatus;
	private String name;
	private String email;
	private String orgName;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public boolean isYCAdmin() {
		return isYCAdmin;
	}

	public void setYCAdmin(boolean isYCAdmin) {
		this.isYCAdmin = isYCAdmin;
	}

	public String getInvitationStatus() {
		return invitationStatus;
	}

	public void setInvitationStatus(String invitationStatus) {
		this.invitationStatus = invitationStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
