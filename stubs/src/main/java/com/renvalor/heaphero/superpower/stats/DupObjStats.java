// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.List;

/** Objects (or primitive arrays) with equal content. */
public class DupObjStats {
	public long dupObjsOvhd;
	public int nObjs;
	public int nUniqObjs;
	/** Largest overhead first. */
	public List<DupObject> dupObjs = new ArrayList<>();
	/** Per class that has duplicates, largest overhead first. */
	public List<DupObjType> dupObjTypes = new ArrayList<>();

	public static class DupObjType {
		public final JClass objClazz;
		public long ovhd;
		public int nObjs;
		public int nUniqObjs;

		public DupObjType(JClass objClazz) {
			this.objClazz = objClazz;
		}
	}
}
