package com.renvalor.ycrash.entity;

/**
 * What loading a stored analysis into the session gave: the result, no stored result, or a fault.
 */
public enum ResultType {
	SUCCESS, NO_DATA, FAULT;
}
