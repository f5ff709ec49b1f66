/*
 * Parses the header line of each thread in a HotSpot-format thread dump into an FThread, and tells
 * the base parser where a thread starts and where the thread list ends. isFirstLine picks out
 * header lines. parseFirstLine splits a header into the quoted name, a trailing bracketed value,
 * key=value fields and leftover words, and the leftover words give a provisional state through
 * stateFromHeader. abortProcessingThread stops parsing at the first line that opens one of the
 * sections printed after the threads.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The HotSpot format that jstack, jcmd Thread.print and kill -3 print, e.g.
 * <pre>
 * "pool-1-thread-1" #19 daemon prio=5 os_prio=0 cpu=0.56ms elapsed=2.13s tid=0x00007f1b68142760 nid=0x325a waiting on condition  [0x00007f1b354fd000]
 *    java.lang.Thread.State: WAITING (parking)
 * </pre>
 */
public class HotSpotThreadParser extends BaseFastThreadParser {

	private static final Logger s_logger = LogManager.getLogger(HotSpotThreadParser.class);

	public static final String QUOTE = "\"";
	/**
	 * Prefixes of the lines that follow the thread list. Matching uses startsWith, so case and
	 * leading text must match exactly.
	 */
	public static final String[] END_OF_THREADS = { "JNI global ref", "Found one Java-level deadlock",
			"Found a total of", "Heap", "Threads class SMR info", "top - " };

	@Override
	public boolean isFirstLine(String currentLine) {
		// The opening quote alone is not enough: a line must also hold " tid=" or " nid=" before a
		// new thread starts.
		return currentLine.startsWith(QUOTE) && (currentLine.contains(" tid=") || currentLine.contains(" nid="));
	}

	/**
	 * The name is the text between the first and the last quote. Until a state line follows, the
	 * state comes from the header's words ("runnable", "waiting for monitor entry", ...).
	 */
	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		try {
			// lastIndexOf keeps a name that contains quotes whole. If the opening quote is the
			// only quote, nameEnd is 0, substring(1, 0) throws, and the catch below returns an
			// empty thread.
			int nameEnd = currentLine.lastIndexOf(QUOTE);
			thread.setName(currentLine.substring(1, nameEnd));
			String rest = currentLine.substring(nameEnd + 1).trim();
			// The bracketed value is taken only when the rest of the line ends with "]". A "["
			// among the state words with no closing bracket at the end stays in the text.
			int bracket = rest.lastIndexOf('[');
			if (bracket >= 0 && rest.endsWith("]")) {
				thread.setAddressSpace(rest.substring(bracket + 1, rest.length() - 1));
				rest = rest.substring(0, bracket).trim();
			}
			// Daemon is false unless the bare token "daemon" appears.
			thread.setDaemon(Boolean.FALSE);
			StringBuilder text = new StringBuilder();
			// For the sample header in the class comment, "#19" is skipped, prio, os_prio, cpu,
			// elapsed, tid and nid go to their setters, and "waiting on condition" is collected
			// into text.
			for (String token : rest.split("\\s+")) {
				if (token.equals("daemon")) {
					thread.setDaemon(Boolean.TRUE);
				} else if (token.startsWith("prio=")) {
					thread.setPriority(value(token));
				} else if (token.startsWith("os_prio=")) {
					// os_prio and defined_classes use Integer.parseInt, so a non-integer value
					// throws, the catch logs it, and the tokens after it are not read.
					thread.setOsPriority(Integer.parseInt(value(token)));
				} else if (token.startsWith("tid=")) {
					thread.setThreadId(value(token));
				} else if (token.startsWith("nid=")) {
					thread.setNativeId(value(token));
				} else if (token.startsWith("cpu=")) {
					// Only the leading number is kept and each value stays in its own unit:
					// "cpu=0.56ms" stores 0.56 and "elapsed=2.13s" stores 2.13.
					thread.setCpuTime(number(value(token)));
				} else if (token.startsWith("elapsed=")) {
					thread.setElapsedTime(number(value(token)));
				} else if (token.startsWith("allocated=")) {
					thread.setAllocatedMem((float) bytes(value(token)));
				} else if (token.startsWith("defined_classes=")) {
					thread.setDefinedClasses(Integer.parseInt(value(token)));
				} else if (!token.startsWith("#")) {
					text.append(token).append(' ');
				}
			}
			// The state stays null when the words hold none of the known phrases.
			thread.setState(stateFromHeader(text.toString()));
		} catch (Exception e) {
			// A failure keeps the fields set before the failing token, and that partly filled
			// thread is still returned.
			s_logger.error("Failed to parseFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return thread;
	}

	@Override
	public boolean abortProcessingThread(String currentLine) {
		for (String end : END_OF_THREADS) {
			if (currentLine.startsWith(end)) return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The checks run in order and the first match wins. "waiting on condition " gives WAITING,
	 * "runnable " gives RUNNABLE, and text with none of the phrases gives null.
	 */
	private static ThreadState stateFromHeader(String text) {
		if (text.contains("runnable")) return ThreadState.RUNNABLE;
		if (text.contains("waiting for monitor entry")) return ThreadState.BLOCKED;
		if (text.contains("sleeping")) return ThreadState.TIMED_WAITING;
		if (text.contains("Object.wait()") || text.contains("waiting on condition")) return ThreadState.WAITING;
		return null;
	}

	private static String value(String token) {
		// With no '=' in the token, indexOf is -1 and the whole token comes back. The callers here
		// only pass tokens that matched a "key=" prefix.
		return token.substring(token.indexOf('=') + 1);
	}

	/**
	 * The number without its unit: "0.58ms" gives 0.58, "2.19s" gives 2.19.
	 */
	private static double number(String text) {
		// The scan stops at the first character that is neither a digit nor a dot. A text with no
		// leading digit leaves end at 0, and parsing "" throws NumberFormatException.
		int end = 0;
		while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
			end++;
		}
		return Double.parseDouble(text.substring(0, end));
	}

	/**
	 * "512B", "12.5K", "3M", "1G" in bytes.
	 */
	private static double bytes(String text) {
		double value = number(text);
		// The unit is the upper-cased last character, so "12.5k" and "12.5K" both give 12.5 * 1024
		// = 12800. Without a K, M or G suffix, as in "512B", the number is returned unchanged.
		char unit = Character.toUpperCase(text.charAt(text.length() - 1));
		switch (unit) {
		case 'K':
			return value * 1024;
		case 'M':
			return value * 1024 * 1024;
		case 'G':
			return value * 1024 * 1024 * 1024;
		default:
			return value;
		}
	}
}
