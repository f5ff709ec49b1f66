package com.renvalor.ycrash.entity.top;

/**
 * A task's state: top's S column letter and the name the Tasks line uses for it.
 */
public enum TaskType {
	RUNNING("running", "R"), SLEEPING("sleeping", "S"), UNINTERRUPTIBLE_SLEEP("uninterruptible sleep", "D"),
	STOPPED("stopped", "T"), TRACED("tracing stop", "t"), ZOMBIE("zombie", "Z"), IDLE("idle", "I"), DEAD("dead", "X");

	private String text;
	private String code;

	TaskType(String text, String code) {
		this.text = text;
		this.code = code;
	}

	public String text() {
		return text;
	}

	/**
	 * @return the type of the state letter ("R") or of the Tasks line's name ("running"), else null.
	 */
	public static TaskType fromText(String value) {
		for (TaskType taskType : values()) {
			if (taskType.code.equals(value) || taskType.text.equals(value)) {
				return taskType;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
