package com.renvalor.fastthread;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Puts this JVM in a known state once (two threads in a deadlock, one thread spinning while it
 * holds a lock three others are blocked on) and takes thread dumps of it with the JDK's jcmd.
 */
public class LiveThreadDump {

	public static final Object A = new Object(), B = new Object(), L = new Object();
	private static boolean started;

	public static synchronized void start() throws InterruptedException {
		if (started) return;
		started = true;
		CountDownLatch bothLocked = new CountDownLatch(2);
		CountDownLatch spinning = new CountDownLatch(1);
		daemon("w7-dl-1", () -> lockBoth(A, B, bothLocked));
		daemon("w7-dl-2", () -> lockBoth(B, A, bothLocked));
		daemon("w7-spinner", () -> {
			synchronized (L) {
				spinning.countDown();
				long x = 0;
				while (true) x++;
			}
		});
		spinning.await();
		for (int i = 0; i < 3; i++) {
			daemon("w7-blocked-" + i, () -> {
				synchronized (L) {
				}
			});
		}
		Thread.sleep(500);
	}

	private static void lockBoth(Object first, Object second, CountDownLatch bothLocked) {
		synchronized (first) {
			bothLocked.countDown();
			try {
				bothLocked.await();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (second) {
			}
		}
	}

	private static void daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	public static List<String> jcmd(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "jcmd").toString());
		command.add(String.valueOf(ProcessHandle.current().pid()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return new ArrayList<String>(Arrays.asList(out.split("\n")));
	}

	/**
	 * A thread dump of this JVM with the scenario running.
	 */
	public static List<String> dump() throws IOException, InterruptedException {
		start();
		return jcmd("Thread.print", "-l");
	}

	/**
	 * A top -H line for the spinner thread (batch-mode columns), its id being its nid in decimal.
	 */
	public static List<String> topH(List<String> dump, String threadName, String cpu) {
		for (String line : dump) {
			if (!line.startsWith("\"" + threadName + "\"")) continue;
			String nid = line.replaceAll(".* nid=(0x[0-9a-f]+|\\d+).*", "$1");
			long id = nid.startsWith("0x") ? Long.parseLong(nid.substring(2), 16) : Long.parseLong(nid);
			return new ArrayList<String>(Arrays.asList("top - 10:00:00 up 1 day,  1 user,  load average: 1.00, 0.50, 0.20",
					"Threads:  30 total,   1 running,  29 sleeping,   0 stopped,   0 zombie", "",
					"    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
					"  " + id + " root      20   0 9839348  40760  20892 R  " + cpu + "   0.2   0:02.48 " + threadName));
		}
		throw new IllegalStateException("No thread " + threadName);
	}
}
