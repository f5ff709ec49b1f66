package com.renvalor.ycrash.entity.ps;

/**
 * One process of ps output.
 */
public class PSData {

	private Long pid;
	private String command;

	public PSData(Long pid, String command) {
		this.pid = pid;
		this.command = command;
	}

	public Long getPid() {
		return pid;
	}

	/**
	 * @return the full command line.
	 */
	public String getCommand() {
		return command;
	}
}
