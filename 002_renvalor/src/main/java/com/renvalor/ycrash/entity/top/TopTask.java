/*
 * Holds one row of top's task table as values set once by the constructor and read through
 * getters; there are no setters, so a row cannot change after it is built.
 */
package com.renvalor.ycrash.entity.top;

/**
 * One row of top's task table.
 */
public class TopTask {

	private Long pid;
	private String user;
	private TaskType taskType;
	private Float cpu;
	private Float mem;
	private String time;
	private String command;

	public TopTask(Long pid, String user, TaskType taskType, Float cpu, Float mem, String time, String command) {
		this.pid = pid;
		this.user = user;
		this.taskType = taskType;
		this.cpu = cpu;
		this.mem = mem;
		this.time = time;
		this.command = command;
	}

	public Long getPid() {
		return pid;
	}

	/**
	 * Returns the same pid field as getPid under a second spelling, so both always agree.
	 */
	public Long getPId() {
		return pid;
	}

	public String getUser() {
		return user;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public Float getCpu() {
		return cpu;
	}

	public Float getMem() {
		return mem;
	}

	/**
	 * @return the TIME+ column, as in "1:02.50".
	 */
	public String getTime() {
		return time;
	}

	public String getCommand() {
		return command;
	}
}
