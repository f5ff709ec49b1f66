/*
 * Analyzer built around the analysis result of the current run; the orchestrator calls it last.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;

public class TouchyAPIFinder extends BaseFastThreadAnalyzer {
    /**
     * Result of the run in progress; by the time the orchestrator builds this finder, the result
     * holds every earlier step's fields.
     */
    private AnalysisResult aResult;

    public TouchyAPIFinder(AnalysisResult aResult) {
        this.aResult = aResult;
    }


    @Override
    public Object doAnalyze(ThreadDump threadDump) {
        return null;
    }
}
