// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.List;

/** Strings with equal values. */
public class DupStringStats {
	public long dupStringsOvhd;
	public int nStrings;
	public int nUniqueStringValues;
	/** Largest overhead first. */
	public List<DupString> dupStrings = new ArrayList<>();

	public static class DupString extends DupObject {
		public DupString(int objIdxInObjTable, long ovhd, int nInstances) {
			super(objIdxInObjTable, ovhd, nInstances);
		}
	}
}
