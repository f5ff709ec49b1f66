package com.elnoza.model;

/**
 * Named queries of the heap-dump analyser; the histogram command takes a grouping name after it.
 */
public enum Command {
	SYSTEM_PROP("system_properties"),
	LARGE_OBJECT("pie_biggest_objects"),
	TOP_CONSUMER("top_consumers_html"),
	HISTOGRAM("histogram -groupBy"),
	LEAK_SUSPECT("leakhunter");

	private final String command;

	Command(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
