package com.renvalor.diamondgc.api.pojo;

/**
 * Addresses of the graph images of one analysis, each served by GraphImageServlet. A graph the
 * log had no data for is null.
 */
public class Graphs {

	private String heapBeforeGC;
	private String heapAfterGC;
	private String pauseDuration;

	public String getHeapBeforeGC() {
		return heapBeforeGC;
	}

	public void setHeapBeforeGC(String heapBeforeGC) {
		this.heapBeforeGC = heapBeforeGC;
	}

	public String getHeapAfterGC() {
		return heapAfterGC;
	}

	public void setHeapAfterGC(String heapAfterGC) {
		this.heapAfterGC = heapAfterGC;
	}

	public String getPauseDuration() {
		return pauseDuration;
	}

	public void setPauseDuration(String pauseDuration) {
		this.pauseDuration = pauseDuration;
	}
}
