/*
 * Holds two values in public final fields that cannot be reassigned; either value may be null.
 */
package com.renvalor.entity;

public class Pair<A, B> {

	public final A el0;
	public final B el1;

	public Pair(A el0, B el1) {
		this.el0 = el0;
		this.el1 = el1;
	}
}
