package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the line loop over a dump file. A variant says which line starts a thread, reads that
 * line, and says which line ends the thread's body; the body lines (state, frames, locks) are read
 * here. A file may hold several dumps: each "Full thread dump" line after some threads starts a
 * new one.
 */
public abstract class BaseFastThreadParser {

	public static final String FULL_THREAD_DUMP = "Full thread dump";
	public static final String STATE_PREFIX = "java.lang.Thread.State:";
	public static final String LOCKED = "- locked ";
	public static final String OWNABLE_SYNCHRONIZERS = "Locked ownable synchronizers:";
	public static final String[] WAITING_PREFIXES = { "- waiting to lock ", "- waiting on ", "- parking to wait for ",
			"- waiting to re-lock in wait() " };

	private boolean inOwnableSynchronizers;

	public abstract boolean isFirstLine(String currentLine);

	protected abstract FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator);

	public abstract boolean abortProcessingThread(String currentLine);

	/**
	 * The variant whose thread headers appear in the lines: the HotSpot (jstack, jcmd
	 * Thread.print, kill -3) format first, then the comma format. Null when neither appears.
	 */
	public static BaseFastThreadParser chooseParser(List<String> lines) {
		BaseFastThreadParser[] parsers = { new HotSpotThreadParser(), new ThreadLineParser14ServiceNow() };
		for (BaseFastThreadParser parser : parsers) {
			for (String line : lines) {
				if (line != null && parser.isFirstLine(line)) {
					return parser;
				}
			}
		}
		return null;
	}

	/**
	 * Parses the dumps in the lines with the variant chooseParser picks. Returns an empty list
	 * when no variant recognises the lines.
	 */
	public static List<ThreadDump> parseDumps(List<String> lines, String fileName) {
		BaseFastThreadParser parser = chooseParser(lines);
		if (parser == null) {
			return new ArrayList<ThreadDump>();
		}
		return parser.parse(lines, fileName);
	}

	public List<ThreadDump> parse(List<String> lines, String fileName) {
		List<ThreadDump> dumps = new ArrayList<ThreadDump>();
		ThreadDump dump = newDump(fileName);
		FThread thread = null;
		String previousLine = null;
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		while (iterator.hasNext()) {
			String line = iterator.next();
			if (line == null) {
				continue;
			}
			line = stripTrailing(line);
			if (line.startsWith(FULL_THREAD_DUMP)) {
				finish(thread, dump);
				thread = null;
				if (dump.getThreads().size() > 0) {
					dumps.add(dump);
					dump = newDump(fileName);
				}
				dump.setJvmDescription(line);
				dump.setTimestamp(previousLine);
			} else if (isFirstLine(line)) {
				finish(thread, dump);
				inOwnableSynchronizers = Boolean.FALSE;
				thread = parseFirstLine(line, iterator);
			} else if (thread != null) {
				if (abortProcessingThread(line)) {
					finish(thread, dump);
					thread = null;
				} else {
					parseBodyLine(line.trim(), thread);
				}
			}
			if (line.trim().length() > 0) {
				previousLine = line.trim();
			}
		}
		finish(thread, dump);
		if (dump.getThreads().size() > 0) {
			dumps.add(dump);
		}
		return dumps;
	}

	protected void parseBodyLine(String line, FThread thread) {
		if (line.startsWith(STATE_PREFIX)) {
			ThreadState state = ThreadState.fromString(line.substring(STATE_PREFIX.length()));
			if (state != null) {
				thread.setState(state);
			}
		} else if (line.startsWith(OWNABLE_SYNCHRONIZERS)) {
			inOwnableSynchronizers = Boolean.TRUE;
		} else if (line.startsWith("at ")) {
			thread.addStackTraceLine(line);
		} else if (line.startsWith("- ")) {
			Lock lock = parseLock(line);
			if (inOwnableSynchronizers) {
				if (lock != null) thread.addheldLock(lock);
				return;
			}
			thread.addStackTraceLine(line);
			if (lock == null) return;
			if (line.startsWith(LOCKED)) {
				thread.addheldLock(lock);
				return;
			}
			for (String prefix : WAITING_PREFIXES) {
				if (line.startsWith(prefix)) {
					thread.addWaitingLock(lock);
					return;
				}
			}
		}
	}

	/**
	 * "- locked <0x00000000d5b0a2b8> (a java.lang.Object)" gives id 0x00000000d5b0a2b8 and class
	 * java.lang.Object. A line without an address in angle brackets gives null.
	 */
	public static Lock parseLock(String line) {
		int start = line.indexOf("<0x");
		int end = line.indexOf('>', start + 1);
		if (start < 0 || end < 0) {
			return null;
		}
		String lockClass = null;
		int classStart = line.indexOf("(a ", end);
		if (classStart > 0) {
			int classEnd = line.indexOf(')', classStart);
			lockClass = classEnd > 0 ? line.substring(classStart + 3, classEnd) : line.substring(classStart + 3);
		}
		return new Lock(line.substring(start + 1, end), lockClass);
	}

	private void finish(FThread thread, ThreadDump dump) {
		if (thread != null) {
			if (thread.getState() == null) {
				thread.setState(ThreadState.UNABLE_DETERMINE);
			}
			dump.addThread(thread);
		}
	}

	private static ThreadDump newDump(String fileName) {
		ThreadDump dump = new ThreadDump();
		dump.setFileName(fileName);
		return dump;
	}

	private static String stripTrailing(String line) {
		int end = line.length();
		while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
			end--;
		}
		return line.substring(0, end);
	}
}
