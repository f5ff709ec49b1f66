// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.util;

/**
 * Options of one analysis. A dump whose object IDs are wider than hprofPointerSize is refused with a
 * message that names the flag to set; minReportedPercent is the share of the heap below which a
 * finding is not listed.
 */
public class Flags {
	public final String version;
	public final boolean webReport;
	public double minReportedPercent = 0.1;
	public int hprofPointerSize = 4;

	public Flags(String version, boolean webReport) {
		this.version = version;
		this.webReport = webReport;
	}
}
