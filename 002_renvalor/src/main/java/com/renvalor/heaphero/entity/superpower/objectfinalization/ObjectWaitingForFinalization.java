/*
 * Describes an object awaiting finalization as a node in a tree: each node holds its own name,
 * size, percentage and stack trace text, plus a list of child nodes of the same type. The
 * hasChildren flag and the totalReferences count sit beside that list and are not derived from it,
 * so whoever builds the tree must keep them consistent.
 */
package com.renvalor.heaphero.entity.superpower.objectfinalization;

import java.util.List;

public class ObjectWaitingForFinalization {
    private boolean isDetected;
    private String name;
    private String size;
    private String percentage;
    private String stacktrace;
    private boolean hasChildren;
    private int totalReferences;
    /**
     * Child nodes of the same type give the tree its depth; the getter returns the stored list
     * itself, and the class places no limit on nesting or on cycles.
     */
    private List<ObjectWaitingForFinalization> references;
    private String howToFix;

    public boolean isDetected() {
        return isDetected;
    }

    public void setDetected(boolean detected) {
        this.isDetected = detected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public List<ObjectWaitingForFinalization> getReferences() {
        return references;
    }

    public void setReferences(List<ObjectWaitingForFinalization> references) {
        this.references = references;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public int getTotalReferences() {
        return totalReferences;
    }

    public void setTotalReferences(int totalReferences) {
        this.totalReferences = totalReferences;
    }

    public String getHowToFix() {
        return howToFix;
    }

    public void setHowToFix(String howToFix) {
        this.howToFix = howToFix;
    }
}
