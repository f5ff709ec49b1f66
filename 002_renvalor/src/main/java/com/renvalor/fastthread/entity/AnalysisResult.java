/*
 * Holds every finding from analyzing one thread dump, plus report output fields. The orchestrator
 * fills it through the setters in step order. Some steps read back what earlier ones stored, such
 * as the deadlocks, or receive the whole object. Apart from removePattern, each method reads or
 * replaces a single field. Setters keep the reference they are given, so changes made through a
 * getter's return show up here. Fields a step never reached stay null; a null dump, for example,
 * leaves every finding null.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisResult {

    /**
     * The dump these findings describe; set by the one- and two-argument constructors and left
     * null by the no-argument one.
     */
    private ThreadDump threadDump;

    /**
     * Defaults to 0 unless the two-argument constructor or the setter assigns it.
     */
    private int threadDumpId;

    private String originalFileName;

    /**
     * Patterns applied to this dump. removePattern edits this list in place, so whatever list is
     * set here must allow removal.
     */
    private List<Pattern> allAppliedPatterns;

    /**
     * Two views built from the same dump, one by the bottom-up builder and one by the top-down
     * builder.
     */
    private Node<CallTreeLine> callTreeBottomUp;
    private Node<CallTreeLine> callTreeTopDown;

    /**
     * Keyed by Lock as produced by the blocked-threads analyzer; the same map is also handed to
     * the transitive analysis.
     */
    private Map<Lock, BlockerBlocked> blockedThreadsMap;

    private List<BlockerBlocked> deadLocks;  //a->b, b->a

    private List<RepeatingStackTraceThreads> sameStackTraceObjects;
    private List<SameTypeThreads> sameMethodThreads;

    /**
     * Each list groups threads that share one trait. threadStates also feeds the blocked-thread
     * analysis.
     */
    private List<SameTypeThreads> threadStates;
    private List<SameTypeThreads> weblogicThreadStates;
    /**
     * Stays null when the dump carries top statistics, because the athlete step returns before
     * setting it.
     */
    private List<SameTypeThreads> cpuConsumingMethods;
    private List<SameTypeThreads> threadPriorities;
    private List<SameTypeThreads> threadsDaemonStatus;
    private List<SameTypeThreads> threadGroups;

    private List<Node<FThread>> transitiveLocks;  //a->b->c
    private List<List<FThread>> circularDeadLocks;  //a->b->c->a

    /**
     * Both filled from one finalizer analyzer run: the list of root nodes and a single thread.
     */
    private List<Node<FThread>> blockedFinalizerRootNodes;
    private FThread nomadFinalizer;

    private List<FThread> gcThreads;
    private List<SameTypeThreads> lengthyThreads;
    /**
     * Holds one AtomicInteger per GC thread type, so a stored count can still be changed in place
     * through the map.
     */
    private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;

    /**
     * Both lists stay null when the dump carries top statistics, for the same early return as
     * cpuConsumingMethods.
     */
    private List<FThread> realRunnableAppThreads;
    private List<FThread> realRunnableJVMThreads;

    /**
     * Maps each thread to the ExceptionCode the exception analyzer gave it.
     */
    private Map<FThread, ExceptionCode> exceptionThreads;
    /**
     * The orchestrator never sets these three; they stay null until their setters are called.
     */
    private StringBuilder report;
    private String oneLineFilePath;
    private PatternsHTMLBuilder htmlContent;

    /**
     * Filled by the last orchestrator step from the touchy-API finder's output.
     */
    private List<TouchyAPIInfo> touchyAPIs;

    /**
     * Each maps a string key to the threads grouped under it: by line of code, method, class and
     * package.
     */
    private Map<String, List<FThread>> mostUsedLOC;
    private Map<String, List<FThread>> mostUsedMethod;
    private Map<String, List<FThread>> mostUsedClass;
    private Map<String, List<FThread>> mostUsedPackage;

    /**
     * Leaves every field at its default: a null dump, id 0 and null findings.
     */
    public AnalysisResult() {

    }

    public AnalysisResult(ThreadDump threadDump) {
        this.threadDump = threadDump;
    }

    /**
     * Chains to the one-argument constructor for the dump, then stores the id.
     */
    public AnalysisResult(ThreadDump threadDump, int threadDumpId) {
        this(threadDump);
        this.threadDumpId = threadDumpId;
    }

    /**
     * Does nothing on a null or empty list. Otherwise it removes the first element equal to
     * pattern, and nothing if there is none. Example: the orchestrator calls this with ATHLETE
     * when top statistics are present.
     */
    public void removePattern(Pattern pattern) {
        if(allAppliedPatterns == null || allAppliedPatterns.size() == 0)
            return;

        allAppliedPatterns.remove(pattern);
    }
    public ThreadDump getThreadDump() {
        return threadDump;
    }

    public void setThreadDump(ThreadDump threadDump) {
        this.threadDump = threadDump;
    }

    public List<Node<FThread>> getTransitiveLocks() {
        return transitiveLocks;
    }

    public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
        this.transitiveLocks = transitiveLocks;
    }

    public Map<Lock, BlockerBlocked> getBlockedThreadsMap() {
        return blockedThreadsMap;
    }

    public void setBlockedThreadsMap(Map<Lock, BlockerBlocked> blockedThreadsMap) {
        this.blockedThreadsMap = blockedThreadsMap;
    }

    public List<BlockerBlocked> getDeadLocks() {
        return deadLocks;
    }

    public void setDeadLocks(List<BlockerBlocked> deadLocks) {
        this.deadLocks = deadLocks;
    }

    public List<RepeatingStackTraceThreads> getSameStackTraceObjects() {
        return sameStackTraceObjects;
    }

    public void setSameStackTraceObjects(List<RepeatingStackTraceThreads> sameStackTraceObjects) {
        this.sameStackTraceObjects = sameStackTraceObjects;
    }

    public List<SameTypeThreads> getThreadStates() {
        return threadStates;
    }

    public void setThreadStates(List<SameTypeThreads> threadStates) {
        this.threadStates = threadStates;
    }

    public StringBuilder getReport() {
        return report;
    }

    public void setReport(StringBuilder report) {
        this.report = report;
    }

    public List<Node<FThread>> getBlockedFinalizerRootNodes() {
        return blockedFinalizerRootNodes;
    }

    public void setBlockedFinalizerRootNodes(List<Node<FThread>> blockedFinalizerRootNodes) {
        this.blockedFinalizerRootNodes = blockedFinalizerRootNodes;
    }

    public void setCircularDeadLocks(List<List<FThread>> circularDeadLocks) {
        this.circularDeadLocks = circularDeadLocks;
    }

    public List<List<FThread>> getCircularDeadLocks() {
        return circularDeadLocks;
    }

    public void setSameMethodThreads(List<SameTypeThreads> sameMethodThreads) {
        this.sameMethodThreads = sameMethodThreads;
    }

    public List<SameTypeThreads> getSameMethodThreads() {
        return sameMethodThreads;
    }

    public void setGCThreads(List<FThread> gcThreads) {
        this.gcThreads = gcThreads;
    }

    public List<FThread> getGCThreads() {
        return gcThreads;
    }

    public List<FThread> getRealRunnableAppThreads() {
        return realRunnableAppThreads;
    }

    /**
     * Despite the parameter name, this sets only the app-thread list; JVM threads have their own
     * setter.
     */
    public void setRealRunnableAppThreads(List<FThread> realRunnableThreads) {
        this.realRunnableAppThreads = realRunnableThreads;
    }

    public List<FThread> getRealRunnableJVMThreads() {
        return realRunnableJVMThreads;
    }

    public void setRealRunnableJVMThreads(List<FThread> realRunnableJVMThreads) {
        this.realRunnableJVMThreads = realRunnableJVMThreads;
    }

    /**
     * Returns the live list, so removals made by removePattern are visible to anyone already
     * holding it.
     */
    public List<Pattern> getAllAppliedPatterns() {
        return allAppliedPatterns;
    }

    public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
        this.allAppliedPatterns = allAppliedPatterns;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getOneLineFilePath() {
        return oneLineFilePath;
    }

    public void setOneLineFilePath(String oneLineFilePath) {
        this.oneLineFilePath = oneLineFilePath;
    }

    public List<SameTypeThreads> getCPUConsumingMethods() {
        return cpuConsumingMethods;
    }

    public void setCPUConsumingMethods(List<SameTypeThreads> cpuConsumingMethods) {
        this.cpuConsumingMethods = cpuConsumingMethods;
    }

    public PatternsHTMLBuilder getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(PatternsHTMLBuilder htmlContent) {
        this.htmlContent = htmlContent;
    }

    public Map<String, List<FThread>> getMostUsedLOC() {
        return mostUsedLOC;
    }

    public void setMostUsedLOC(Map<String, List<FThread>> mostUsedLOC) {
        this.mostUsedLOC = mostUsedLOC;
    }

    public Map<String, List<FThread>> getMostUsedMethod() {
        return mostUsedMethod;
    }

    public void setMostUsedMethod(Map<String, List<FThread>> mostUsedMethod) {
        this.mostUsedMethod = mostUsedMethod;
    }

    public Map<String, List<FThread>> getMostUsedClass() {
        return mostUsedClass;
    }

    public void setMostUsedClass(Map<String, List<FThread>> mostUsedClass) {
        this.mostUsedClass = mostUsedClass;
    }

    public Map<String, List<FThread>> getMostUsedPackage() {
        return mostUsedPackage;
    }

    public void setMostUsedPackage(Map<String, List<FThread>> mostUsedPackage) {
        this.mostUsedPackage = mostUsedPackage;
    }

    /**
     * Returns the live map; incrementing a counter through it changes the stored count.
     */
    public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
        return gcThreadTypeCount;
    }

    public void setGcThreadTypeCount(Map<GCThreadType, AtomicInteger> gcThreadTypeCount) {
        this.gcThreadTypeCount = gcThreadTypeCount;
    }

    public List<SameTypeThreads> getThreadPriorities() {
        return threadPriorities;
    }

    public void setThreadPriorities(List<SameTypeThreads> threadPriorities) {
        this.threadPriorities = threadPriorities;
    }

    public List<SameTypeThreads> getThreadsDaemonStatus() {
        return threadsDaemonStatus;
    }

    public void setThreadsDaemonStatus(List<SameTypeThreads> threadsDaemonStatus) {
        this.threadsDaemonStatus = threadsDaemonStatus;
    }

    public List<SameTypeThreads> getThreadGroups() {
        return threadGroups;
    }

    public void setThreadGroups(List<SameTypeThreads> threadGroups) {
        this.threadGroups = threadGroups;
    }

    public Node<CallTreeLine> getCallTreeBottomUp() {
        return callTreeBottomUp;
    }

    public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
        this.callTreeBottomUp = callTreeBottomUp;
    }

    public Node<CallTreeLine> getCallTreeTopDown() {
        return callTreeTopDown;
    }

    public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
        this.callTreeTopDown = callTreeTopDown;
    }

    public List<SameTypeThreads> getWeblogicThreadStates() {
        return weblogicThreadStates;
    }

    public void setWeblogicThreadStates(List<SameTypeThreads> weblogicThreadStates) {
        this.weblogicThreadStates = weblogicThreadStates;
    }

    /**
     * A single thread rather than a list, set alongside the blocked finalizer root nodes.
     */
    public FThread getNomadFinalizer() {
        return nomadFinalizer;
    }

    public void setNomadFinalizer(FThread nomadFinalizer) {
        this.nomadFinalizer = nomadFinalizer;
    }

    public List<SameTypeThreads> getLengthyThreads() {
        return lengthyThreads;
    }

    public void setLengthyThreads(List<SameTypeThreads> lengthyThreads) {
        this.lengthyThreads = lengthyThreads;
    }

    public Map<FThread, ExceptionCode> getExceptionThreads() {

        return exceptionThreads;
    }

    public void setExceptionThreads(Map<FThread, ExceptionCode> exceptionThreads) {
        this.exceptionThreads = exceptionThreads;
    }

    /**
     * 0 when neither the two-argument constructor nor the setter supplied an id.
     */
    public int getThreadDumpId() {
        return threadDumpId;
    }

    public void setThreadDumpId(int threadDumpId) {
        this.threadDumpId = threadDumpId;
    }

    public List<TouchyAPIInfo> getTouchyAPIs() {
        return touchyAPIs;
    }

    public void setTouchyAPIs(List<TouchyAPIInfo> touchyAPIs) {
        this.touchyAPIs = touchyAPIs;
    }
}
