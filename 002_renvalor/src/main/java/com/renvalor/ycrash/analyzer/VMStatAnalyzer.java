package com.renvalor.ycrash.analyzer;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns vmstat rows into a series per column and its average. vmstat's first row holds the
 * averages since boot, so it is left out of the averages when later rows exist.
 */
public class VMStatAnalyzer {

	public static VMStatAnalysisResult analyze(VMStatData data) {
		VMStatAnalysisResult result = new VMStatAnalysisResult();
		List<long[]> samples = data.getSamples();
		int first = samples.size() > 1 ? 1 : 0;
		for (int column = 0; column < data.getColumns().size(); column++) {
			List<Long> values = new ArrayList<Long>(samples.size());
			long sum = 0;
			for (int row = 0; row < samples.size(); row++) {
				values.add(samples.get(row)[column]);
				if (row >= first) {
					sum += samples.get(row)[column];
				}
			}
			result.getStats().put(data.getColumns().get(column), values);
			result.getAverages().put(data.getColumns().get(column), DataFormatter.decimalFormat((float) sum / (samples.size() - first)));
		}
		return result;
	}
}
