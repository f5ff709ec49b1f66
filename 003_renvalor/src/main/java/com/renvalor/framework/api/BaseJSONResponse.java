/*
 * Response body built by BaseAPIResponseBuilder: an id, an optional fault, a success flag and
 * three link strings, serialized by Gson from the fields and by org.json from the getters.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.api.entity.Fault;

public class BaseJSONResponse {

	private String responseId;
	private Fault fault;
	private Boolean isSuccess;
	private String graphURL;
	private String webReport;
	private String pdfReport;

	public Fault getFault() {
		return fault;
	}

	public void setFault(Fault fault) {
		this.fault = fault;
	}

	public String getGraphURL() {
		return graphURL;
	}

	public void setGraphURL(String sharedURL) {
		this.graphURL = sharedURL;
	}

	public String getWebReport() {
		return webReport;
	}

	public void setWebReport(String sharedURL) {
		this.webReport = sharedURL;
	}

	public String getPdfReport() {
		return pdfReport;
	}

	/**
	 * The setter is spelled setPDFReport while the getter is getPdfReport; Gson still uses the
	 * field name pdfReport.
	 */
	public void setPDFReport(String sharedURL) {
		this.pdfReport = sharedURL;
	}

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

}
