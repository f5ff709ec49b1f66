package com.renvalor.heaphero;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A small program whose heap holds a large static list of 2,000 copies each of ten strings
 * ("duplicate-0" to "duplicate-9") and 20,000 boxed Longs; it dumps its live objects to the path
 * given. dump() runs it in a JVM of its own, so the dump stays small.
 */
public class HeapDumpProgram {
	static final List<Object> LIST = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 20000; i++) {
			LIST.add(new String("duplicate-" + (i % 10)));
			LIST.add(Long.valueOf(100000L + i));
		}
		// keeps the JVM's options (-Xmx) among the strings of the heap
		ManagementFactory.getRuntimeMXBean().getInputArguments();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
	}

	/** Dumps a new run of the program to dir/name. */
	static Path dump(Path dir, String name) throws Exception {
		Path out = dir.resolve(name);
		Files.deleteIfExists(out);
		String classes = new File(HeapDumpProgram.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx64m", "-XX:-UsePerfData", "-cp",
				classes, HeapDumpProgram.class.getName(), out.toString()).inheritIO().start();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("The heap dump program failed");
		}
		return out;
	}
}
