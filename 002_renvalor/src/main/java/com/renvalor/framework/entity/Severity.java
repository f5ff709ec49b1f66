/*
 * Three severity grades; NONE, declared last, has the highest ordinal.
 */
package com.renvalor.framework.entity;

public enum Severity {
	DANGER, WARNING, NONE;
}
