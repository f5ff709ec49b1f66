package com.renvalor.ycrash.entity.m3;

/**
 * An action M3 asks the agent to take; the action text is the command followed by its target
 * (a process id, or "n/a" for the device).
 */
public enum M3ActionType {

	CAPTURE("capture ");

	private final String command;

	M3ActionType(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
