package com.renvalor.ycrash.entity.m3;

import java.util.Set;

/**
 * The answer to an M3 packet: the actions for the agent, the reasons as tags for the incident it
 * captures, and the time of the answer.
 */
public class M3FinResponse {

	private Set<String> actions;
	private Set<String> tags;
	private String timestamp;

	public Set<String> getActions() {
		return actions;
	}

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
