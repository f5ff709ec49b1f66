/*
 * Wraps another job so its timings reach a health detector: the work itself is delegated
 * unchanged, and each execution time also goes to the detector unless the run was aborted.
 */
package com.renvalor.framework.executor;

class SelfHealingJob extends Job {

    private Job actualJob;
    private SelfHealingHealthDetector circuitHealthDetector;

    protected SelfHealingJob(Job job, SelfHealingHealthDetector circuitHealthDetector) {
        this.actualJob = job;
        this.circuitHealthDetector = circuitHealthDetector;
    }

    public Object doWork() throws Exception {
        return actualJob.doWork();
    }

    public void logWorkTime(long executionTime) {
        super.logWorkTime(executionTime);
        if (!abort) {
            circuitHealthDetector.logWorkTime(executionTime);
        }
    }
}
