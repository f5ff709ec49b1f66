// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.report.NumFormatter;

import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/** A GC root of the dump; a local variable of a running method is a JavaLocal. */
public class HeapGCRoot {
	public final GCRoot root;

	protected HeapGCRoot(GCRoot root) {
		this.root = root;
	}

	public static HeapGCRoot of(GCRoot root) {
		return root instanceof JavaFrameGCRoot ? new JavaLocal((JavaFrameGCRoot) root) : new HeapGCRoot(root);
	}

	public String getKind() {
		return root.getKind();
	}

	public static class JavaLocal extends HeapGCRoot {
		JavaLocal(JavaFrameGCRoot root) {
			super(root);
		}

		/** The thread's name and its stack from the frame that holds the local, one frame a line. */
		public String getStackTraceAsSingleString(Heap heap, NumFormatter f) {
			JavaFrameGCRoot frame = (JavaFrameGCRoot) root;
			ThreadObjectGCRoot thread = frame.getThreadGCRoot();
			if (thread == null) {
				return null;
			}
			Instance threadObj = thread.getInstance();
			Object name = threadObj != null ? threadObj.getValueOfField("name") : null;
			StringBuilder b = new StringBuilder("\"");
			b.append(name instanceof Instance ? heap.stringReader.read((Instance) name) : "unknown").append('"');
			StackTraceElement[] stack = thread.getStackTrace();
			for (int i = Math.max(frame.getFrameNumber(), 0); stack != null && i < stack.length; i++) {
				b.append("\n\tat ").append(stack[i]);
			}
			return b.toString();
		}
	}
}
