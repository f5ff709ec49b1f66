package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEvent.Space;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDK 9+ unified GC log (-Xlog:gc*), as in
 * "[0.053s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 13M->1M(64M) 2.562ms".
 * Each "Pause" line with a duration is one pause; the space lines of the same GC(n) that come
 * before it give its per-space sizes. ZGC's "Garbage Collection" lines are concurrent cycles.
 */
public class UnifiedGCLogParser extends GCLogParser {

	private static final Pattern GC_LINE = Pattern.compile("\\[(?:trace|debug|info|warning|error)\\s*\\]\\[gc");
	private static final Pattern UPTIME = Pattern.compile("\\[(\\d+(?:[.,]\\d+)?)(s|ms)\\]");
	private static final Pattern TIME = Pattern.compile("^\\[" + DATE_STAMP + "\\]");
	private static final Pattern PAUSE = Pattern.compile("GC\\((\\d+)\\) (Pause .*?)(?: " + SIZE + "->" + SIZE
			+ "\\(" + SIZE + "\\))? (\\d+(?:[.,]\\d+)?)ms$");
	private static final Pattern CYCLE = Pattern.compile("GC\\((\\d+)\\) (Garbage Collection .*?) " + SIZE
			+ "\\((\\d+)%\\)->" + SIZE + "\\((\\d+)%\\)$");
	private static final Pattern SPACE = Pattern.compile("GC\\((\\d+)\\) (\\w+): " + SIZE + "(?:\\(" + SIZE
			+ "\\))?->" + SIZE + "\\(" + SIZE + "\\)");
	private static final Pattern REGIONS = Pattern.compile("GC\\((\\d+)\\) (Eden|Survivor|Old|Humongous) regions: (\\d+)->(\\d+)(?:\\((\\d+)\\))?");
	private static final Pattern REGION_SIZE = Pattern.compile("Heap [Rr]egion [Ss]ize: " + SIZE);

	/**
	 * Sizes read for a GC(n) whose pause line has not come yet.
	 */
	private final Map<String, GCEvent> pending = new HashMap<String, GCEvent>();
	/**
	 * G1 region counts of the pending GC(n): before, after and target, for young then old.
	 */
	private final Map<String, long[]> regions = new HashMap<String, long[]>();
	private long regionSize;

	public static boolean isGCLine(String line) {
		return GC_LINE.matcher(line).find();
	}

	@Override
	protected void parseLine(String line, GCAnalysisResult result) {
		line = line.trim();
		Double timeStamp = timeStamp(line);
		if (timeStamp == null) {
			return;
		}
		seen(timeStamp);
		Matcher m = REGION_SIZE.matcher(line);
		if (m.find()) {
			regionSize = toKB(m.group(1), m.group(2));
			return;
		}
		m = SPACE.matcher(line);
		if (m.find()) {
			Space space = spaceOf(m.group(2));
			if (space != null) {
				pending(m.group(1)).setSpace(space, toKB(m.group(3), m.group(4)), toKB(m.group(7), m.group(8)),
						toKB(m.group(9), m.group(10)));
			}
			return;
		}
		m = REGIONS.matcher(line);
		if (m.find()) {
			long[] counts = regions.computeIfAbsent(m.group(1), k -> new long[6]);
			int offset = m.group(2).equals("Eden") || m.group(2).equals("Survivor") ? 0 : 3;
			counts[offset] += Long.parseLong(m.group(3));
			counts[offset + 1] += Long.parseLong(m.group(4));
			counts[offset + 2] += m.group(5) != null ? Long.parseLong(m.group(5)) : 0;
			return;
		}
		m = PAUSE.matcher(line);
		if (m.find()) {
			GCEvent event = new GCEvent(timeStamp, m.group(2), toDouble(m.group(9)), false);
			if (m.group(3) != null) {
				event.setSpace(Space.HEAP, toKB(m.group(3), m.group(4)), toKB(m.group(5), m.group(6)),
						toKB(m.group(7), m.group(8)));
				complete(m.group(1), event);
			}
			result.getEvents().add(event);
			return;
		}
		m = CYCLE.matcher(line);
		if (m.find()) {
			GCEvent event = new GCEvent(timeStamp, m.group(2), 0, true);
			long before = toKB(m.group(3), m.group(4));
			int percent = Integer.parseInt(m.group(5));
			event.setSpace(Space.HEAP, before, toKB(m.group(6), m.group(7)), percent > 0 ? before * 100 / percent : -1);
			complete(m.group(1), event);
			result.getEvents().add(event);
		}
	}

	private Double timeStamp(String line) {
		Matcher m = UPTIME.matcher(line);
		if (m.lookingAt() || (line.startsWith("[") && m.find())) {
			double value = toDouble(m.group(1));
			return m.group(2).equals("s") ? value * 1000 : value;
		}
		m = TIME.matcher(line);
		return m.find() ? fromDateStamp(m.group(1)) : null;
	}

	private GCEvent pending(String gcId) {
		return pending.computeIfAbsent(gcId, k -> new GCEvent(0, "", 0, true));
	}

	/**
	 * Moves the sizes read for this GC(n) onto its event. G1 reports regions: young is eden plus
	 * survivor, old is old plus humongous, and old's capacity is what the heap has beyond young's.
	 */
	private void complete(String gcId, GCEvent event) {
		GCEvent sizes = pending.remove(gcId);
		if (sizes != null) {
			for (Space space : Space.values()) {
				if (space != Space.HEAP && sizes.getBefore(space) >= 0) {
					event.setSpace(space, sizes.getBefore(space), sizes.getAfter(space), sizes.getCapacity(space));
				}
			}
		}
		long[] counts = regions.remove(gcId);
		if (counts != null && regionSize > 0) {
			long youngCapacity = counts[2] * regionSize;
			long heapCapacity = event.getCapacity(Space.HEAP);
			event.setSpace(Space.YOUNG, counts[0] * regionSize, counts[1] * regionSize, youngCapacity);
			event.setSpace(Space.OLD, counts[3] * regionSize, counts[4] * regionSize,
					heapCapacity >= 0 ? heapCapacity - youngCapacity : -1);
		}
	}
}
