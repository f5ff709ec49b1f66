// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections or arrays that hold no or few elements: nObjs were checked, nBadObjs are empty, of
 * zero length or sparse, and ovhd is the memory that goes unused in them.
 */
public class BadContainerStats {
	public enum Kind {
		/** No elements (all slots null or zero); the whole container is overhead. */
		EMPTY,
		/** An array of length 0; the whole array is overhead. */
		ZERO_LENGTH,
		/** Fewer than half the slots used; the unused slots are overhead. */
		SPARSE
	}

	public long ovhd;
	public int nObjs;
	public int nBadObjs;
	private final Map<String, BadContainerRec> recs = new LinkedHashMap<>();
	private final Map<JClass, Integer> checkedPerClass = new HashMap<>();

	void checked(JClass clazz) {
		nObjs++;
		checkedPerClass.merge(clazz, 1, Integer::sum);
	}

	void bad(JClass clazz, Kind kind, long bytes) {
		nBadObjs++;
		ovhd += bytes;
		BadContainerRec rec = recs.computeIfAbsent(clazz.humanFriendlyName + "/" + kind, k -> new BadContainerRec(kind, clazz));
		rec.ovhd += bytes;
		rec.nBad++;
	}

	/** The records of a class and kind whose overhead is at least minSize, largest first. */
	public BadContainerRec[] topBadContainers(long minSize) {
		List<BadContainerRec> out = new ArrayList<>();
		for (BadContainerRec rec : recs.values()) {
			if (rec.ovhd >= minSize) {
				rec.nChecked = checkedPerClass.get(rec.clazz);
				out.add(rec);
			}
		}
		out.sort(Comparator.comparingLong((BadContainerRec r) -> r.ovhd).reversed());
		return out.toArray(new BadContainerRec[0]);
	}

	public static class BadContainerRec {
		public final Kind kind;
		public final JClass clazz;
		public long ovhd;
		/** How many of the class are of this kind, and how many of the class were checked. */
		public int nBad;
		public int nChecked;

		BadContainerRec(Kind kind, JClass clazz) {
			this.kind = kind;
			this.clazz = clazz;
		}
	}
}
