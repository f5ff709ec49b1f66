package com.renvalor.framework.entity;

/**
 * An object paired with a long value. Sorting puts the largest value first.
 */
public class AComparableObjectLong<T> implements Comparable<AComparableObjectLong<T>> {

	private T object;
	private long value;

	public AComparableObjectLong(T object, long value) {
		this.object = object;
		this.value = value;
	}

	public T getObject() {
		return object;
	}

	public long getValue() {
		return value;
	}

	@Override
	public int compareTo(AComparableObjectLong<T> other) {
		return Long.compare(other.value, value);
	}
}
