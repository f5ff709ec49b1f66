/*
 * Tracks the health of one executor pool and turns it into an accept percentage between 0 and 100.
 * Worker threads report each job's execution time into a stats slot for their thread, and the
 * executor reports queue blocks and timeouts through atomic counters. A task on a shared daemon
 * timer runs every correction period, reads those signals in priority order, and lowers the
 * percentage by the ramp-down step or raises it by the ramp-up step. The executor reads the
 * percentage on each submission, and destroy must be called to stop the periodic task.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfHealingHealthDetector {

    protected static final Logger s_logger = LogManager.getLogger(SelfHealingHealthDetector.class);

    private final String poolName;
    public static final float MAX_ACCEPT_PERCENTAGE = 100F;
    public static final float DEFAULT_RAMP_DOWN_PERCENTAGE = 50F;
    public static final float DEFAULT_RAMP_UP_PERCENTAGE = 25F;
    public static final float DEFAULT_TIMEOUT_PERCENTAGE = 5F;
    public static final long DEFAULT_CORRECTION_PERIOD = 2L * 60L * 1000L; // 2 min
    public static final long DEFAULT_THRESHOLD_EXECUTION_TIME = 1L * 60L * 1000L; // 1 min

    /**
     * Starts at full acceptance; it is volatile so that submitting threads see updates made on the
     * timer thread.
     */
    private volatile float acceptPercentage = MAX_ACCEPT_PERCENTAGE;
    private float rampUpPercentage = DEFAULT_RAMP_UP_PERCENTAGE;
    private float rampDownPercentage = DEFAULT_RAMP_DOWN_PERCENTAGE;
    /**
     * Number of timeouts in a period that triggers a ramp-down, derived as the timeout percentage
     * of threads plus queue capacity.
     */
    private float acceptableTimeOutJobCount;
    private long thresholdExecutionTime = DEFAULT_THRESHOLD_EXECUTION_TIME;
    /**
     * One slot per worker thread, indexed by the number in the thread's name, so each thread
     * updates its own slot.
     */
    private final JobExecutionTimeStats[] jobExecutionTimeStats;
    private volatile long avgJobExecutionTime;
    private AtomicLong queueBlockCount = new AtomicLong(0L);
    private AtomicLong timeOutCount = new AtomicLong(0L);

    /**
     * Static and daemon, so a single background thread runs the periodic tasks of every detector
     * and does not keep the JVM alive.
     */
    private static final Timer timer = new Timer(true);
    private final TimerTask avgJobExecutionTimeCalculator;

    public SelfHealingHealthDetector(String poolName, int nThreads, int minQCapacity, int QCapacity,
                                     long QCorrectionPeriod, long thresholdExecutionTime, float rampUpPercentage, float rampDownPercentage,
                                     float timeOutPercentage) {

        validateArguments(poolName, nThreads, minQCapacity, QCapacity, QCorrectionPeriod, thresholdExecutionTime,
                rampUpPercentage, rampDownPercentage, timeOutPercentage);
        this.poolName = poolName;
        jobExecutionTimeStats = new JobExecutionTimeStats[nThreads];
        for (int i = 0; i < jobExecutionTimeStats.length; i++) {
            jobExecutionTimeStats[i] = new JobExecutionTimeStats();
        }
        this.rampUpPercentage = rampUpPercentage;
        this.rampDownPercentage = rampDownPercentage;
        this.thresholdExecutionTime = thresholdExecutionTime;
        // E.g. 5% with 10 threads and a queue of 90 gives 5 * 100 / 100 = 5 timeouts.
        this.acceptableTimeOutJobCount = (timeOutPercentage * (nThreads + QCapacity)) / MAX_ACCEPT_PERCENTAGE;
        avgJobExecutionTimeCalculator = new AvgJobExecutionTimeCalculator();
        // The first run happens one full period after construction, then once every period.
        timer.schedule(avgJobExecutionTimeCalculator, QCorrectionPeriod, QCorrectionPeriod);
    }

    /**
     * Rejects a pool name that StringUtil finds invalid, non-positive counts, capacities and
     * times, and any percentage outside the range above 0 up to 100.
     */
    protected void validateArguments(String poolName, int nThreads, int minQCapacity, int QCapacity,
                                     long QCorrectionPeriod, long thresholdExecutionTime, float rampUpPercentage, float rampDownPercentage,
                                     float timeOutPercentage) {

        if (!StringUtil.isValid(poolName)) {
            throw new IllegalArgumentException("Pool name is empty");
        }
        if (nThreads <= 0) {
            throw new IllegalArgumentException(
                    "Thread count is less than 0. It can't be: " + nThreads);
        }
        if (minQCapacity <= 0) {
            throw new IllegalArgumentException(
                    "min Q Capacity is less than 0. It can't be: " + minQCapacity);
        }
        if (QCapacity <= 0) {
            throw new IllegalArgumentException(
                    "Q Capacity is less than 0. It can't be: " + QCapacity);
        }
        if (QCorrectionPeriod <= 0) {
            throw new IllegalArgumentException(
                    "Q Correction Period is less than 0. It can't be: " + QCorrectionPeriod);
        }
        if (thresholdExecutionTime <= 0) {
            throw new IllegalArgumentException(
                    "threshold Execution Time is less than 0. It can't be: " + thresholdExecutionTime);
        }
        if (rampUpPercentage <= 0) {
            throw new IllegalArgumentException(
                    "rampUp Percentage is less than 0. It can't be: " + rampUpPercentage);
        }
        if (rampUpPercentage > 100) {
            throw new IllegalArgumentException(
                    "rampUp Percentage can not be greater than 100. It can't be: " + rampUpPercentage);
        }
        if (rampDownPercentage <= 0) {
            throw new IllegalArgumentException(
                    "rampDown Percentage is less than 0. It can't be: " + rampDownPercentage);
        }
        if (rampDownPercentage > 100) {
            throw new IllegalArgumentException(
                    "rampDown Percentage can not be greater than 100. It can't be: " + rampDownPercentage);
        }
        if (timeOutPercentage <= 0) {
            throw new IllegalArgumentException(
                    "timeOut Percentage is less than 0. It can't be: " + timeOutPercentage);
        }
        if (timeOutPercentage > 100) {
            throw new IllegalArgumentException(
                    "timeOut Percentage can not be greater than 100. It can't be: " + timeOutPercentage);
        }
    }

    /**
     * Any value other than exactly 100 switches the executor into counting, and possibly refusing,
     * jobs.
     */
    boolean isTurbulance() {
        return acceptPercentage != MAX_ACCEPT_PERCENTAGE;
    }

    float acceptPercentage() {
        return acceptPercentage;
    }

    /**
     * Shares the detector's monitor with the ramp steps, so a set here cannot interleave with a
     * ramp's read-modify-write.
     */
    synchronized void setAcceptPercentage(float acceptPercentage) {
        this.acceptPercentage = acceptPercentage;
    }

    void queueBlocked() {
        queueBlockCount.incrementAndGet();
    }

    void timedOut() {
        timeOutCount.incrementAndGet();
    }

    /**
     * Takes the text after the first hyphen of the current thread's name as the slot index, so a
     * thread named pool-3 updates slot 3. A name whose tail is not an integer from 0 to nThreads-1
     * raises IllegalStateException.
     */
    void logWorkTime(long workTime) {
        String threadName = Thread.currentThread().getName();
        int i = threadName.indexOf('-');
        try {
            int index = Integer.parseInt(threadName.substring(i + 1));
            jobExecutionTimeStats[index].update(workTime);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid Thread name [" + threadName + "] for pool [" + poolName + "] of size ["
                    + jobExecutionTimeStats.length + "]" + ExceptionUtil.getDetails(e));
        }
    }

    private static class JobExecutionTimeStats {
        private long jobCount;
        private long cumulativeExecutionTime;

        JobExecutionTimeStats() {
            this(0L, 0L);
        }

        private JobExecutionTimeStats(long count, long time) {
            this.jobCount = count;
            cumulativeExecutionTime = time;
        }

        /**
         * Negative times are refused, so the cumulative total only grows within a period.
         */
        synchronized void update(long workTime) {
            if (workTime < 0) {
                throw new IllegalArgumentException("workTime cannot be negative [" + workTime + "]");
            }
            ++jobCount;
            cumulativeExecutionTime += workTime;
        }

        /**
         * Copies and clears under one lock, so an update cannot land between the read and the
         * reset and be lost.
         */
        synchronized JobExecutionTimeStats getAndReset() {
            JobExecutionTimeStats snapshot = new JobExecutionTimeStats(jobCount, cumulativeExecutionTime);
            jobCount = 0;
            cumulativeExecutionTime = 0L;
            return snapshot;
        }

        long getCumulativeExecutionTime() {
            return cumulativeExecutionTime;
        }

        long getJobCount() {
            return jobCount;
        }
    }

    private class AvgJobExecutionTimeCalculator extends TimerTask {
        public void run() {
            try {
                // first checking if there are queue blocking
                long currentQBlocks = queueBlockCount.get();
                // Queue blocks take priority but act only while acceptance is full. Blocks counted
                // after the percentage has dropped stay in the counter until a later run at 100.
                if (currentQBlocks > 0 && acceptPercentage == MAX_ACCEPT_PERCENTAGE) {
                    rampDown();
                    doLog("Queue Blocking", currentQBlocks);
                    // resetting the block count
                    queueBlockCount.set(0L);
                    // checking if there have been excessive time outs
                } else {
                    long currenttimeOutCounts = timeOutCount.get();
                    // The timeout count is cleared only when it triggers a ramp-down, so smaller
                    // counts carry over into later periods.
                    if (currenttimeOutCounts >= acceptableTimeOutJobCount) {
                        rampDown();
                        doLog("TimeOut", currenttimeOutCounts);
                        timeOutCount.set(0L);
                    } else {
                        // calculating average job execution times
                        long jobCount = 0L;
                        long cumulativeExecutionTime = 0L;
                        for (int i = 0; i < jobExecutionTimeStats.length; i++) {
                            // Stats are gathered and cleared only in this branch, so after a
                            // block- or timeout-driven ramp-down the next average also covers the
                            // earlier period.
                            JobExecutionTimeStats jets = jobExecutionTimeStats[i].getAndReset();
                            jobCount += jets.getJobCount();
                            cumulativeExecutionTime += jets.getCumulativeExecutionTime();
                        }
                        // At 0% every job is refused, so no times arrive. This step restarts
                        // admission at the ramp-up value, e.g. 25, so that new measurements can
                        // follow.
                        if (jobCount == 0 && acceptPercentage == 0F) {
                            acceptPercentage = rampUpPercentage;
                        }
                        if (jobCount > 0L) {
                            // Integer average: e.g. 3 jobs totalling 200000 ms give 66666 ms,
                            // which is above the 60000 ms default threshold and so ramps down.
                            avgJobExecutionTime = cumulativeExecutionTime / jobCount;
                            if (avgJobExecutionTime >= thresholdExecutionTime) {
                                rampDown();
                                doLog("poor response time", jobCount);
                            } else {
                                rampUp();
                                doLog("improved response time", jobCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                s_logger.error("CircuitHealthDetector.AvgJobExecutionTimeCalculator.run() failure for pool " + poolName
                        + " because of: " + ExceptionUtil.getDetails(e));
            }
        }

        private void rampDown() {
            synchronized (SelfHealingHealthDetector.this) {
                // Clamped at 0; with the defaults, 100 drops to 50 and then to 0.
                acceptPercentage = Math.max((acceptPercentage - rampDownPercentage), 0F);
            }
        }

        private void rampUp() {
            synchronized (SelfHealingHealthDetector.this) {
                // Clamped at 100; with the default step of 25, acceptance climbs 25, 50, 75, 100
                // over successive good periods.
                acceptPercentage = Math.min((acceptPercentage + rampUpPercentage), MAX_ACCEPT_PERCENTAGE);
            }
        }

        /**
         * The count logged is whichever signal drove the change: queue blocks, timeouts or jobs
         * averaged.
         */
        private void doLog(String reason, long jobCount) {
            if (s_logger.isInfoEnabled()) {
                s_logger.info("Acceptance rate changed. " + SelfHealingHealthDetector.this.toString() + " reason: "
                        + reason + " Jobs that influenced decision: " + jobCount);
            }
        }
    }

    /**
     * Cancels only this detector's task; the shared timer thread keeps running for the others.
     */
    void destroy() {
        avgJobExecutionTimeCalculator.cancel();
    }

    public String toString() {
        return new StringBuffer().append("Pool: ").append(poolName).append(", acceptPercentage: ")
                .append(acceptPercentage).append(", thresholdExecutionTime: ").append(thresholdExecutionTime)
                .append(", avgJobExecutionTime: ").append(avgJobExecutionTime).append(", acceptableTimeOutJobCount: ")
                .append(acceptableTimeOutJobCount).toString();
    }
}
