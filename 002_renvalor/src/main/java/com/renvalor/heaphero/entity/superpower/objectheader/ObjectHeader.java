/*
 * Holds object header findings as plain bean state: a detected flag, a per-object and a total
 * header size as text, a list of top header entries with a separate count, and fix advice.
 */
package com.renvalor.heaphero.entity.superpower.objectheader;

import java.util.List;

public class ObjectHeader {
    private boolean isDetected;
    /**
     * Both header sizes are strings and are left unparsed here.
     */
    private String objectHeaderSize;
    private String allHeaderSize;
    /**
     * Kept apart from topHeaderObject rather than read from its size, so the count can differ from
     * the list if a caller sets only one of them.
     */
    private int totalTopObjectHeaders;
    private List<TopObjectHeader> topHeaderObject;
    private String howToFix;

    public boolean isDetected() {
        return isDetected;
    }

    public void setDetected(boolean detected) {
        isDetected = detected;
    }

    public String getObjectHeaderSize() {
        return objectHeaderSize;
    }

    public void setObjectHeaderSize(String objectHeaderSize) {
        this.objectHeaderSize = objectHeaderSize;
    }

    public String getAllHeaderSize() {
        return allHeaderSize;
    }

    public void setAllHeaderSize(String allHeaderSize) {
        this.allHeaderSize = allHeaderSize;
    }

    public List<TopObjectHeader> getTopHeaderObject() {
        return topHeaderObject;
    }

    public void setTopHeaderObject(List<TopObjectHeader> topHeaderObject) {
        this.topHeaderObject = topHeaderObject;
    }
    
    
    public int getTotalTopObjectHeaders() {
        return totalTopObjectHeaders;
    }

    public void setTotalTopObjectHeaders(int totalTopObjectHeaders) {
        this.totalTopObjectHeaders = totalTopObjectHeaders;
    }

    public String getHowToFix() {
        return howToFix;
    }

    public void setHowToFix(String howToFix) {
        this.howToFix = howToFix;
    }
}
