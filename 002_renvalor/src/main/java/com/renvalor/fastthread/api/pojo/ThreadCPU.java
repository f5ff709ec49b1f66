/*
 * Fixed row of the busiest-thread list: name, native id, state text, average CPU and memory, and
 * the current method, all set once in the constructor and only read afterwards.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * A thread with the CPU and memory figures top -H gave it.
 */
public class ThreadCPU {

	private String name;
	private String nid;
	private String state;
	/**
	 * Averages as carried on the thread; memory is 0 when the thread had no figure.
	 */
	private float cpu;
	private float memory;
	private String method;

	public ThreadCPU(String name, String nid, String state, float cpu, float memory, String method) {
		this.name = name;
		this.nid = nid;
		this.state = state;
		this.cpu = cpu;
		this.memory = memory;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public String getNid() {
		return nid;
	}

	public String getState() {
		return state;
	}

	public float getCpu() {
		return cpu;
	}

	public float getMemory() {
		return memory;
	}

	public String getMethod() {
		return method;
	}
}
