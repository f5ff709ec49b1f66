package com.renvalor.fastthread.entity;

/**
 * Whether a finding concerns the application or the device (host) it runs on.
 */
public enum ProblemScope {
	APP, DEVICE;
}
