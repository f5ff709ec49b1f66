/*
 * Names the kinds of diagnostic data, each with a short code and a fixed file name that fileName
 * returns.
 */
package com.renvalor.entity;

import com.renvalor.util.StringUtil;

public enum DataType {

	GC("gc", "gc.txt"),			//Garbage Collection
	THREAD_DUMP("td", "td.txt"),		//Thread Dump
	HEAP_DUMP("hd", "hd.zip"),		//Heap Dump
	CPU("cpu", "cpu.txt");
	
	private String text;
	private String fileName;
	
	private DataType(String text, String fileName) {
		this.text = text;
		this.fileName = fileName;
	}
	
	public static DataType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		// Substring match in declaration order, so the first code found wins: "mygc.log" gives GC,
		// and "cpu_td" gives THREAD_DUMP because THREAD_DUMP is checked before CPU.
		for(DataType dataType : DataType.values()) {
			if (text.toLowerCase().contains(dataType.text)) {
				return dataType;
			}
		}
		return null;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String fileName() {
		return this.fileName;
	}
}
