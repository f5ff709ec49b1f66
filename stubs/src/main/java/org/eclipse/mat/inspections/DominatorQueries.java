// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.inspections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.SimpleTree;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.query.ObjectListResult;

/** Queries over the dominator tree: the tree and its groupings, biggest objects, leak suspects. */
final class DominatorQueries {
	private static final String[] GROUP_COLUMNS = { "Class Name", "Objects", "Shallow Heap", "Retained Heap",
			"Percentage" };

	private DominatorQueries() {
	}

	/** Label holder: the package grouping's callers read the label of a node two superclasses up. */
	static class Node {
		private final String label;

		Node(String label) {
			this.label = label;
		}

		String label() {
			return label;
		}
	}

	/** Objects grouped under one label, with their summed shallow and retained heap. */
	static class Group extends Node {
		final int contextId;
		final boolean loader;
		final List<Integer> ids = new ArrayList<>();
		long shallow;
		long retained;

		Group(String label, int contextId, boolean loader) {
			super(label);
			this.contextId = contextId;
			this.loader = loader;
		}

		void add(IObject o) {
			ids.add(o.getObjectId());
			shallow += o.getUsedHeapSize();
			retained += o.getRetainedHeapSize();
		}

		void add(Group g) {
			ids.addAll(g.ids);
			shallow += g.shallow;
			retained += g.retained;
		}
	}

	/** A class's objects; subPackages is empty, which marks a leaf of the package grouping. */
	static class ClassNode extends Group {
		private final Map<String, Group> subPackages = Collections.emptyMap();

		ClassNode(String label, int classId) {
			super(label, classId, false);
		}
	}

	static class PackageNode extends Group {
		private final Map<String, Group> subPackages = new TreeMap<>();
		private final List<Group> classes = new ArrayList<>();

		PackageNode(String label) {
			super(label, -1, false);
		}

		List<Group> children() {
			List<Group> children = new ArrayList<>(subPackages.values());
			children.addAll(classes);
			return sorted(children);
		}
	}

	private static List<Group> sorted(Collection<Group> groups) {
		List<Group> list = new ArrayList<>(groups);
		list.sort(Comparator.comparingLong((Group g) -> -g.retained).thenComparing(Group::label));
		return list;
	}

	private static List<Integer> byRetained(SnapshotImpl s, int[] ids) {
		Map<Integer, Long> retained = new HashMap<>();
		for (int id : ids) {
			retained.put(id, s.object(id).getRetainedHeapSize());
		}
		List<Integer> list = Queries.list(ids);
		list.sort(Comparator.comparingLong((Integer id) -> -retained.get(id)).thenComparingInt(id -> id));
		return list;
	}

	private static List<Group> byClass(SnapshotImpl s, List<Integer> ids) {
		Map<Integer, Group> groups = new LinkedHashMap<>();
		for (int id : ids) {
			IObject o = s.object(id);
			IClass c = o.getClazz();
			groups.computeIfAbsent(c.getObjectId(), k -> new ClassNode(c.getName(), k)).add(o);
		}
		return sorted(groups.values());
	}

	private static List<Group> children(SnapshotImpl s, Group g) {
		if (g instanceof PackageNode) {
			return ((PackageNode) g).children();
		} else if (g.loader) {
			return byClass(s, g.ids);
		}
		List<Integer> dominated = new ArrayList<>();
		g.ids.forEach(id -> dominated.addAll(Queries.list(s.getImmediateDominatedIds(id))));
		return byClass(s, dominated);
	}

