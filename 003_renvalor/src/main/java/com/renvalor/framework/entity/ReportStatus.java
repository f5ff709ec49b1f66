/*
 * Lists the possible states of a report, each paired with a short string code that can be turned
 * back into its constant.
 */
package com.renvalor.framework.entity;

import com.renvalor.util.StringUtil;

public enum ReportStatus {

    GOOD("GOOD"),
    DETECTED_PROBLEMS("PROBLEMS"),
    SHORT_DURATION("DURATION"),
    FAILED_TO_PARSE("FAILED");

    private String code;

    ReportStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares the code exactly, and so case-sensitively, against each constant's code in turn. It
     * returns null when StringUtil rejects the code or when nothing matches, e.g. "FAILED" gives
     * FAILED_TO_PARSE but "failed" gives null.
     */
    public static ReportStatus fromCode(String code) {
        if (!StringUtil.isValid(code)) {
            return null;
        }
        if (ReportStatus.GOOD.getCode().equals(code)) {
            return ReportStatus.GOOD;
        }
        if (ReportStatus.DETECTED_PROBLEMS.getCode().equals(code)) {
            return ReportStatus.DETECTED_PROBLEMS;
        }
        if (ReportStatus.SHORT_DURATION.getCode().equals(code)) {
            return ReportStatus.SHORT_DURATION;
        }
        if (ReportStatus.FAILED_TO_PARSE.getCode().equals(code)) {
            return ReportStatus.FAILED_TO_PARSE;
        }
        return null;

    }
}
