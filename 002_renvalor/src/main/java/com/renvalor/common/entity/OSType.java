package com.renvalor.common.entity;

/**
 * The operating system a set of system metrics (top, notes) comes from.
 */
public enum OSType {
	LINUX, WINDOWS, GO;
}
