/*
 * Holds one thread read from a thread dump: its ids, priority, state, stack trace, lock lists,
 * resource figures and search matches. Parsers fill it through the setters and the add methods,
 * and each add method creates its list on first use. Several getters derive a value once and cache
 * it: the unique id, the external id, the exclusive held locks and the current and blocking method
 * names. Those getters should be read only after the fields they depend on are set. Equality and
 * hashing use the name, priority, thread id, native id and state.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.MathUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FThread {

    /**
     * Defaults to NOT_SET rather than null, so getSmartName returns this text unless setName(null)
     * was called.
     */
    private String name = "NOT_SET";
    private String priority;
    private String threadId;
    private String nativeId;
    private int osPriority;
    private double cpuTime;
    private double elapsedTime;
    private float allocatedMem;
    
    private int definedClasses;
    /**
     * Cache for uniqueId(); once set, it is not recomputed when the ids change later.
     */
    private String uniqueId;
    private String externalThreadId;
    private String nativeIdDecimal;
    private String addressSpace;
    private ThreadState state;
    private StackTrace stackTrace;
    private List<Lock> heldLocks;
    /**
     * Held locks minus waiting locks, built lazily by computeExclusiveHeldLocks.
     */
    private List<Lock> exclusiveHeldLocks;
    private List<Lock> waitingLocks;
    /**
     * These three are filled lazily from ThreadUtil by their getters, unless a setter supplies a
     * value first.
     */
    private String currentMethodName;
    private String uiCurrentMethodName;
    private String uiBlockingMethodName;
    private boolean isForcedFormatted;
    private Boolean isDaemon;
    private Float avgCpu;
    private List<DataPoint<Float>> cpuStats;
    private Float avgMemory;
    private List<DataPoint<Float>> memoryStats;
    private List<Match> matches;
    
    /**
     * Separates fields in toVerboseString and basicId.
     */
    public static final String DELIMITER = " - ";
    public static final String COLON = ":";
    /**
     * Values that uniqueId() treats as no id; DEC_0 is checked only against the native id.
     */
    public static final String HEX_0 = "0x0";
    public static final String DEC_0 = "0";
    /**
     * Joins the thread id and the native id in getExternalThreadId.
     */
    public static final String SPECIAL_DELIMITER = "-$-";
    public static final String SINGLE_QUOTE = "'";
    public static final String NO_QUOTE = "";

    /**
     * Resets to null, not to an empty list, so getMatches returns null until addMatch runs again.
     */
    public void clearMatches() {
        matches = null;
    }
    
    public void addMatch(Match match) {
        if(matches == null) {
            matches = new ArrayList<Match>();            
        }
        matches.add(match);
    }
    
    /**
     * Also refreshes nativeIdDecimal from the given text, so a value from setNativeIdDecimal lasts
     * only until the next call here.
     */
    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
        nativeIdDecimal = MathUtil. convertHexToDecimal(nativeId);
    }
    
    /**
     * The stack trace is created with its first line, so a thread that gets no lines keeps a null
     * stackTrace.
     */
    public void addStackTraceLine(String line) {
        if(stackTrace == null) {
            stackTrace = new StackTrace();
        }
        stackTrace.addLine(line);
    }
    
    public void addheldLock(Lock lockId) {
        if(heldLocks == null) {
            heldLocks = new ArrayList<Lock>();
        }
        heldLocks.add(lockId);
    }
    
    /**
     * A null list is ignored; otherwise every entry is appended, duplicates included.
     */
    public void addHeldLocks(List<Lock> locks) {
        if(locks == null) return;
        if(heldLocks == null) {
            heldLocks = new ArrayList<Lock>();
        }
        heldLocks.addAll(locks);
    }
    
    public void addWaitingLock(Lock lockId) {
        if(waitingLocks == null) {
            waitingLocks = new ArrayList<Lock>();
        }
        waitingLocks.add(lockId);
    }
    
    @Override
    public String toString() {
        // Prints only the smart name; toVerboseString gives the full field list.
        return new StringBuilder().append(getSmartName()).toString();
    }
    
    /**
     * Produces text such as 'worker - priority:5 - threadId:0x1 - nativeId:0x2 - addressSpace:null
     * - state:' followed by the state; unset fields print as null, and the stack trace follows on
     * new lines only when present.
     */
    public String toVerboseString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(DELIMITER);
        builder.append("priority:") . append(priority).append(DELIMITER);
        builder.append("threadId:") . append(threadId).append(DELIMITER);
        builder.append("nativeId:") . append(nativeId).append(DELIMITER);
        builder.append("addressSpace:") . append(addressSpace).append(DELIMITER);
        builder.append("state:") . append(state);
        
        if(stackTrace != null) {
            builder.append("\nstackTrace:\n").append(stackTrace);
        }
        return builder.toString();
    }
    
    /**
     * Picks the first usable id and caches it: a native id other than 0x0 or 0, else a thread id
     * other than 0x0, else the name. For nativeId 0x0 and threadId 0x7f10 the result is 0x7f10.
     * Because of the cache, the ids must be set before the first call.
     */
    public String uniqueId() {
        if(uniqueId != null) return uniqueId;
        if(nativeId!= null && !nativeId.equals(HEX_0) && !nativeId.equals(DEC_0)){
            uniqueId = nativeId;
        }else if(threadId != null && !threadId.equals(HEX_0)){
            uniqueId = threadId;
        }else{
            uniqueId = name;
        }
        
        return uniqueId;
    }
    
    /**
     * Name, thread id and native id only, e.g. 'main - threadId:0x1 - nativeId:0x2'; a null id
     * prints as null.
     */
    public String basicId() {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(DELIMITER);
        builder.append("threadId").append(COLON). append(threadId).append(DELIMITER);
        builder.append("nativeId").append(COLON). append(nativeId);
        return builder.toString();
    }
    
    /**
     * Built once and cached. For threadId 12 and nativeId 0x3f it is '12-$-0x3f', and a missing id
     * appears as the text null.
     */
    public String getExternalThreadId() {
        if(externalThreadId != null) return externalThreadId;
        externalThreadId = threadId + SPECIAL_DELIMITER + nativeId;
        return externalThreadId;
    }
    
    /**
     * A null argument gives false; otherwise the argument must equal the external id exactly.
     */
    public boolean isExternalIdMatch(String eThreadId) {
        if(eThreadId == null) return Boolean.FALSE;
        return getExternalThreadId().equals(eThreadId);
    }
    
    /**
     * Falls back from the name to the thread id to the native id, and the prefix shows which id
     * was used.
     */
    public String getSmartName() {
        if(name != null) return name;
        if(threadId != null) return "threadId-" + threadId;
        if(nativeId != null) return "nativeId-" + nativeId;
        return "unable to determine";
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPriority() {
        return priority;
    }
    public void setPriority(String priority) {
        this.priority = priority;
    }
    public String getTId() {
        return threadId;
    }
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
    public String getNativeId() {
        return nativeId;
    }
    public String getAddressSpace() {
        return addressSpace;
    }
    public void setAddressSpace(String addressSpace) {
        this.addressSpace = addressSpace;
    }
    public ThreadState getState() {
        return state;
    }
    public void setState(ThreadState state) {
        this.state = state;
    }
    public StackTrace getStackTrace() {
        return stackTrace;
    }
    public void setStackTrace(StackTrace stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Computed on the first call after held locks exist. While heldLocks is null the result is
     * null, and the next call tries again. A separately built list is not refreshed by later lock
     * changes.
     */
    public List<Lock> getExclusiveHeldLocks() {
        if(exclusiveHeldLocks == null) {
            computeExclusiveHeldLocks();
        }
        return exclusiveHeldLocks;
    }

    /**
     * With no waiting locks, the held list itself is shared, so later addheldLock calls show up in
     * the result too. Otherwise each held lock is kept unless the waiting list contains it,
     * compared with Lock.equals.
     */
    private void computeExclusiveHeldLocks() {
        if(heldLocks == null) return;
        if(waitingLocks == null) {
            exclusiveHeldLocks = heldLocks;
            return;
        }
        
        exclusiveHeldLocks = new ArrayList<Lock>();
        for (Lock heldLock : heldLocks) {
            if(!waitingLocks.contains(heldLock)){
                exclusiveHeldLocks.add(heldLock);
            }
        }
    }

    public List<Lock> getHeldLocks() {
        return heldLocks;
    }

    public void setHeldLocks(List<Lock> heldLocks) {
        this.heldLocks = heldLocks;
    }

    public List<Lock> getWaitingLocks() {
        return waitingLocks;
    }

    public void setWaitingLocks(List<Lock> waitingLocks) {
        this.waitingLocks = waitingLocks;
    }

    /**
     * Derived by ThreadUtil on first use and cached. A null result is recomputed on every call,
     * and setCurrentMethodName replaces the cached value.
     */
    public String getCurrentMethodName() {
        if(currentMethodName == null) {
            currentMethodName = ThreadUtil.getCurrentMethodName(this);
        }
        return currentMethodName;
    }

    /**
     * Same lazy caching as getCurrentMethodName, overridden by setUICurrentMethodName.
     */
    public String getUICurrentMethodName() {
        if(uiCurrentMethodName == null) {
            uiCurrentMethodName = ThreadUtil.getUICurrentMethodName(this);
        }
        return uiCurrentMethodName;
    }
    
    public void setUICurrentMethodName(String uiCurrentMethodName) {
        this.uiCurrentMethodName = uiCurrentMethodName;
    }

    /**
     * Same lazy caching, overridden by setUIBlockingMethodName.
     */
    public String getUIBlockingMethodName() {
        if(uiBlockingMethodName == null) {
            uiBlockingMethodName = ThreadUtil.getUIBlockingMethodName(this);
        }
        return uiBlockingMethodName;
    }

    public void setUIBlockingMethodName(String uiBlockingMethodName) {
        this.uiBlockingMethodName = uiBlockingMethodName;
    }

    public void setCurrentMethodName(String currentMethodName) {
        this.currentMethodName = currentMethodName;
    }
    
    @Override
    public boolean equals(Object obj) {
        FThread anotherThread = (FThread)obj;
        if(this == obj) return Boolean.TRUE;
        
        if(anotherThread == null) return Boolean.FALSE;
        
        
        // Threads are equal when name, priority, thread id and native id match through
        // StringUtil.isEquals and the state is the same constant.
        if(!StringUtil.isEquals(name, anotherThread.getName())) return Boolean.FALSE;
        if(!StringUtil.isEquals(priority, anotherThread.getPriority())) return Boolean.FALSE;
        if(!StringUtil.isEquals(threadId, anotherThread.getTId())) return Boolean.FALSE;
        if(!StringUtil.isEquals(nativeId, anotherThread.getNativeId())) return Boolean.FALSE;
        if(state != anotherThread.getState()) return Boolean.FALSE;
        return Boolean.TRUE;
        
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal threads give equal hash
        // codes.
        return Objects.hash(name, priority, threadId, nativeId, state);
    }

    public boolean isForcedFormatted() {
        return isForcedFormatted;
    }

    public void setForcedFormatted(boolean isForcedFormatted) {
        this.isForcedFormatted = isForcedFormatted;
    }

    /**
     * Boxed, so this returns null until a parser sets it.
     */
    public Boolean isDaemon() {
        return isDaemon;
    }

    public void setDaemon(Boolean isDaemon) {
        this.isDaemon = isDaemon;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public void setMatches(List<Match> matches) {
        this.matches = matches;
    }

    public String getNativeIdDecimal() {
        return nativeIdDecimal;
    }

    public void setNativeIdDecimal(String nativeIdDecimal) {
        this.nativeIdDecimal = nativeIdDecimal;
    }

    public Float getAvgCPU() {
        return avgCpu;
    }

    public void setAvgCPU(Float cpu) {
        this.avgCpu = cpu;
    }

    public Float getAvgMemory() {
        return avgMemory;
    }

    public void setAvgMemory(Float memory) {
        this.avgMemory = memory;
    }

    public List<DataPoint<Float>> getCpuStats() {
        return cpuStats;
    }

    public void setCpuStats(List<DataPoint<Float>> cpuStats) {
        this.cpuStats = cpuStats;
    }

    public List<DataPoint<Float>> getMemoryStats() {
        return memoryStats;
    }

    public void setMemoryStats(List<DataPoint<Float>> memoryStats) {
        this.memoryStats = memoryStats;
    }

    public int getOsPriority() {
        return osPriority;
    }

    public void setOsPriority(int osPriority) {
        this.osPriority = osPriority;
    }

    public double getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(double cpuTime) {
        this.cpuTime = cpuTime;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public float getAllocatedMem() {
        return allocatedMem;
    }

    public void setAllocatedMem(float allocatedMem) {
        this.allocatedMem = allocatedMem;
    }

    public int getDefinedClasses() {
        return definedClasses;
    }

    public void setDefinedClasses(int definedClasses) {
        this.definedClasses = definedClasses;
    }

}