	/**
	 * The dominator tree: NONE lists objects (columns label, shallow, retained, percentage as
	 * Double); BY_CLASS, BY_CLASSLOADER and BY_PACKAGE group the top-level objects (columns label,
	 * objects as Integer, shallow, retained, percentage), and a class group's children group the
	 * objects its objects dominate.
	 */
	static IResult dominatorTree(SnapshotImpl s, String groupBy) {
		double used = Math.max(1, s.getSnapshotInfo().getUsedHeapSize());
		List<Integer> roots = byRetained(s, s.getImmediateDominatedIds(-1));
		List<Group> groups;
		switch (groupBy) {
		case "BY_CLASS":
			groups = byClass(s, roots);
			break;
		case "BY_CLASSLOADER":
			Map<Integer, Group> loaders = new LinkedHashMap<>();
			for (int id : roots) {
				IObject o = s.object(id);
				int loaderId = o.getClazz().getClassLoaderId();
				loaders.computeIfAbsent(loaderId, k -> new Group(s.object(k).getDisplayName(), k, true)).add(o);
			}
			groups = sorted(loaders.values());
			break;
		case "BY_PACKAGE":
			PackageNode top = new PackageNode("");
			for (Group c : byClass(s, roots)) {
				String name = c.label().replace("[]", "");
				PackageNode node = top;
				int start = 0;
				for (int dot = name.indexOf('.'); dot >= 0; start = dot + 1, dot = name.indexOf('.', start)) {
					node = (PackageNode) node.subPackages.computeIfAbsent(name.substring(start, dot), PackageNode::new);
					node.add(c);
				}
				node.classes.add(c);
			}
			groups = top.children();
			break;
		default:
			return new SimpleTree(new String[] { "Class Name", "Shallow Heap", "Retained Heap", "Percentage" }, roots,
					row -> byRetained(s, s.getImmediateDominatedIds((Integer) row)), (row, column) -> {
						IObject o = s.object((Integer) row);
						return column == 0 ? o.getDisplayName() : column == 1 ? new Bytes(o.getUsedHeapSize())
								: column == 2 ? new Bytes(o.getRetainedHeapSize()) : (Object) (o.getRetainedHeapSize() * 100 / used);
					}, row -> Queries.context((Integer) row));
		}
		return new SimpleTree(GROUP_COLUMNS, groups, row -> children(s, (Group) row), (row, column) -> {
			Group g = (Group) row;
			return column == 0 ? g.label() : column == 1 ? (Object) g.ids.size() : column == 2 ? new Bytes(g.shallow)
					: column == 3 ? new Bytes(g.retained) : (Object) (g.retained * 100 / used);
		}, row -> Queries.context(((Group) row).contextId));
	}

	private static final class PieSlice implements IResultPie.Slice {
		private final String label;
		private final double value;
		private final String description;
		private final IContextObject context;

		PieSlice(String label, double value, String description, IContextObject context) {
			this.label = label;
			this.value = value;
			this.description = description;
			this.context = context;
		}

		public String getLabel() {
			return label;
		}

		public double getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		public IContextObject getContext() {
			return context;
		}
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String bytes(long value) {
		return String.format("%,d", value);
	}

	private static List<Integer> biggest(SnapshotImpl s) {
		List<Integer> roots = byRetained(s, s.getImmediateDominatedIds(-1));
		return roots.subList(0, Math.min(10, roots.size()));
	}

	/** The ten objects that dominate most, each a slice with its object, and the remainder. */
	static IResultPie biggestObjects(SnapshotImpl s) {
		List<IResultPie.Slice> slices = new ArrayList<>();
		long rest = s.getSnapshotInfo().getUsedHeapSize();
		for (int id : biggest(s)) {
			IObject o = s.object(id);
			rest -= o.getRetainedHeapSize();
			slices.add(new PieSlice(o.getDisplayName(), o.getRetainedHeapSize(), "<b>" + html(o.getDisplayName())
					+ "</b><br>Shallow Size: " + bytes(o.getUsedHeapSize()) + "<br>Retained Size: "
					+ bytes(o.getRetainedHeapSize()), Queries.context(id)));
		}
		if (rest > 0) {
			slices.add(new PieSlice("Remainder", rest, "Remainder: " + bytes(rest), null));
		}
		return () -> slices;
	}

	static IResult topConsumers(SnapshotImpl s) {
		SectionSpec section = new SectionSpec("Top Consumers");
		section.add(new QuerySpec("Biggest Objects (Overview)", biggestObjects(s)));
		section.add(new QuerySpec("Biggest Objects",
				new ObjectListResult.Outbound(s, biggest(s).stream().mapToInt(Integer::intValue).toArray())));
		return section;
	}

