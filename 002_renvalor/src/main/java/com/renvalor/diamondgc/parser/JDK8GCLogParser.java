/*
 * Turns JDK 8 GC log lines, fed one at a time in log order, into pause events. A pause line builds
 * an event from its name, timestamp, duration and bracketed sizes and adds it to the result. The
 * event stays in last so that a G1 "[Eden: ... Heap: ...]" line right after it can fill in its
 * young, old and heap sizes. Other lines are ignored.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEvent.Space;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDK 8 log of -XX:+PrintGCDetails (with or without -XX:+PrintGCDateStamps), as in
 * "2024-01-05T10:15:30.123+0000: 1.234: [GC (Allocation Failure) [PSYoungGen: 65536K->10720K(76288K)]
 * 65536K->10728K(251392K), 0.0123456 secs] [Times: user=0.03 sys=0.01, real=0.01 secs]".
 * A line that starts a "[GC" or "[Full GC" record with a "secs]" duration is one pause; G1's
 * "[Eden: ... Heap: ...]" line gives the sizes of the pause before it.
 */
public class JDK8GCLogParser extends GCLogParser {

	private static final Pattern GC_LINE = Pattern.compile("\\[(?:Full GC|GC)[ (]");
	private static final Pattern NAME = Pattern.compile("\\[((?:Full GC|GC)[ (][^\\[\\d,]*)");
	private static final Pattern UPTIME = Pattern.compile("(\\d+[.,]\\d+): \\[");
	private static final Pattern DATE = Pattern.compile("^" + DATE_STAMP + ": ");
	/**
	 * Matches every "n.nnn secs]" close; the last one on a line belongs to the outermost record,
	 * which is its pause.
	 */
	private static final Pattern DURATION = Pattern.compile("(\\d+[.,]\\d+) secs\\]");
	private static final Pattern SPACE = Pattern.compile("\\[([A-Za-z][\\w ]*?): " + SIZE + "(?:\\(" + SIZE
			+ "\\))?->" + SIZE + "\\(" + SIZE + "\\)");
	private static final Pattern HEAP = Pattern.compile(SIZE + "(?:\\(" + SIZE + "\\))?->" + SIZE + "\\(" + SIZE + "\\)");
	private static final Pattern G1_SIZES = Pattern.compile("\\[Eden: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE + "\\("
			+ SIZE + "\\) Survivors: " + SIZE + "->" + SIZE + " Heap: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE
			+ "\\(" + SIZE + "\\)\\]");

	/**
	 * The latest pause added; a G1 sizes line only ever updates this event.
	 */
	private GCEvent last;

	public static boolean isGCLine(String line) {
		return GC_LINE.matcher(line).find() && !line.contains("[GC concurrent");
	}

	@Override
	protected void parseLine(String line, GCAnalysisResult result) {
		Matcher m = G1_SIZES.matcher(line);
		if (m.find() && last != null) {
			// Young before is eden plus survivors, as in Eden 24576K and Survivors 0K giving
			// 24576K. Young capacity is eden's capacity after plus survivors after, and old is
			// heap minus young for each figure.
			long youngBefore = toKB(m.group(1), m.group(2)) + toKB(m.group(9), m.group(10));
			long youngAfter = toKB(m.group(5), m.group(6)) + toKB(m.group(11), m.group(12));
			long youngCapacity = toKB(m.group(7), m.group(8)) + toKB(m.group(11), m.group(12));
			long heapBefore = toKB(m.group(13), m.group(14));
			long heapAfter = toKB(m.group(17), m.group(18));
			long heapCapacity = toKB(m.group(19), m.group(20));
			last.setSpace(Space.HEAP, heapBefore, heapAfter, heapCapacity);
			last.setSpace(Space.YOUNG, youngBefore, youngAfter, youngCapacity);
			last.setSpace(Space.OLD, heapBefore - youngBefore, heapAfter - youngAfter, heapCapacity - youngCapacity);
			return;
		}
		if (!isGCLine(line)) {
			return;
		}
		// Cutting off "[Times: ... real=0.01 secs]" keeps its real time from being read as the
		// pause.
		String record = line.replaceAll("\\[Times:.*", "");
		Matcher duration = DURATION.matcher(record);
		String pause = null;
		while (duration.find()) {
			pause = duration.group(1);
		}
		Matcher name = NAME.matcher(record);
		if (pause == null || !name.find()) {
			return;
		}
		Matcher uptime = UPTIME.matcher(record);
		Matcher date = DATE.matcher(record);
		double timeStamp;
		// Uptime wins when both stamps are present: "1.234: [" gives 1234 ms. The date stamp is
		// used only without it, and a line with neither is dropped.
		if (uptime.find()) {
			timeStamp = toDouble(uptime.group(1)) * 1000;
		} else if (date.find()) {
			timeStamp = fromDateStamp(date.group(1));
		} else {
			return;
		}
		last = new GCEvent(timeStamp, name.group(1).trim(), toDouble(pause) * 1000, false);
		// Both the start and the end of the pause are passed to seen.
		seen(timeStamp);
		seen(timeStamp + last.getPauseTime());
		// Named spaces such as "[PSYoungGen: 65536K->10720K(76288K)]"; names that spaceOf does not
		// know are skipped.
		m = SPACE.matcher(record);
		while (m.find()) {
			Space space = spaceOf(m.group(1));
			if (space != null) {
				last.setSpace(space, toKB(m.group(2), m.group(3)), toKB(m.group(6), m.group(7)), toKB(m.group(8), m.group(9)));
			}
		}
		// With the named spaces cut out, the first remaining before->after(capacity) is the whole
		// heap, as "65536K->10728K(251392K)".
		m = HEAP.matcher(SPACE.matcher(record).replaceAll(""));
		if (m.find()) {
			last.setSpace(Space.HEAP, toKB(m.group(1), m.group(2)), toKB(m.group(5), m.group(6)), toKB(m.group(7), m.group(8)));
		}
		result.getEvents().add(last);
	}
}
