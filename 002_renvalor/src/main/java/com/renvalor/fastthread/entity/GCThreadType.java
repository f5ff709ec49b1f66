/*
 * Classifies garbage-collector threads by name. Each constant carries one or more substrings, and
 * parseGCThreadType returns the first constant whose substring appears in a thread name.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum GCThreadType {
    GC_TASK("GC task"), 
    GC_DAEMON("GC Daemon"), 
    GANG_WORKER("Gang worker"),
    PARALLEL_GC("Parallel GC", "ParallelGC"),
    PARALLEL_CMS("Parallel CMS"),
    CONCURRENT_GC("Concurrent GC", "G1 Conc"),
    GC_SLAVE("GC Slave"),
    CONCURRENT_MARK_HELPER("Concurrent Mark Helper"),
    
    G1_CONCURRENT_REFINEMENT_THREAD("G1 Concurrent Refinement Thread"),
    CONCURRENT_MARK_GC_THREAD("Concurrent Mark GC Thread"),
    CONCURRENT_MARK_SWEEP_GC_THREAD("Concurrent Mark-Sweep GC Thread"),
    GC_WORKER_THREAD("GC Worker Thread", "GC Thread");
    
    private String[] grepStrings;
    
    private GCThreadType(String... grepStrings) {
        this.grepStrings = grepStrings;
    }
    
    public String[] getGrepStrings() {
        return grepStrings;
    }

    /**
     * Enum constants are shared process-wide, so replacing these strings changes matching and
     * display text everywhere.
     */
    public void setGrepStrings(String[] grepStrings) {
        this.grepStrings = grepStrings;
    }

    /**
     * Checks constants in declaration order with a case-sensitive contains, so earlier constants
     * win. For example, 'G1 Conc#0' gives CONCURRENT_GC. A name that matches nothing, or that
     * StringUtil.isValid rejects, gives null.
     */
    public static GCThreadType parseGCThreadType(String threadName) {
        if(!StringUtil.isValid(threadName)) return null;
        
        GCThreadType[] allTypes = values();
        for (GCThreadType gcThreadType : allTypes) {
            String[] grepStrings2 = gcThreadType.getGrepStrings();
            for (String grepString : grepStrings2) {
                if(threadName.contains(grepString)) return gcThreadType;
            }
        }
        return null;
    }
    
    /**
     * Returns the first grep string, e.g. 'Parallel GC' for PARALLEL_GC.
     */
    public String getDisplayText(){
    	return this.grepStrings[0];
    }
}