	/**
	 * Each object that no other dominates and that retains at least a tenth of the heap is a suspect;
	 * its accumulation point is found by following the biggest dominated object while that keeps
	 * four fifths of the size. Without suspects the result is a text.
	 */
	static IResult leakSuspects(SnapshotImpl s) {
		long used = s.getSnapshotInfo().getUsedHeapSize();
		SectionSpec section = new SectionSpec("Leak Suspects");
		section.add(new QuerySpec("Overview", biggestObjects(s)));
		int n = 0;
		// Only single top-level objects can become suspects in this stub, unlike Eclipse MAT,
		// whose leak report also names groups of objects of one class that together pass the
		// threshold.
		for (int id : byRetained(s, s.getImmediateDominatedIds(-1))) {
			IObject suspect = s.object(id);
			if (suspect.getRetainedHeapSize() * 10 < used) {
				break;
			}
			IObject point = suspect;
			for (List<Integer> kids = byRetained(s, s.getImmediateDominatedIds(id)); !kids.isEmpty()
					&& s.object(kids.get(0)).getRetainedHeapSize() * 5 >= point.getRetainedHeapSize() * 4;) {
				point = s.object(kids.get(0));
				kids = byRetained(s, s.getImmediateDominatedIds(point.getObjectId()));
			}
			CompositeResult details = new CompositeResult();
			details.addResult("Description", new TextResult(describe(s, suspect, point, used)));
			details.addResult(null, new QuerySpec("Shortest Paths To the Accumulation Point", path(s, point.getObjectId())));
			section.add(new QuerySpec("Problem Suspect " + ++n, details));
		}
		return n > 0 ? section : new TextResult("No leak suspect was found.");
	}

	private static String size(IObject o, long used) {
		return "<b>" + bytes(o.getRetainedHeapSize()) + " (" + String.format("%.2f", o.getRetainedHeapSize() * 100.0 / used)
				+ "%)</b> bytes";
	}

	private static String loader(SnapshotImpl s, IClass c) {
		return "<b>\"" + html(s.object(c.getClassLoaderId()).getDisplayName()) + "\"</b>";
	}

	private static String describe(SnapshotImpl s, IObject suspect, IObject point, long used) {
		IClass c = suspect.getClazz();
		String text;
		if (suspect instanceof IClass) {
			text = "The class <b>\"" + ((IClass) suspect).getName() + "\"</b>, loaded by " + loader(s, (IClass) suspect)
					+ ", occupies " + size(suspect, used) + ".";
		} else if (SnapshotImpl.isSubclass(((org.eclipse.mat.parser.model.ClassImpl) c).getJavaClass(), "java.lang.Thread")) {
			text = "The thread <b>" + html(suspect.getDisplayName()) + "</b> keeps local variables with total size "
					+ size(suspect, used) + ".";
		} else {
			text = "One instance of <b>\"" + c.getName() + "\"</b> loaded by " + loader(s, c) + " occupies "
					+ size(suspect, used) + ".";
		}
		String keywords = suspect instanceof IClass ? ((IClass) suspect).getName() : c.getName();
		if (point != suspect) {
			text += " The memory is accumulated in one instance of <b>\"" + point.getClazz().getName() + "\"</b>, loaded by "
					+ loader(s, point.getClazz()) + ", which occupies " + size(point, used) + ".";
			keywords += "<br>" + point.getClazz().getName();
		}
		return text + "<br><br><b>Keywords</b><br>" + keywords;
	}

	/** The nearest path from a GC root down to the object, one object per level. */
	private static IResult path(SnapshotImpl s, int id) {
		int[] path = s.nearestRootPath(id);
		if (path == null) {
			path = new int[] { id };
		}
		Map<Integer, List<Integer>> next = new HashMap<>();
		for (int k = path.length - 1; k > 0; k--) {
			next.put(path[k], Collections.singletonList(path[k - 1]));
		}
		return new SimpleTree(new String[] { "Class Name", "Shallow Heap", "Retained Heap" },
				Collections.singletonList(path[path.length - 1]), next::get, (row, column) -> {
					IObject o = s.object((Integer) row);
					return column == 0 ? o.getDisplayName() : new Bytes(column == 1 ? o.getUsedHeapSize() : o.getRetainedHeapSize());
				}, row -> Queries.context((Integer) row));
	}
}
