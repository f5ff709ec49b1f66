/*
 * Levels a Problem carries; SEVERE has the lower ordinal than WARNING.
 */
package com.renvalor.framework.api.pojo;

public enum ProblemLevel {
	SEVERE, WARNING;
}
