package com.renvalor.fastthread.entity;

/**
 * A monitor or ownable synchronizer, e.g. "<0x000000069ec19858> (a java.lang.Object)". Two locks
 * are equal when their ids are equal.
 */
public class Lock {

	private String id;
	private String lockClass;

	public Lock(String id, String lockClass) {
		this.id = id;
		this.lockClass = lockClass;
	}

	public String getId() {
		return id;
	}

	public String getLockClass() {
		return lockClass;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return Boolean.TRUE;
		if (!(obj instanceof Lock)) return Boolean.FALSE;
		return id != null && id.equals(((Lock) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "<" + id + ">" + (lockClass != null ? " (a " + lockClass + ")" : "");
	}
}
