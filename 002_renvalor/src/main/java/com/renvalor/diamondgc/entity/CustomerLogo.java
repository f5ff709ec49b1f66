/*
 * Fixed table that pairs each logo image file name with a display text. Each constant is built
 * once through the constructor, and the two getters only read the values back.
 */
package com.renvalor.diamondgc.entity;

public enum CustomerLogo {

	IBM("ibm-logo.png","IBM"),
	CISCO("cisco-logo.png","Cisco"),
	INTUIT("intuit-logo.png","Intuit"),
	KAYAK("kayak-logo.png","Kayak"),
	ESPN("espn-logo.png","ESPN"),
	LINKEDLN("linkedln-logo.png","LinkedIn"),
	TMOBILE("t-mobile-logo.png","T-Mobile"),
	SERVICENOW("servicenow-logo.png","ServiceNow"),
	WELLSFARGO("wellsfargo-logo.png","Wells Fargo"),
	METLIFE("metlife-logo.png","Metlife"),
	ATLASSIAN("atlassian-logo.png","Atlassian"),
	ZENDESK("zendesk-logo.png","Zendesk"),
	CLOUDBEES("cloudbees-logo.png","Cloudbees"),
	WORKDAY("workday-logo.png","Workday"),
	MOTOROLA("motorola-logo.png","Motorola"),
	SAMSUNG("samsung-logo.png","Samsung"),
	ALLYBANK("allybank-logo.png","AllyBank"),
	CERNER("cerner-logo.png","Cerner"),
	TDBANK("td-bank.png","Toronto Dominion Bank"),
	LIFERAY("life-ray-logo.png","LifeRay"),
	TELUS("telus-logo.png","Telus"),
	THALESGROUP("thalesgroup-logo.png","ThalesGroup"),
	TIPICO("tipico-logo.png","Tipico"),
	SENTRY("sentry-logo.png","Sentry")
	;

	/**
	 * Image file name only, not a path; most follow a name-logo.png pattern but some do not, so
	 * take it from here rather than deriving it from the constant name.
	 */
	private String fileName;
	/**
	 * Display text paired with the file; it often differs from the constant name in spacing and
	 * case, so read it here instead of using name().
	 */
	private String alt;

	CustomerLogo(String fileName, String alt) {
		this.fileName = fileName;
		this.alt = alt;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAlt() {
		return alt;
	}

}
