// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.query;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.results.SimpleTree;
import org.eclipse.mat.snapshot.model.IObject;

public final class ObjectListResult {
	private ObjectListResult() {
	}

	/** Objects with their outbound references as children; columns label, shallow and retained heap. */
	public static class Outbound extends SimpleTree {
		public Outbound(SnapshotImpl snapshot, int[] objectIds) {
			super(new String[] { "Class Name", "Shallow Heap", "Retained Heap" }, list(objectIds), row -> {
				try {
					return list(snapshot.getOutboundReferentIds((Integer) row));
				} catch (Exception e) {
					return null;
				}
			}, (row, column) -> {
				IObject o = snapshot.object((Integer) row);
				return column == 0 ? o.getDisplayName()
						: new Bytes(column == 1 ? o.getUsedHeapSize() : o.getRetainedHeapSize());
			}, row -> (IContextObject) () -> (Integer) row);
		}

		private static List<Integer> list(int[] ids) {
			return Arrays.stream(ids).boxed().collect(Collectors.toList());
		}
	}
}
