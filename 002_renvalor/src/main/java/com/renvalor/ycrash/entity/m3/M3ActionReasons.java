package com.renvalor.ycrash.entity.m3;

/**
 * Why M3 asked for a capture. The reason texts go back to the agent as the tags of the captured
 * incident, so they must hold no comma.
 */
public enum M3ActionReasons {

	CPU_UTILIZATION("M3 high CPU utilization"),
	MEMORY_UTILIZATION("M3 high memory utilization"),
	GC("M3 GC problem"),
	THREAD_DUMP("M3 thread dump problem");

	private final String reason;

	M3ActionReasons(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * @param headerDescription the header of a top finding
	 * @return MEMORY_UTILIZATION for a memory or swap finding, else CPU_UTILIZATION (top raises
	 *         no other kind)
	 */
	public static M3ActionReasons getActionReason(String headerDescription) {
		String header = headerDescription != null ? headerDescription.toLowerCase() : "";
		return header.contains("memory") || header.contains("swap") ? MEMORY_UTILIZATION : CPU_UTILIZATION;
	}

	/**
	 * @return true when the tags (comma-separated, may be null) hold an M3 reason
	 */
	public static boolean contains(String tags) {
		if (tags == null) {
			return Boolean.FALSE;
		}
		String lowerTags = tags.toLowerCase();
		for (M3ActionReasons reason : values()) {
			if (lowerTags.contains(reason.reason.toLowerCase())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
