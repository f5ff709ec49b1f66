package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent.Space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "jstat -gc" output: a header line naming the columns (S0C S1C S0U S1U EC EU OC OU MC MU ... YGC
 * YGCT FGC FGCT [CGC CGCT] GCT, with a leading Timestamp under "-t"), then one sample per line,
 * sizes in KB and times in seconds. The counters run from JVM start, so the figures are the
 * growth between the first and the last sample, or the totals when there is one sample. Without
 * a Timestamp column there is no duration. The longest pause is the largest average pause of one
 * sampling interval.
 */
public class JStatGCParser extends GCLogParser {

	private List<String> columns;
	private final List<double[]> samples = new ArrayList<double[]>();

	public static boolean isHeader(String line) {
		List<String> tokens = Arrays.asList(line.trim().split("\\s+"));
		return tokens.contains("S0C") && tokens.contains("EC") && tokens.contains("GCT");
	}

	@Override
	protected void parseLine(String line, GCAnalysisResult result) {
		if (isHeader(line)) {
			columns = Arrays.asList(line.trim().split("\\s+"));
			return;
		}
		String[] values = line.trim().split("\\s+");
		if (columns == null || values.length != columns.size()) {
			return;
		}
		double[] sample = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			try {
				sample[i] = values[i].equals("-") ? 0 : toDouble(values[i]);
			} catch (NumberFormatException e) {
				return;
			}
		}
		samples.add(sample);
	}

	private double get(double[] sample, String column) {
		int index = columns.indexOf(column);
		return index < 0 ? 0 : sample[index];
	}

	private double count(double[] sample) {
		return get(sample, "YGC") + get(sample, "FGC") + get(sample, "CGC");
	}

	@Override
	protected void summarize(GCAnalysisResult result) {
		if (samples.isEmpty()) {
			return;
		}
		double[] first = samples.get(0);
		double[] last = samples.get(samples.size() - 1);
		boolean single = samples.size() == 1;
		double[] origin = single ? new double[first.length] : first;
		boolean timed = columns.contains("Timestamp");
		if (timed) {
			result.setDuration((get(last, "Timestamp") - get(origin, "Timestamp")) * 1000);
		}
		result.setPauseCount((int) (count(last) - count(origin)));
		result.setTotalPauseTime((get(last, "GCT") - get(origin, "GCT")) * 1000);
		result.setFullGCCount((int) (get(last, "FGC") - get(origin, "FGC")));
		result.setFullGCPauseTime((get(last, "FGCT") - get(origin, "FGCT")) * 1000);

		double maxPause = single && result.getPauseCount() > 0 ? result.getTotalPauseTime() / result.getPauseCount() : 0;
		double allocated = 0;
		long[] size = new long[Space.values().length];
		long[] peak = new long[Space.values().length];
		double[] previous = null;
		for (double[] sample : samples) {
			if (previous != null) {
				double gcs = count(sample) - count(previous);
				if (gcs > 0) {
					maxPause = Math.max(maxPause, (get(sample, "GCT") - get(previous, "GCT")) * 1000 / gcs);
					// Eden filled up before each collection: the rest of it, then whole edens, then what is in it now.
					allocated += get(previous, "EC") - get(previous, "EU") + (gcs - 1) * get(sample, "EC") + get(sample, "EU");
				} else {
					allocated += Math.max(0, get(sample, "EU") - get(previous, "EU"));
				}
			}
			previous = sample;
			double young = get(sample, "S0U") + get(sample, "S1U") + get(sample, "EU");
			double youngCapacity = get(sample, "S0C") + get(sample, "S1C") + get(sample, "EC");
			max(size, peak, Space.YOUNG, youngCapacity, young);
			max(size, peak, Space.OLD, get(sample, "OC"), get(sample, "OU"));
			max(size, peak, Space.METASPACE, get(sample, "MC"), get(sample, "MU"));
			max(size, peak, Space.PERM, get(sample, "PC"), get(sample, "PU"));
			max(size, peak, Space.HEAP, youngCapacity + get(sample, "OC"), young + get(sample, "OU"));
		}
		result.setMaxPauseTime(maxPause);
		result.setAllocatedSize(single ? null : Math.round(allocated));
		setHeapStats(result.getHeapStats(), size, peak);
	}

	private static void max(long[] size, long[] peak, Space space, double capacity, double used) {
		size[space.ordinal()] = Math.max(size[space.ordinal()], Math.round(capacity));
		peak[space.ordinal()] = Math.max(peak[space.ordinal()], Math.round(used));
	}
}
