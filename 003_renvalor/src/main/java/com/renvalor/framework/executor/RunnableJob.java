/*
 * Lets a job run as a Runnable: run invokes call and logs any Exception instead of propagating it.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

public abstract class RunnableJob extends Job implements Runnable {

	public void run() {
		try {
			call();
		} catch (Exception e) {
			s_logger.error("Runnable Job failed: " + ExceptionUtil.getDetails(e));
		}
	}
}
