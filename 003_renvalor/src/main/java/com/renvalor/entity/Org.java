/*
 * Describes an organisation: its id and name, two monthly limits (ic and ac), a linked UserOrg and
 * a bucket name. It only stores values, and the no-argument constructor leaves the id and limits
 * at 0 and the rest null.
 */
package com.renvalor.entity;

public class Org {

	private int orgId;
	private String orgName;
	private int icMonthlyLimit;
	private int acMonthlyLimit;
	private UserOrg userOrg;
	private String bucketName;
	
	public Org() {
		
	}
	
	public Org(int orgId, String orgName, int icMonthlyLimit, int acMonthlyLimit, UserOrg userOrg, String bucketName) {
		this.orgId = orgId;
		this.orgName = orgName;
		this.icMonthlyLimit = icMonthlyLimit;
		this.acMonthlyLimit = acMonthlyLimit;
		this.userOrg = userOrg;
		this.bucketName = bucketName;
	}

	/**
	 * The accessors spell IC and AC in capitals while the fields are lower-case, so JavaBeans
	 * introspection reports properties named ICMonthlyLimit and ACMonthlyLimit, not the field
	 * names.
	 */
	public int getICMonthlyLimit() {
		return icMonthlyLimit;
	}

	public void setICMonthlyLimit(int iCMonthlyLimit) {
		this.icMonthlyLimit = iCMonthlyLimit;
	}

	public int getACMonthlyLimit() {
		return acMonthlyLimit;
	}

	public void setACMonthlyLimit(int aCMonthlyLimit) {
		this.acMonthlyLimit = aCMonthlyLimit;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public UserOrg getUserOrg() {
		return userOrg;
	}

	public void setUserOrg(UserOrg userOrg) {
		this.userOrg = userOrg;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	
}
