// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.read;

/** The file is no HPROF heap dump this reader can read. */
public class DumpCorruptedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DumpCorruptedException(String message) {
		super(message);
	}
}
