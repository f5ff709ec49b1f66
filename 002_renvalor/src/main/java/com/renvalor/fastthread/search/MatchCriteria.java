package com.renvalor.fastthread.search;

/**
 * How the words of a search are matched; NONE takes them as they are.
 */
public enum MatchCriteria {
	NONE;
}
