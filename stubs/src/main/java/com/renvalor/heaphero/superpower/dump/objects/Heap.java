// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/**
 * One heap dump as the NetBeans profiler library reads it. The object table holds the objects that
 * the analysis names in its findings; they are looked up by their index in it.
 */
public class Heap {
	private org.netbeans.lib.profiler.heap.Heap nbHeap;
	public final int idSize;
	public final StringReader stringReader = new StringReader();
	/** Stack trace of each thread, by the thread object's ID. */
	public final Map<Long, StackTraceElement[]> threadStacksTable = new LinkedHashMap<>();
	private final List<Long> objTable = new ArrayList<>();
	private final Map<Long, JClass> classes = new HashMap<>();

	public Heap(org.netbeans.lib.profiler.heap.Heap nbHeap, int idSize) {
		this.nbHeap = nbHeap;
		this.idSize = idSize;
		for (Object o : nbHeap.getGCRoots()) {
			if (o instanceof ThreadObjectGCRoot && ((GCRoot) o).getInstance() != null) {
				StackTraceElement[] stack = ((ThreadObjectGCRoot) o).getStackTrace();
				threadStacksTable.put(((GCRoot) o).getInstance().getInstanceId(),
						stack != null ? stack : new StackTraceElement[0]);
			}
		}
	}

	public org.netbeans.lib.profiler.heap.Heap model() {
		return nbHeap;
	}

	public JClass classOf(JavaClass c) {
		return classes.computeIfAbsent(c.getJavaClassId(), id -> new JClass(c));
	}

	/** Adds the object to the object table and answers its index there. */
	public int addToObjTable(Instance i) {
		objTable.add(i.getInstanceId());
		return objTable.size() - 1;
	}

	public JObject getObjectForObjTableIdx(int idx) {
		return new JObject(this, nbHeap.getInstanceByID(objTable.get(idx)));
	}

	/** Drops the model; the object table and classes can no longer be read. */
	public void close() {
		nbHeap = null;
		objTable.clear();
		classes.clear();
	}
}
