/*
 * One record of a leak suspect: an int index, a name, a desc text and a list of ShortestPath
 * entries. The list stays null until setPaths is called.
 */
package com.elnoza.model.leaksuspect;

import java.util.List;

public class Record {
	private int index;
	private String name;
	private String desc;
	private List<ShortestPath> paths;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<ShortestPath> getPaths() {
		return paths;
	}

	public void setPaths(List<ShortestPath> paths) {
		this.paths = paths;
	}
}
