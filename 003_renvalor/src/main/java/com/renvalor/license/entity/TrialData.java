/*
 * Carries one trial record as plain fields with a getter and setter for each; nothing is
 * validated, converted or derived between them.
 */
package com.renvalor.license.entity;

import java.util.Date;

/**
 * A row of trial.
 */
public class TrialData {

	/**
	 * Until a setter runs, the int fields read as 0 and the object fields as null, so a 0 cannot
	 * tell an unset id from a stored zero.
	 */
	private int trialId;
	private int userId;
	private String product;
	private String licenseS3Path;
	private int downloadCount;
	private Date trialStart;
	private int duration;
	private String IP;
	private String apiKey;
	private String country;

	public int getTrialId() {
		return trialId;
	}

	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getLicenseS3Path() {
		return licenseS3Path;
	}

	public void setLicenseS3Path(String licenseS3Path) {
		this.licenseS3Path = licenseS3Path;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public Date getTrialStart() {
		return trialStart;
	}

	/**
	 * The Date is kept by reference, not copied, so later changes to the caller's object show
	 * through getTrialStart() and the other way round.
	 */
	public void setTrialStart(Date trialStart) {
		this.trialStart = trialStart;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
