// Stand-in for the Eclipse platform runtime used by the Memory Analyzer (MAT) library (see README "Stand-ins").
package org.eclipse.core.runtime;

/**
 * The analyser runs without OSGi: initfakeOsgi stands for the setup the real library needs for that.
 * This stand-in reads HPROF files itself, so nothing needs setting up; the call may come any number
 * of times from any thread.
 */
public final class Platform {
	private Platform() {
	}

	public static void initfakeOsgi() {
	}
}
