/*
 * Runs one thread dump through a fixed sequence of analyzers and gathers every finding into a
 * single AnalysisResult. orchestrate creates the result and seeds it with the single-dump pattern
 * list. It then calls private helpers in order; each helper builds an analyzer, runs it on the
 * dump and copies its outputs into the result. Steps share state in two ways. Return values pass
 * the thread-state groups to the blocked-thread analysis, whose transitive lock chains then go to
 * the finalizer check. The result object passes the stored deadlocks to the transitive step and is
 * itself handed whole to the touchy-API finder. embedCPUMem is a separate static entry point that
 * decorates a list of dumps with CPU and memory data.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.TouchyAPIInfo;
import com.renvalor.framework.tree.Node;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

public class ThreadDumpAnalysisOrchestrator {

    /**
     * Thread-count limits: warning at 500 threads, severe at 1000. They are public and non-final,
     * so any code can reassign them at run time and every later reader sees the new value.
     */
    public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
    public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;

    /**
     * GC-thread limits, fixed at compile time; the warning value (100) sits above the base limit
     * (50).
     */
    public static final int GC_THREAD_LIMIT = 50;
    public static final int GC_THREAD_LIMIT_WARNING = 100;

    /**
     * Always returns a result, even for a null dump. threadDumpId is stored as given, and each
     * helper adds its own fields to the same result object.
     */
    public AnalysisResult orchestrate(ThreadDump threadDump, int threadDumpId, TopAnalysisResult topHAnalysisResult) {
        AnalysisResult result = new AnalysisResult(threadDump, threadDumpId);
        // Set before the null check and before any step, so the athlete step's removePattern call
        // has a list to remove from, and a null dump still yields the pattern list.
        result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP));

        // A null dump stops here, before any helper dereferences it; the file name and every
        // finding field stay null.
        if(threadDump == null) return result;

        result.setOriginalFileName(threadDump.getFileName());

        // The steps below depend on results of earlier steps, so they run in order
        List<SameTypeThreads> threadStates = applyPortfolioPattern(threadDump, result);

        applyCallTreePattern(threadDump, result);

        applyRSIPattern(threadDump, result);

        applyAllRoadsPattern(threadDump, result);

        applyAtheletPattern(threadDump, result);

        // Must run before the traffic-jam step, which reads result.getDeadLocks() to configure the
        // transitive analyzer; swapping the two would hand it null.
        applyDeadlockPattern(threadDump, result);

        // Consumes the thread-state groups from the portfolio step and returns the transitive lock
        // chains that the next step needs.
        List<Node<FThread>> transitiveLocks = applyTrafficJamCircularDeadLockPattern(threadDump, threadStates, result);

        // Placed after the transitive chains exist, because the finalizer analyzer is given them
        // before it runs.
        applyLeprechaunPattern(threadDump, transitiveLocks, result);

        applyScavengerPattern(threadDump, result);

        applyLengthyStackTracePattern(threadDump, result);

        searchExceptions(threadDump, result);

        applyExecutionStatsPattern(threadDump, result);

        // Runs last, so the finder's constructor receives a result that already holds every
        // earlier finding.
        findTouchyAPIs(threadDump, result);

        return result;
    }

    /**
     * Static, so it works on many dumps without an orchestrator instance. The dumps and the top
     * analysis go in through the decorator's constructor, and analyze is called with null.
     */
    public static void embedCPUMem(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult) {
        CPUMemoryDecorator decorator = new CPUMemoryDecorator(threadDumps, topHAnalysisResult);
        decorator.analyze(null);
    }

    /**
     * One analyzer run yields four string-keyed maps of threads: by line of code, method, class
     * and package; each is copied into the result.
     */
    private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) {
        ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
        analyzer.analyze(threadDump);
        result.setMostUsedLOC(analyzer.getMostUsedLOC());
        result.setMostUsedMethod(analyzer.getMostUsedMethod());
        result.setMostUsedClass(analyzer.getMostUsedClass());
        result.setMostUsedPackage(analyzer.getMostUsedPackage());
    }

    /**
     * Two-stage lock analysis. The blocked-threads analyzer uses the state groups to build a
     * per-Lock map; that map is stored and also handed to the transitive analyzer, along with the
     * deadlocks stored earlier. The transitive analyzer's analyze returns the chain roots, and the
     * circular deadlocks are then read from the same instance, so that getter has to follow
     * analyze.
     */
    private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, List<SameTypeThreads> threadStates, AnalysisResult result) {
        BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
        blockedThreadsanalyzer.setThreadStates(threadStates);
        // The unchecked cast depends on analyze returning this map type; any other type fails with
        // ClassCastException here.
        Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsanalyzer.analyze(threadDump);
        result.setBlockedThreadsMap(blockedThreadsMap);

        BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
        transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
        transitiveAnalyzer.setDeadlocks(result.getDeadLocks());
        List<Node<FThread>> transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
        result.setTransitiveLocks(transitiveLocks);

        List<List<FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
        result.setCircularDeadLocks(circularDeadlocks);
        return transitiveLocks;
    }

    /**
     * The per-type count is read from the same analyzer instance after analyze, alongside the
     * returned list of GC threads.
     */
    private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) {
        GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
        List<FThread> gcThreads = (List<FThread>) gcThreadsAnalyzer.analyze(threadDump);

        result.setGCThreads(gcThreads);
        result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
    }

    /**
     * One local variable serves both builders: the bottom-up tree is stored before the top-down
     * build replaces the reference.
     */
    private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) {
        CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
        Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeBottomUp(callTree);

        callTreeBuilder = new CallTreeBuilderTopDown();
        callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeTopDown(callTree);
    }

    /**
     * The finder gets the result through its constructor as well as the dump through analyze.
     */
    private void findTouchyAPIs(ThreadDump threadDump, AnalysisResult result) {
        TouchyAPIFinder touchyAPIFinder = new TouchyAPIFinder(result);
        List<TouchyAPIInfo> touchyAPIs = (List<TouchyAPIInfo>) touchyAPIFinder.analyze(threadDump);

        result.setTouchyAPIs(touchyAPIs);
    }

    private void applyLengthyStackTracePattern(ThreadDump threadDump, AnalysisResult result) {
        LengthyStackTraceAnalyzer analyzer = new LengthyStackTraceAnalyzer();
        List<SameTypeThreads> lengthyThreads = (List<SameTypeThreads>) analyzer.analyze(threadDump);

        result.setLengthyThreads(lengthyThreads);
    }

    private void applyDeadlockPattern(ThreadDump threadDump, AnalysisResult result) {
        DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
        List<BlockerBlocked> deadLocks = (List<BlockerBlocked>) deadLockAnalyzer.analyze(threadDump);
        result.setDeadLocks(deadLocks);
    }

    /**
     * The transitive chains must be set before analyze. The nomad finalizer is read from the
     * analyzer after that run.
     */
    private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) {
        LeprechaunTrapAnalyzer blockedFinalizerAnalyzer = new LeprechaunTrapAnalyzer();
        blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
        List<Node<FThread>> blockedFinalizerRootNodes = (List<Node<FThread>>) blockedFinalizerAnalyzer.analyze(threadDump);

        result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
        result.setNomadFinalizer(blockedFinalizerAnalyzer.getNomadFinalizer());
    }

    /**
     * When the dump carries top statistics, the athlete pattern is dropped from the applied list
     * and the method returns early, so the runnable app, JVM and CPU-method fields stay null.
     * Otherwise all three come from one RealRunnableAnalyzer run.
     */
    private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result) {

        if(threadDump.isTopStatsPresent()){
            result.removePattern(Pattern.ATHLETE);
            return;
        }

        RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
        List<FThread> realRunnableThreads = (List<FThread>) realRunnableAnalyzer.analyze(threadDump);
        result.setRealRunnableAppThreads(realRunnableThreads);
        result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
        result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
    }

    private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result) {
        TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer();
        List<SameTypeThreads> sameMethodThreads = (List<SameTypeThreads>) topMethodsAnalyzer.analyze(threadDump);
        result.setSameMethodThreads(sameMethodThreads);
    }

    private void applyRSIPattern(ThreadDump threadDump, AnalysisResult result) {
        RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
        List<RepeatingStackTraceThreads> sameStackTraceObjects = (List<RepeatingStackTraceThreads>) sameStackAnalyzer.analyze(threadDump);
        result.setSameStackTraceObjects(sameStackTraceObjects);
    }

    /**
     * Public, and returns the thread-state groups because the traffic-jam step needs them. The
     * other four groupings (priority, daemon, group, WebLogic state) are only stored in the
     * result.
     */
    public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result) {
        FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
        List<SameTypeThreads> threadStates = (List<SameTypeThreads>) analyzer.analyze(threadDump);
        result.setThreadStates(threadStates);

        ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
        List<SameTypeThreads> threadPriorities = (List<SameTypeThreads>) priorityAnalyzer.analyze(threadDump);
        result.setThreadPriorities(threadPriorities);

        ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
        List<SameTypeThreads> threadsDaemonStatus = (List<SameTypeThreads>) daemonAnalyzer.analyze(threadDump);
        result.setThreadsDaemonStatus(threadsDaemonStatus);

        ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
        List<SameTypeThreads> threadsGroups = (List<SameTypeThreads>) nameAnalyzer.analyze(threadDump);
        result.setThreadGroups(threadsGroups);

        WeblogicThreadStatesAnalyzer weblogicThreadStatesAnalyzer = new WeblogicThreadStatesAnalyzer();
        List<SameTypeThreads> weblogicThreadStates = (List<SameTypeThreads>) weblogicThreadStatesAnalyzer.analyze(threadDump);
        result.setWeblogicThreadStates(weblogicThreadStates);
        return threadStates;
    }


    /**
     * Stores the analyzer's map of each thread to an ExceptionCode as returned, without filtering.
     */
    public void searchExceptions(ThreadDump threadDump, AnalysisResult result) {
        ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
        Map<FThread, ExceptionCode> problemCodeThreads = (Map<FThread, ExceptionCode>) analyzer.analyze(threadDump);
        result.setExceptionThreads(problemCodeThreads);
    }
}
