// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte, Short, Integer, Long, Float and Double objects. The overhead of each is its size less the
 * bytes of the primitive it wraps.
 */
public class BoxedNumStats {
	public long ovhd;
	public int nObjs;
	/** Largest overhead first. */
	public List<BoxedNumType> boxedNumByType = new ArrayList<>();

	public static class BoxedNumType {
		public final JClass clazz;
		public long ovhd;
		public int numInstances;

		public BoxedNumType(JClass clazz) {
			this.clazz = clazz;
		}
	}
}
