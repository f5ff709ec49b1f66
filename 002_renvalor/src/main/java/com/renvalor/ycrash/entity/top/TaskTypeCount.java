package com.renvalor.ycrash.entity.top;

/**
 * How many tasks were in one state. Sorts by count, highest first.
 */
public class TaskTypeCount implements Comparable<TaskTypeCount> {

	private TaskType taskType;
	private int count;

	public TaskTypeCount(TaskType taskType, int count) {
		this.taskType = taskType;
		this.count = count;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(TaskTypeCount other) {
		return Integer.compare(other.count, count);
	}
}
