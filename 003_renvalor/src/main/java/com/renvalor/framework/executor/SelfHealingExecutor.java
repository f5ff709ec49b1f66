/*
 * Adds load shedding to a thread executor. Before each job is handed on, the accept percentage of
 * a health detector owned by this executor decides whether the job proceeds or is refused with
 * JobAbortedException. Jobs are wrapped so their execution times reach the detector, and the
 * rejection handler and timeout hook supplied here report queue blocks and timeouts to it. The
 * detector's periodic task lowers or raises the percentage from those signals. While the
 * percentage is 100 no job is refused here; below it, a running ratio of admitted to submitted
 * jobs keeps admissions near that share, and finalization cancels the detector's periodic task.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfHealingExecutor extends FastThreadExecutor {

    protected static final Logger s_logger = LogManager.getLogger(SelfHealingExecutor.class);

    private final SelfHealingHealthDetector healthDetector;
    /**
     * Jobs seen and jobs admitted since the accept percentage last changed; both are guarded by
     * lock and reset whenever the percentage moves.
     */
    private float jobCount;
    private float acceptCount;

    /**
     * Uses the detector's default correction period, execution-time threshold, ramp steps and
     * timeout percentage.
     */
    public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity) {
        this(poolName, nThreads, QCapacity, minQCapacity, SelfHealingHealthDetector.DEFAULT_CORRECTION_PERIOD,
                SelfHealingHealthDetector.DEFAULT_THRESHOLD_EXECUTION_TIME,
                SelfHealingHealthDetector.DEFAULT_RAMP_UP_PERCENTAGE,
                SelfHealingHealthDetector.DEFAULT_RAMP_DOWN_PERCENTAGE,
                SelfHealingHealthDetector.DEFAULT_TIMEOUT_PERCENTAGE);
    }

    public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity, long correctionPeriod,
                               long thresholdExecutionTime) {
        this(poolName, nThreads, QCapacity, minQCapacity, correctionPeriod, thresholdExecutionTime,
                SelfHealingHealthDetector.DEFAULT_RAMP_UP_PERCENTAGE,
                SelfHealingHealthDetector.DEFAULT_RAMP_DOWN_PERCENTAGE,
                SelfHealingHealthDetector.DEFAULT_TIMEOUT_PERCENTAGE);
    }

    public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity, long correctionPeriod,
                               long thresholdExecutionTime, float rampUpPercentage, float rampDownPercentage, float timeOutPercentage) {

        super(poolName, nThreads, QCapacity, new ReUsableNamedThreadFactory(poolName, nThreads));
        healthDetector = new SelfHealingHealthDetector(poolName, nThreads, minQCapacity, QCapacity, correctionPeriod,
                thresholdExecutionTime, rampUpPercentage, rampDownPercentage, timeOutPercentage);
    }

    public float getAcceptPercentage() {
        return healthDetector.acceptPercentage();
    }

    void setAcceptPercentage(float acceptPercentage) {
        healthDetector.setAcceptPercentage(acceptPercentage);
    }

    /**
     * Wrapping routes each finished job's execution time into the health detector.
     */
    public Job createWrapper(Job job) {
        return new SelfHealingJob(job, healthDetector);
    }

    protected RejectedExecutionHandler getRejectionHandler(String poolName, int queueCapacity) {
        return new AbortTaskExecution(poolName, queueCapacity);
    }

    /**
     * Each timeout raises the detector's timeout count, one of the signals that can lower the
     * accept percentage.
     */
    protected void handleTimeOutException(TimeoutException exception) {
        healthDetector.timedOut();
        s_logger.info("Job Timed Out. Message: " + exception.getMessage() + ", Stack Trace: "
                + ExceptionUtil.getDetails(exception));
    }

    private Integer lock = new Integer(1);
    /**
     * Accept percentage seen when the last job was admitted; a different current value means the
     * counters must restart.
     */
    private float prevAcceptPercentage;

    protected void dropJobToExecutor(TimerFutureTask lFutureTask) {
        try {
            if (healthDetector.isTurbulance()) {
                synchronized (lock) {
                    final float currentAcceptPercentage = healthDetector.acceptPercentage();
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("current Percentage: " + currentAcceptPercentage + ", previous Percentage"
                                + prevAcceptPercentage + ", Job Count: " + jobCount + ", accept Count: " + acceptCount);
                    }
                    // Restarting the counters makes the admitted share follow only the new
                    // percentage rather than a mix of old and new.
                    if (currentAcceptPercentage != prevAcceptPercentage) {
                        jobCount = 0F;
                        acceptCount = 0F;
                    }
                    ++jobCount;
                    // Refuses the job once the admitted share reaches the target. At 50%, job 1
                    // gives 0/1 < 0.5 and is admitted, job 2 gives 1/2 >= 0.5 and is refused, and
                    // job 3 gives 1/3 and is admitted, so jobs alternate. At 0% even the first job
                    // gives 0 >= 0 and is refused.
                    if ((acceptCount / jobCount) >= (currentAcceptPercentage / 100F))
                    {
                        throw new JobAbortedException(
                                "resource is experiencing problem, failing fast the request. Currently only processing: "
                                        + currentAcceptPercentage + "% of transactions");
                    }
                    ++acceptCount;
                    prevAcceptPercentage = currentAcceptPercentage;
                }
            }
        } catch (JobAbortedException ate) {
            // Refusals must reach the caller, while any other failure in the check is only logged,
            // so the job still goes to the executor.
            throw ate;
        } catch (Throwable t) {
            s_logger.error("Error in Circuit Breaker: " + ExceptionUtil.getDetails(t));
        }
        super.dropJobToExecutor(lFutureTask);
    }

    class AbortTaskExecution implements RejectedExecutionHandler {

        private final String poolName;
        private final int queueSize;

        public AbortTaskExecution(String poolName, int queueSize) {
            this.poolName = poolName;
            this.queueSize = queueSize;
        }

        /**
         * Runs when the underlying pool cannot take a task: it records the block for the detector
         * and turns the rejection into a JobAbortedException that reports thread, queue and
         * remaining-capacity figures.
         */
        public void rejectedExecution(Runnable r, ThreadPoolExecutor tpe) {
            healthDetector.queueBlocked();

            String msg = new StringBuffer().append("Executor-").append(poolName).append(" blocked. ")
                    .append("ThreadCount-").append(tpe.getCorePoolSize()).append(", ActiveThreadCount-")
                    .append(tpe.getActiveCount()).append(", QueueCapacity-").append(queueSize)
                    .append(", RemainingQCapacity-").append(tpe.getQueue().remainingCapacity()).toString();
            throw new JobAbortedException(msg);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        healthDetector.destroy();
    }
}
