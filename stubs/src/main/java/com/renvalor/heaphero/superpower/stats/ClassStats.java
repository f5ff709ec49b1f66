// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

/** Instances of one class: how many and their sizes. */
public class ClassStats {
	public final JClass clazz;
	public int numInstances;
	public long totalSize;

	public ClassStats(JClass clazz) {
		this.clazz = clazz;
	}

	public long avgObjSize() {
		return numInstances > 0 ? totalSize / numInstances : 0;
	}
}
