// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.support;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.report.NumFormatter;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree of objects: a name, how many objects it stands for, and the memory they take. */
public class ObjTreeNode {
	protected final String name;
	protected int nObjs;
	protected long mem;
	protected final List<ObjTreeNode> children = new ArrayList<>();

	public ObjTreeNode(String name, int nObjs, long mem) {
		this.name = name;
		this.nObjs = nObjs;
		this.mem = mem;
	}

	public void addChild(ObjTreeNode child) {
		children.add(child);
	}

	/** Counts one more object of the given size in this node. */
	public void addObject(long size) {
		nObjs++;
		mem += size;
	}

	/** Never null; a leaf has none. */
	public ObjTreeNode[] getChildren() {
		return children.toArray(new ObjTreeNode[0]);
	}

	public long getRetainedMemForAllGens() {
		return mem;
	}

	public String getNameAndNums(Heap heap, NumFormatter f) {
		return name + ": " + nObjs + (nObjs == 1 ? " object, " : " objects, ") + f.sizeText(mem) + " ("
				+ f.percentText(mem) + ")";
	}

	/** The top of a tree: objects kept by one GC root; its memory is that of its children. */
	public static class GCRoot extends ObjTreeNode {
		private final HeapGCRoot firstHeapGCRoot;

		public GCRoot(String name, HeapGCRoot firstHeapGCRoot) {
			super(name, 0, 0);
			this.firstHeapGCRoot = firstHeapGCRoot;
		}

		@Override
		public void addChild(ObjTreeNode child) {
			super.addChild(child);
			nObjs += child.nObjs;
			mem += child.mem;
		}

		/** The GC root the objects are reached from, or null when none was found. */
		public HeapGCRoot getFirstHeapGCRoot() {
			return firstHeapGCRoot;
		}
	}
}
