package com.renvalor.ycrash.entity.action;

import java.util.List;

/**
 * A request to an agent's action endpoint. The endpoint is where it goes; the rest is the body.
 */
public class ActionRequest {

	private transient String endpoint;
	private String key;
	private List<String> actions;
	private boolean waitFor;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public boolean isWaitFor() {
		return waitFor;
	}

	public void setWaitFor(boolean waitFor) {
		this.waitFor = waitFor;
	}
}
