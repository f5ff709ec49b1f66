package com.renvalor.diamondgc;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a unified GC log by running this class's main in a new JVM with -Xlog:gc*.
 */
public class GCLogs {

	/**
	 * Allocates for args[0] ms, keeping a little of it, then calls System.gc() args[1] times.
	 */
	public static void main(String[] args) throws Exception {
		List<byte[]> kept = new ArrayList<>();
		long end = System.currentTimeMillis() + Long.parseLong(args[0]);
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			byte[] bytes = new byte[32 * 1024];
			if (i % 20 == 0) {
				kept.add(bytes);
			}
			if (kept.size() > 300) {
				kept.subList(0, 150).clear();
			}
		}
		for (int i = 0; i < Integer.parseInt(args[1]); i++) {
			System.gc();
		}
	}

	public static List<String> make(String collector, int allocateMillis, int systemGCs) throws Exception {
		File log = File.createTempFile("gclog", ".log");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx64m",
				"-XX:+Use" + collector + "GC", "-Xlog:gc*:file=" + log.getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), GCLogs.class.getName(), String.valueOf(allocateMillis),
				String.valueOf(systemGCs)).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("GC log maker failed");
		}
		List<String> lines = Files.readAllLines(log.toPath());
		log.delete();
		return lines;
	}
}
