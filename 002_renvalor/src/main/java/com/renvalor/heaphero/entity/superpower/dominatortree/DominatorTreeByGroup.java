/*
 * Holds four alternative lists of dominator tree rows, one per grouping mode: ungrouped, by class,
 * by classloader and by package. Each list is set and read through plain accessors with no
 * computation, so any list a caller leaves unset stays null.
 */
package com.renvalor.heaphero.entity.superpower.dominatortree;

import com.elnoza.model.dominatortree.DominatorTreeData;

import java.util.List;

public class DominatorTreeByGroup {
    /**
     * Each setter stores the caller's list reference directly, so later changes made to that list
     * show through the matching getter.
     */
    private List<DominatorTreeData> groupByNone;
    private List<DominatorTreeData> groupByClass;
    private List<DominatorTreeData> groupByClassloader;
    private List<DominatorTreeData> groupByPackage;

    public List<DominatorTreeData> getGroupByNone() {
        return groupByNone;
    }

    public void setGroupByNone(List<DominatorTreeData> groupByNone) {
        this.groupByNone = groupByNone;
    }

    public List<DominatorTreeData> getGroupByClass() {
        return groupByClass;
    }

    public void setGroupByClass(List<DominatorTreeData> groupByClass) {
        this.groupByClass = groupByClass;
    }

    public List<DominatorTreeData> getGroupByClassloader() {
        return groupByClassloader;
    }

    public void setGroupByClassloader(List<DominatorTreeData> groupByClassloader) {
        this.groupByClassloader = groupByClassloader;
    }

    public List<DominatorTreeData> getGroupByPackage() {
        return groupByPackage;
    }

    public void setGroupByPackage(List<DominatorTreeData> groupByPackage) {
        this.groupByPackage = groupByPackage;
    }
}
