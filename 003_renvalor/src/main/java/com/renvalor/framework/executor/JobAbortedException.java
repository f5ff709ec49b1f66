/*
 * Unchecked exception used to refuse a job, either while the self-healing executor is shedding
 * load or when its queue rejects a task.
 */
package com.renvalor.framework.executor;

public class JobAbortedException extends RuntimeException {
	
	public JobAbortedException() {
		super();
	}
	
	public JobAbortedException(String message) {
		super(message);
	}

	public JobAbortedException(String message, Throwable cause) {
		super(message, cause);
	}

	public JobAbortedException(Throwable cause) {
		super(cause);
	}
}
