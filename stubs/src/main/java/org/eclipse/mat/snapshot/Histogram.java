// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.parser.model.XClassLoaderHistogramRecord;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.SimpleTree;
import org.eclipse.mat.snapshot.model.IClass;

/**
 * The class histogram. Its nested trees group the same records; their columns are the label, the
 * number of objects (Long) and the shallow heap (Bytes).
 */
public class Histogram implements IResult {
	/**
	 * Only three columns here, and Histogram is no table itself; MAT's Histogram is a result table
	 * whose columns also include the retained heap.
	 */
	private static final String[] COLUMNS = { "Class Name", "Objects", "Shallow Heap" };
	private final List<ClassHistogramRecord> records;

	public Histogram(List<ClassHistogramRecord> records) {
		this.records = records;
	}

	public List<ClassHistogramRecord> getClassHistogramRecords() {
		return records;
	}

	private static Object column(Object row, int column) {
		HistogramRecord r = (HistogramRecord) row;
		return column == 0 ? r.getLabel() : column == 1 ? (Object) r.getNumberOfObjects() : new Bytes(r.getUsedHeapSize());
	}

	private static IContextObject context(Object row) {
		int id = row instanceof ClassHistogramRecord ? ((ClassHistogramRecord) row).getClassId()
				: row instanceof SuperclassNode ? ((SuperclassNode) row).classId
						: row instanceof XClassLoaderHistogramRecord ? ((XClassLoaderHistogramRecord) row).getClassLoaderId() : -1;
		return id == -1 ? null : () -> id;
	}

	/** A class with the objects of it and of all its subclasses; subClasses is empty for a leaf. */
	public static class SuperclassNode extends HistogramRecord {
		private final int classId;
		private final Map<String, SuperclassNode> subClasses = new TreeMap<>();
		private SuperclassNode parent;

		SuperclassNode(ClassHistogramRecord record) {
			super(record.getLabel(), record.getNumberOfObjects(), record.getUsedHeapSize());
			this.classId = record.getClassId();
		}
	}

	public static class SuperclassTree extends SimpleTree {
		public SuperclassTree(ISnapshot snapshot, List<ClassHistogramRecord> records) throws SnapshotException {
			super(COLUMNS, roots(snapshot, records), row -> new ArrayList<>(((SuperclassNode) row).subClasses.values()),
					Histogram::column, Histogram::context);
		}

		private static List<SuperclassNode> roots(ISnapshot snapshot, List<ClassHistogramRecord> records)
				throws SnapshotException {
			Map<Integer, SuperclassNode> nodes = new HashMap<>();
			for (ClassHistogramRecord r : records) {
				nodes.put(r.getClassId(), new SuperclassNode(r));
			}
			List<SuperclassNode> roots = new ArrayList<>();
			for (ClassHistogramRecord r : records) {
				SuperclassNode node = nodes.get(r.getClassId());
				IClass superClass = ((IClass) snapshot.getObject(r.getClassId())).getSuperClass();
				node.parent = superClass != null ? nodes.get(superClass.getObjectId()) : null;
				if (node.parent == null) {
					roots.add(node);
				} else {
					node.parent.subClasses.put(r.getLabel() + "@" + r.getClassId(), node);
				}
			}
			for (ClassHistogramRecord r : records) {
				for (SuperclassNode p = nodes.get(r.getClassId()).parent; p != null; p = p.parent) {
					p.add(r);
				}
			}
			roots.sort(Comparator.comparing(HistogramRecord::getLabel));
			return roots;
		}
	}

	public static class ClassLoaderTree extends SimpleTree {
		public ClassLoaderTree(ISnapshot snapshot, List<ClassHistogramRecord> records) throws SnapshotException {
			super(COLUMNS, loaders(snapshot, records), row -> row instanceof XClassLoaderHistogramRecord
					? ((XClassLoaderHistogramRecord) row).getClassHistogramRecords() : null, Histogram::column,
					Histogram::context);
		}

		private static List<XClassLoaderHistogramRecord> loaders(ISnapshot snapshot,
				List<ClassHistogramRecord> records) throws SnapshotException {
			Map<Integer, List<ClassHistogramRecord>> byLoader = new TreeMap<>();
			for (ClassHistogramRecord r : records) {
				int loaderId = ((IClass) snapshot.getObject(r.getClassId())).getClassLoaderId();
				byLoader.computeIfAbsent(loaderId, k -> new ArrayList<>()).add(r);
			}
			List<XClassLoaderHistogramRecord> loaders = new ArrayList<>();
			for (Map.Entry<Integer, List<ClassHistogramRecord>> e : byLoader.entrySet()) {
				loaders.add(new XClassLoaderHistogramRecord(snapshot.getObject(e.getKey()).getDisplayName(), e.getKey(),
						e.getValue()));
			}
			return loaders;
		}
	}

	/** A package: sub-packages by name, then the class records directly in it. */
	public static class PackageNode extends HistogramRecord {
		private final Map<String, PackageNode> subPackages = new TreeMap<>();
		private final List<HistogramRecord> classes = new ArrayList<>();

		PackageNode(String label) {
			super(label, 0, 0);
		}

		private List<HistogramRecord> children() {
			List<HistogramRecord> children = new ArrayList<>(subPackages.values());
			children.addAll(classes);
			return children;
		}
	}

	public static class PackageTree extends SimpleTree {
		public PackageTree(List<ClassHistogramRecord> records) {
			super(COLUMNS, top(records), row -> row instanceof PackageNode ? ((PackageNode) row).children() : null,
					Histogram::column, Histogram::context);
		}

		private static List<HistogramRecord> top(List<ClassHistogramRecord> records) {
			PackageNode top = new PackageNode("");
			for (ClassHistogramRecord r : records) {
				String name = r.getLabel().replace("[]", "");
				PackageNode node = top;
				int start = 0;
				for (int dot = name.indexOf('.'); dot >= 0; start = dot + 1, dot = name.indexOf('.', start)) {
					node = node.subPackages.computeIfAbsent(name.substring(start, dot), PackageNode::new);
					node.add(r);
				}
				node.classes.add(r);
			}
			return top.children();
		}
	}
}
