package com.renvalor.diamondgc.entity;

/**
 * Axis label formats of the time charts, in CanvasJS notation.
 */
public enum DateFormat {

	hh_mm_ss_tt("hh:mm:ss TT"),
	hh_mm_tt("hh:mm TT"),
	MMM_D_hh_mm_tt("MMM D, hh:mm TT"),
	MMM_D_yyyy("MMM D, yyyy");

	private final String canvasJSFormat;

	private DateFormat(String canvasJSFormat) {
		this.canvasJSFormat = canvasJSFormat;
	}

	public String getCanvasJSFormat() {
		return canvasJSFormat;
	}
}
