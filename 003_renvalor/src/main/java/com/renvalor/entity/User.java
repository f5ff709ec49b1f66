/*
 * Holds one account's profile and contact details, its sign-in identifiers (password, LinkedIn,
 * Twitter, Google, cookie), its stripe customer id and three subscription ids, three user types,
 * its GC thresholds, its org choices and its mail preferences. Apart from accessors, it computes
 * only one value: getEmailPrefix passes the email, AT and AT_LEN to
 * StringParserUtil.ploughBeforeLastIndex. Every field is set by reference or copied as a
 * primitive, with no checks, so an object made with the no-argument constructor has null strings
 * and dates, 0 ids and false flags, except digestSubscription.
 */
package com.renvalor.entity;

import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.util.Date;

public class User {
	private int userId;
	private String email;
	private String password;
	private String enterprise;
	private String phoneNum;
	private String linkedinId;
	private String stripeCustomerId;
	private String stripeSubscriptionId;
	/**
	 * The ft and hh fields follow the same pattern as stripeSubscriptionId and userType: each
	 * prefix has its own subscription id and its own UserType.
	 */
	private String ftStripeSubscriptionId;
	private String hhStripeSubscriptionId;
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private String pictureURL;
	private String name;
	private String twitterUserId;
	private GCThreshold gcThreshold;
	private String googleUserId;
	private String cookieId;
	private boolean newsletterSubscription;
	/**
	 * Date is mutable and is kept and returned by reference, so the caller and this object share
	 * one instance.
	 */
	private Date gcSubscriptionStartDate;
	private Date ftSubscriptionStartDate;
	private boolean isVerified;
	private int defaultOrgId;
	private int lastVisitedOrgId;
	/**
	 * Defaults to true, unlike the other flags, which start false. The full constructor overwrites
	 * it with its argument.
	 */
	private boolean digestSubscription = true;
	public static final String AT="@";

	public User() {

	}

	/**
	 * The parameter order differs from the field order: ftUserType and hhUserType follow userType,
	 * and stripeEmailId, pictureURL and twitterUserId come before name, so positional calls must
	 * follow this signature exactly.
	 */
	public User(int userId, String email, String password, String enterprise, String phoneNum, String linkedinId,
			String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId, String hhStripeSubscriptionId,
			UserType userType, UserType ftUserType, UserType hhUserType, String stripeEmailId, String pictureURL, String twitterUserId, String name, GCThreshold gcThreshold, String googleUserId,
			String cookieId, boolean newsletterSubscription, Date gcSubscriptionStartDate, Date ftSubscriptionStartDate,
			boolean isVerified, int defaultOrgId, int lastVisitedOrgId, boolean digestSubscription) {
		super();
		this.userId = userId;
		this.email = email;
		this.password = password;
		this.enterprise = enterprise;
		this.phoneNum = phoneNum;
		this.linkedinId = linkedinId;
		this.stripeCustomerId = stripeCustomerId;
		this.stripeSubscriptionId = stripeSubscriptionId;
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
		this.userType = userType;
		this.pictureURL = pictureURL;
		this.ftUserType = ftUserType;
		this.twitterUserId = twitterUserId;
		this.name = name;
		this.gcThreshold = gcThreshold;
		this.googleUserId = googleUserId;
		this.cookieId = cookieId;
		this.hhUserType = hhUserType;
		this.newsletterSubscription = newsletterSubscription;
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
		this.isVerified = isVerified;
		this.defaultOrgId = defaultOrgId;
		this.lastVisitedOrgId = lastVisitedOrgId;
		this.digestSubscription = digestSubscription;
	}

	/**
	 * The length of AT, which is 1, computed once when the class initialises.
	 */
	public final static int AT_LEN = AT.length();
	/**
	 * Returns null both when StringUtil rejects the email and when the parser throws, so callers
	 * cannot tell a missing email from one the parser could not handle.
	 */
	public String getEmailPrefix() {
		try {
			if (!StringUtil.isValid(email)) {
				return null;
			}
			return StringParserUtil.ploughBeforeLastIndex(email, AT, AT_LEN);
		}catch (Exception e) {
			return null;
		}
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTwitterUserId() {
		return twitterUserId;
	}

	public void setTwitterUserId(String twitterUserId) {
		this.twitterUserId = twitterUserId;
	}

	public UserType getFtUserType() {
		return ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public String getLinkedinId() {
		return linkedinId;
	}

	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getStripeSubscriptionId() {
		return stripeSubscriptionId;
	}

	public void setStripeSubscriptionId(String stripeSubscriptionId) {
		this.stripeSubscriptionId = stripeSubscriptionId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * getGCThreshold/setGCThreshold and getGcThreshold/setGcThreshold are two names for the one
	 * gcThreshold field; a write through either pair is seen by both getters.
	 */
	public GCThreshold getGCThreshold() {
		return gcThreshold;
	}

	public void setGCThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public GCThreshold getGcThreshold() {
		return gcThreshold;
	}

	public void setGcThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public String getGoogleUserId() {
		return googleUserId;
	}

	public void setGoogleUserId(String googleUserId) {
		this.googleUserId = googleUserId;
	}

	public String getCookieId() {
		return cookieId;
	}

	public void setCookieId(String cookieId) {
		this.cookieId = cookieId;
	}

	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	public String getFtStripeSubscriptionId() {
		return ftStripeSubscriptionId;
	}

	public void setFtStripeSubscriptionId(String ftStripeSubscriptionId) {
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
	}

	public String getHhStripeSubscriptionId() {
		return hhStripeSubscriptionId;
	}

	public void setHhStripeSubscriptionId(String hhStripeSubscriptionId) {
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
	}

	public boolean isNewsletterSubscription() {
		return newsletterSubscription;
	}

	public void setNewsletterSubscription(boolean newsletterSubscription) {
		this.newsletterSubscription = newsletterSubscription;
	}

	public Date getGcSubscriptionStartDate() {
		return gcSubscriptionStartDate;
	}

	public void setGcSubscriptionStartDate(Date gcSubscriptionStartDate) {
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
	}

	public Date getFtSubscriptionStartDate() {
		return ftSubscriptionStartDate;
	}

	public void setFtSubscriptionStartDate(Date ftSubscriptionStartDate) {
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
	}

	/**
	 * Under JavaBeans naming this getter gives a property called verified, while setIsVerified
	 * gives one called isVerified.
	 */
	public boolean isVerified() {
		return isVerified;
	}

	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public int getDefaultOrgId() {
		return defaultOrgId;
	}

	public void setDefaultOrgId(int defaultOrgId) {
		this.defaultOrgId = defaultOrgId;
	}

	public int getLastVisitedOrgId() {
		return lastVisitedOrgId;
	}

	public void setLastVisitedOrgId(int lastVisitedOrgId) {
		this.lastVisitedOrgId = lastVisitedOrgId;
	}
	
	public boolean isDigestSubscription() {
		return digestSubscription;
	}

	public void setDigestSubscription(boolean digestSubscription) {
		this.digestSubscription = digestSubscription;
	}

}
