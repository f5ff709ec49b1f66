package com.renvalor.heaphero.api.pojo;

import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;

/**
 * Bundles the troubleshooting report, the performance report and the report links for one
 * analysis, together with a message and a status flag.
 */
public class HeapHeroResponse {

	/**
	 * Both report objects stay null until set, so callers must check before reading either one.
	 */
	private EATResponse troubleshootReport;

	private SuperPowerResponse performanceReport;

	private String message;

	/**
	 * Defaults to false until setStatus is called, so a response that was never populated reads as
	 * false.
	 */
	private boolean status;

	private String graphURL;

	private String webReport;

	private String pdfReport;

	/**
	 * @return the troubleshootReport
	 */
	public EATResponse getTroubleshootReport() {
		return troubleshootReport;
	}

	/**
	 * @param troubleshootReport the troubleshootReport to set
	 */
	public void setTroubleshootReport(EATResponse troubleshootReport) {
		this.troubleshootReport = troubleshootReport;
	}

	/**
	 * @return the performanceReport
	 */
	public SuperPowerResponse getPerformanceReport() {
		return performanceReport;
	}

	/**
	 * @param performanceReport the performanceReport to set
	 */
	public void setPerformanceReport(SuperPowerResponse performanceReport) {
		this.performanceReport = performanceReport;
	}

	/**
	 * @return the graphURL
	 */
	public String getGraphURL() {
		return graphURL;
	}

	/**
	 * @param graphURL the graphURL to set
	 */
	public void setGraphURL(String graphURL) {
		this.graphURL = graphURL;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the status
	 */
	public boolean getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * @return the webReport
	 */
	public String getWebReport() {
		return webReport;
	}

	/**
	 * @param webReport the webReport to set
	 */
	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}

	/**
	 * @return the pdfReport
	 */
	public String getPdfReport() {
		return pdfReport;
	}

	/**
	 * @param pdfReport the pdfReport to set
	 */
	public void setPdfReport(String pdfReport) {
		this.pdfReport = pdfReport;
	}

}
