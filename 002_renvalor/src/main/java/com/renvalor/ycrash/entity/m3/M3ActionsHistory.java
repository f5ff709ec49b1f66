package com.renvalor.ycrash.entity.m3;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions M3 took for one device on one day, oldest first.
 */
public class M3ActionsHistory {

	private List<M3Action> actions = new ArrayList<>();

	public List<M3Action> getActions() {
		return actions;
	}
}
