package com.elnoza.model.heapproblem;

/**
 * How serious a heap-dump problem is.
 */
public enum Severity {
	DANGER, WARNING, INFO;
}
