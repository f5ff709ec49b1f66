// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/** The class histogram of the dump. */
public class ObjHistogram {
	private final Map<JClass, ClassStats> byClass = new LinkedHashMap<>();

	void add(JClass clazz, long size) {
		ClassStats cs = byClass.computeIfAbsent(clazz, ClassStats::new);
		cs.numInstances++;
		cs.totalSize += size;
	}

	/** The classes whose metric is at least minSize, largest metric first. */
	public List<ClassStats> sortedByClassStatsMetrics(long minSize, ToLongFunction<ClassStats> metric) {
		List<ClassStats> out = new ArrayList<>();
		for (ClassStats cs : byClass.values()) {
			if (metric.applyAsLong(cs) >= minSize) {
				out.add(cs);
			}
		}
		out.sort(Comparator.comparingLong(metric).reversed());
		return out;
	}

	public int size() {
		return byClass.size();
	}
}
