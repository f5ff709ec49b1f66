package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEvent.Space;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

/**
 * Reads a GC log line by line into events, then sums them up: pauses, duration, allocation and
 * the peak and allocated size of each space.
 */
public abstract class GCLogParser {

	/**
	 * A size with its unit, as in "13M", "1024K" or "2.5G": value then unit.
	 */
	protected static final String SIZE = "(\\d+(?:[.,]\\d+)?)([BKMGT])";

	protected static final String DATE_STAMP = "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[.,]\\d{3}[+-]\\d{4})";

	private static final DateTimeFormatter DATE_STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private double firstTimeStamp = Double.NaN;
	private double lastTimeStamp = Double.NaN;
	private double firstDateStamp = Double.NaN;

	public GCAnalysisResult parse(List<String> lines) {
		GCAnalysisResult result = new GCAnalysisResult();
		for (String line : lines) {
			parseLine(line, result);
		}
		summarize(result);
		return result;
	}

	protected abstract void parseLine(String line, GCAnalysisResult result);

	/**
	 * Widens the log's time span to take in the given time stamp (ms).
	 */
	protected void seen(double timeStamp) {
		if (Double.isNaN(firstTimeStamp) || timeStamp < firstTimeStamp) {
			firstTimeStamp = timeStamp;
		}
		if (Double.isNaN(lastTimeStamp) || timeStamp > lastTimeStamp) {
			lastTimeStamp = timeStamp;
		}
	}

	/**
	 * A date stamp as ms after the first date stamp read, for logs that carry no uptime.
	 */
	protected double fromDateStamp(String dateStamp) {
		double epochMs = OffsetDateTime.parse(dateStamp.replace(',', '.'), DATE_STAMP_FORMAT).toInstant().toEpochMilli();
		if (Double.isNaN(firstDateStamp)) {
			firstDateStamp = epochMs;
		}
		return epochMs - firstDateStamp;
	}

	protected static double toDouble(String number) {
		return Double.parseDouble(number.replace(',', '.'));
	}

	/**
	 * A value with a unit of B, K, M, G or T in KB, rounded.
	 */
	protected static long toKB(String value, String unit) {
		return Math.round(toDouble(value) * Math.pow(1024, "BKMGT".indexOf(unit) - 1));
	}

	/**
	 * The space a collector's name for it stands for, or null.
	 */
	protected static Space spaceOf(String name) {
		if (name.contains("Perm")) {
			return Space.PERM;
		}
		if (name.contains("Metaspace")) {
			return Space.METASPACE;
		}
		if (name.contains("Young") || name.equals("DefNew") || name.equals("ParNew")) {
			return Space.YOUNG;
		}
		if (name.contains("Old") || name.equals("Tenured") || name.equals("CMS")) {
			return Space.OLD;
		}
		return null;
	}

	protected void summarize(GCAnalysisResult result) {
		List<GCEvent> events = result.getEvents();
		events.sort(Comparator.comparingDouble(GCEvent::getTimeStamp));
		if (!Double.isNaN(firstTimeStamp)) {
			result.setDuration(lastTimeStamp - firstTimeStamp);
		}
		int pauses = 0, fullGCs = 0, explicitGCs = 0;
		double pauseTime = 0, maxPauseTime = 0, fullGCPauseTime = 0;
		long allocated = 0, previousAfter = -1;
		boolean sized = false;
		long[] size = new long[Space.values().length];
		long[] peak = new long[Space.values().length];
		for (GCEvent event : events) {
			if (!event.isConcurrent()) {
				pauses++;
				pauseTime += event.getPauseTime();
				maxPauseTime = Math.max(maxPauseTime, event.getPauseTime());
				if (event.isFullGC()) {
					fullGCs++;
					fullGCPauseTime += event.getPauseTime();
					// Some collectors run a young pause before the full one for the same call.
					explicitGCs += event.isExplicit() ? 1 : 0;
				}
			}
			// What the heap grew by since the last collection ended was allocated in between.
			long before = event.getBefore(Space.HEAP);
			if (before >= 0) {
				allocated += previousAfter < 0 ? before : Math.max(0, before - previousAfter);
				previousAfter = event.getAfter(Space.HEAP);
				sized = true;
			}
			for (Space space : Space.values()) {
				size[space.ordinal()] = Math.max(size[space.ordinal()], event.getCapacity(space));
				peak[space.ordinal()] = Math.max(peak[space.ordinal()],
						Math.max(event.getBefore(space), event.getAfter(space)));
			}
		}
		result.setPauseCount(pauses);
		result.setTotalPauseTime(pauseTime);
		result.setMaxPauseTime(maxPauseTime);
		result.setFullGCCount(fullGCs);
		result.setFullGCPauseTime(fullGCPauseTime);
		result.setExplicitGCCount(explicitGCs);
		result.setAllocatedSize(sized ? allocated : null);
		setHeapStats(result.getHeapStats(), size, peak);
	}

	/**
	 * Sizes and peaks indexed by Space.
	 */
	protected static void setHeapStats(JVMHeapStats stats, long[] size, long[] peak) {
		stats.setYoungGenSize(size[Space.YOUNG.ordinal()]);
		stats.setPeakYoungGenSize(peak[Space.YOUNG.ordinal()]);
		stats.setOldGenSize(size[Space.OLD.ordinal()]);
		stats.setPeakOldGenSize(peak[Space.OLD.ordinal()]);
		stats.setPermGenSize(size[Space.PERM.ordinal()]);
		stats.setPeakPermGenSize(peak[Space.PERM.ordinal()]);
		stats.setMetaSpaceSize(size[Space.METASPACE.ordinal()]);
		stats.setPeakMetaSpaceSize(peak[Space.METASPACE.ordinal()]);
		stats.setOverallSize(size[Space.HEAP.ordinal()]);
		stats.setPeakOverallSize(peak[Space.HEAP.ordinal()]);
	}
}
