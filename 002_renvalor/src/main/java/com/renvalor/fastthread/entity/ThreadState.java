package com.renvalor.fastthread.entity;

public enum ThreadState {
	RUNNABLE, TIMED_WAITING, WAITING, BLOCKED, NEW, IN_NATIVE, TERMINATED, UNABLE_DETERMINE;

	/**
	 * Reads the first word of a state text, ignoring case, e.g. "TIMED_WAITING (sleeping)" gives
	 * TIMED_WAITING and "in native" gives IN_NATIVE. Null or an unknown word gives null.
	 */
	public static ThreadState fromString(String text) {
		if (text == null) {
			return null;
		}
		String word = text.trim().toUpperCase().replace(' ', '_');
		for (ThreadState state : values()) {
			if (word.equals(state.name()) || word.startsWith(state.name() + "_")) {
				return state;
			}
		}
		return null;
	}
}
