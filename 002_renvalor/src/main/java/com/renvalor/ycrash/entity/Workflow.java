package com.renvalor.ycrash.entity;

/**
 * Which storage tree an incident belongs to: RCA incidents under the ycrash root, continuous
 * monitoring (M3) under the M3 root.
 */
public enum Workflow {
	RCA, M3;
}
