/*
 * One leak-suspect result: a name, info text, helpful and leakSuspectDetected flags, and lists of
 * Slice and Record entries.
 */
package com.elnoza.model.leaksuspect;

import java.util.List;

public class LeakSuspect {
	private String name;
	private String info;
	private boolean helpful;
	/**
	 * Both flags are primitive booleans that default to false, and both lists stay null until set.
	 * A new instance therefore reads as nothing detected, with no slices or records.
	 */
	private boolean leakSuspectDetected;
	private List<Slice> slices;
	private List<Record> records;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isHelpful() {
		return helpful;
	}

	public void setHelpful(boolean helpful) {
		this.helpful = helpful;
	}

	public boolean isLeakSuspectDetected() {
		return leakSuspectDetected;
	}

	public void setLeakSuspectDetected(boolean leakSuspectDetected) {
		this.leakSuspectDetected = leakSuspectDetected;
	}

	public List<Slice> getSlices() {
		return slices;
	}

	public void setSlices(List<Slice> slices) {
		this.slices = slices;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}
}
