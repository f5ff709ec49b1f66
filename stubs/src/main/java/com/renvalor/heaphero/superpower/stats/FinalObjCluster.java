// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.List;

/**
 * Problem objects of one class held along the same path: each step from the objects towards their
 * nearest GC root, as "class.field", "class.field (static)" or "class[]", ending in the root's kind.
 */
public class FinalObjCluster {
	public final JClass objClazz;
	public final List<String> referrers;
	public int nObjs;
	public long ovhd;

	public FinalObjCluster(JClass objClazz, List<String> referrers) {
		this.objClazz = objClazz;
		this.referrers = referrers;
	}
}
