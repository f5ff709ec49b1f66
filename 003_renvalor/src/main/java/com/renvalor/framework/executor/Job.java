/*
 * Wraps a subclass's doWork() as a Callable so an executor can run it, timing each call from start
 * to end and logging the elapsed milliseconds at debug level under the subclass's simple name.
 */
package com.renvalor.framework.executor;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A unit of work: call() runs doWork() and logs how long it took.
 */
public abstract class Job implements Callable<Object> {

	protected static final Logger s_logger = LogManager.getLogger(Job.class);

	protected boolean abort = false;

	public abstract Object doWork() throws Exception;

	@Override
	public Object call() throws Exception {
		long start = System.currentTimeMillis();
		try {
			return doWork();
		} finally {
			logWorkTime(System.currentTimeMillis() - start);
		}
	}

	public void logWorkTime(long executionTime) {
		s_logger.debug(getClass().getSimpleName() + " took " + executionTime + " ms");
	}
}
