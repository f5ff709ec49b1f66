// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.report;

/** Text a report step writes, line by line. */
public class FormattedOutputBuffer {
	private final StringBuilder out = new StringBuilder();

	public void println(String line) {
		out.append(line).append('\n');
	}

	public String getOutput() {
		return out.toString();
	}
}
