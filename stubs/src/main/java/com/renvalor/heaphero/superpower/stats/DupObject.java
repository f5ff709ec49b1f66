// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

/**
 * One value held by several objects: the first of them (by its index in the heap's object table),
 * how many hold it, and the bytes all but one of them take.
 */
public class DupObject {
	public final int objIdxInObjTable;
	public final long ovhd;
	public final int nInstances;

	public DupObject(int objIdxInObjTable, long ovhd, int nInstances) {
		this.objIdxInObjTable = objIdxInObjTable;
		this.ovhd = ovhd;
		this.nInstances = nInstances;
	}
}
