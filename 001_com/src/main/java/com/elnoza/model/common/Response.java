/*
 * Generic envelope for an answer. It carries either one result or a list of results, with a status
 * flag, a message and an int total size.
 */
package com.elnoza.model.common;

import com.google.gson.Gson;

import java.util.List;

public class Response<T> {
	private T result;
	private List<T> results;
	private boolean status;
	private String message;
	private int totalSize;

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public List<T> getResults() {
		return results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * Builds a new Gson on each call and serializes this object's fields to JSON. By default Gson
	 * leaves out fields whose value is null.
	 */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
