package com.renvalor.fastthread.entity;

/**
 * Which text of a ProblemCountDescription an API response carries.
 */
public enum ProblemCountDescriptionType {
	YC_HEADER, API_DESCRIPTION;
}
