// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.inspections;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.parser.model.ClassImpl;
import org.eclipse.mat.parser.model.InstanceImpl;
import org.eclipse.mat.parser.model.XClassHistogramRecord;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IContextObjectSet;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.SimpleTable;
import org.eclipse.mat.query.results.SimpleTree;
import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.Histogram;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/** The named queries, each computed from the snapshot in the plainest way that gives its rows. */
public final class Queries {
	private Queries() {
	}

	public static IResult execute(SnapshotImpl s, String name, Map<String, Object> args) throws SnapshotException {
		switch (name) {
		case "system_properties":
			return systemProperties(s);
		case "histogram":
			return histogram(s, String.valueOf(args.getOrDefault("groupBy", "BY_CLASS")));
		case "dominator_tree":
			return DominatorQueries.dominatorTree(s, String.valueOf(args.getOrDefault("groupBy", "NONE")));
		case "pie_biggest_objects":
			return DominatorQueries.biggestObjects(s);
		case "top_consumers_html":
			return DominatorQueries.topConsumers(s);
		case "leakhunter":
			return DominatorQueries.leakSuspects(s);
		case "gc_roots":
			return gcRoots(s);
		case "duplicate_classes":
			return duplicateClasses(s);
		case "ClassLoaderExplorerQuery":
			return classLoaders(s);
		case "oql":
			return oql(s, String.valueOf(args.get("queryString")));
		case "thread_overview":
			return threads(s, (int[]) args.get("objects"));
		case "class_references":
			return classReferences(s, (int[]) args.get("objects"), Boolean.TRUE.equals(args.get("inbound")));
		case "merge_shortest_paths":
			return mergeShortestPaths(s, (int[]) args.get("objects"));
		default:
			throw new SnapshotException("Unknown query " + name);
		}
	}

	static IContextObject context(int id) {
		return () -> id;
	}

	static List<Integer> list(int[] ids) {
		return Arrays.stream(ids).boxed().collect(Collectors.toList());
	}

	/** Columns: holder, key, value. */
	private static IResult systemProperties(SnapshotImpl s) {
		Properties props = s.heap().getSystemProperties();
		List<String> keys = props != null ? new ArrayList<>(props.stringPropertyNames()) : new ArrayList<>();
		keys.sort(null);
		return new SimpleTable(new String[] { "Class", "Key", "Value" }, keys,
				(row, column) -> column == 0 ? "java.lang.System" : column == 1 ? row : props.getProperty((String) row),
				row -> null);
	}

	/** One record per class, largest shallow heap first. */
	private static IResult histogram(SnapshotImpl s, String groupBy) throws SnapshotException {
		List<ClassHistogramRecord> records = new ArrayList<>();
		for (JavaClass c : s.classes()) {
			records.add(new XClassHistogramRecord(c.getName(), s.idOf(c.getJavaClassId()), c.getInstancesCount(),
					c.getAllInstancesSize()));
		}
		records.sort(Comparator.comparingLong(ClassHistogramRecord::getUsedHeapSize).reversed()
				.thenComparing(ClassHistogramRecord::getLabel));
		switch (groupBy) {
		case "BY_SUPERCLASS":
			return new Histogram.SuperclassTree(s, records);
		case "BY_CLASSLOADER":
			return new Histogram.ClassLoaderTree(s, records);
		case "BY_PACKAGE":
			return new Histogram.PackageTree(records);
		default:
			return new Histogram(records);
		}
	}

	private static final class RootKind {
		final int type;
		final List<RootClass> classes = new ArrayList<>();
		int count;

		RootKind(int type) {
			this.type = type;
		}
	}

	private static final class RootClass {
		final int classId;
		final List<Integer> ids;

		RootClass(int classId, Set<Integer> ids) {
			this.classId = classId;
			this.ids = new ArrayList<>(ids);
		}
	}

	/** Kinds of GC roots, each with the classes of its objects, each with its objects; most objects first. */
	private static IResult gcRoots(SnapshotImpl s) {
		Map<Integer, Map<Integer, Set<Integer>>> byType = new TreeMap<>();
		for (GCRootInfo[] infos : s.gcRoots().values()) {
			for (GCRootInfo info : infos) {
				byType.computeIfAbsent(info.getType(), k -> new TreeMap<>())
						.computeIfAbsent(s.object(info.getObjectId()).getClazz().getObjectId(), k -> new TreeSet<>())
						.add(info.getObjectId());
			}
		}
		List<RootKind> kinds = new ArrayList<>();
		byType.forEach((type, classes) -> {
			RootKind kind = new RootKind(type);
			classes.forEach((classId, ids) -> kind.classes.add(new RootClass(classId, ids)));
			kind.classes.sort(Comparator.comparingInt((RootClass c) -> -c.ids.size())
					.thenComparing(c -> s.object(c.classId).getDisplayName()));
			kind.count = kind.classes.stream().mapToInt(c -> c.ids.size()).sum();
			kinds.add(kind);
		});
		kinds.sort(Comparator.comparingInt((RootKind k) -> -k.count).thenComparingInt(k -> k.type));
		return new SimpleTree(new String[] { "Class Name", "Objects" }, kinds,
				row -> row instanceof RootKind ? ((RootKind) row).classes : row instanceof RootClass ? ((RootClass) row).ids : null,
				(row, column) -> {
					if (row instanceof RootKind) {
						return column == 0 ? GCRootInfo.getTypeAsString(((RootKind) row).type) : (Object) ((RootKind) row).count;
					} else if (row instanceof RootClass) {
						return column == 0 ? ((ClassImpl) s.object(((RootClass) row).classId)).getName()
								: (Object) ((RootClass) row).ids.size();
					}
					return column == 0 ? s.object((Integer) row).getDisplayName() : null;
				}, row -> row instanceof RootClass ? context(((RootClass) row).classId)
						: row instanceof Integer ? context((Integer) row) : null);
	}

	private static Map<Integer, Integer> definedClasses(SnapshotImpl s) {
		Map<Integer, Integer> defined = new HashMap<>();
		s.classes().forEach(c -> defined.merge(s.loaderId(c), 1, Integer::sum));
		return defined;
	}

	/**
	 * Class names loaded more than once, each a mutable list of its classes. Columns: name or loader,
	 * copies (Integer), classes the loader defined (Integer), objects of the class (Integer).
	 */
	private static IResult duplicateClasses(SnapshotImpl s) {
		Map<String, List<IClass>> byName = new TreeMap<>();
		s.classes().forEach(c -> byName.computeIfAbsent(c.getName(), k -> new ArrayList<>()).add(s.classImpl(c)));
		List<Object> duplicates = byName.values().stream().filter(l -> l.size() > 1).collect(Collectors.toList());
		Map<Integer, Integer> defined = definedClasses(s);
		return new SimpleTree(new String[] { "Name", "Count", "Defined Classes", "No. of Instances" }, duplicates,
				row -> row instanceof List ? (List<?>) row : null, (row, column) -> {
					if (row instanceof List) {
						List<?> copies = (List<?>) row;
						return column == 0 ? ((IClass) copies.get(0)).getName() : column == 1 ? (Object) copies.size() : null;
					}
					ClassImpl c = (ClassImpl) row;
					return column == 0 ? s.object(c.getClassLoaderId()).getDisplayName()
							: column == 2 ? defined.get(c.getClassLoaderId())
									: column == 3 ? (Object) c.getJavaClass().getInstancesCount() : null;
				}, row -> row instanceof IClass ? context(((IClass) row).getObjectId()) : null);
	}

	private static final class LoaderRow {
		final int loaderId;
		final List<ClassImpl> classes;

		LoaderRow(int loaderId, List<ClassImpl> classes) {
			this.loaderId = loaderId;
			this.classes = classes;
		}
	}

	/** Class loaders with the classes they defined. Columns: label, defined classes, instances (Integer). */
	private static IResult classLoaders(SnapshotImpl s) {
		Map<Integer, List<ClassImpl>> byLoader = new TreeMap<>();
		s.classes().forEach(c -> byLoader.computeIfAbsent(s.loaderId(c), k -> new ArrayList<>()).add(s.classImpl(c)));
		List<LoaderRow> rows = new ArrayList<>();
		byLoader.forEach((id, classes) -> {
			classes.sort(Comparator.comparing(ClassImpl::getName));
			rows.add(new LoaderRow(id, classes));
		});
		return new SimpleTree(new String[] { "Class Loader", "Defined Classes", "No. of Instances" }, rows,
				row -> row instanceof LoaderRow ? ((LoaderRow) row).classes : null, (row, column) -> {
					if (row instanceof LoaderRow) {
						LoaderRow r = (LoaderRow) row;
						return column == 0 ? s.object(r.loaderId).getDisplayName()
								: column == 1 ? (Object) r.classes.size()
										: (Object) r.classes.stream().mapToInt(c -> c.getJavaClass().getInstancesCount()).sum();
					}
					ClassImpl c = (ClassImpl) row;
					return column == 0 ? c.getName() : column == 2 ? (Object) c.getJavaClass().getInstancesCount() : null;
				}, row -> context(row instanceof LoaderRow ? ((LoaderRow) row).loaderId : ((IClass) row).getObjectId()));
	}

	/**
	 * The one form of OQL used here: "SELECT expr, ... FROM [INSTANCEOF] class alias", where expr is
	 * toString(alias) or alias.field; a field gives its boxed value.
	 */
	private static IResult oql(SnapshotImpl s, String query) throws SnapshotException {
		// Only this one SELECT form matches. A WHERE clause, a subquery or anything else raises
		// "Unsupported OQL", whereas MAT's OQL parser accepts them.
		Matcher m = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(INSTANCEOF\\s+)?(\\S+)\\s+(\\w+)\\s*").matcher(query);
		if (!m.matches()) {
			throw new SnapshotException("Unsupported OQL " + query);
		}
		String[] select = m.group(1).split("\\s*,\\s*");
		String alias = m.group(4);
		List<Integer> ids = new ArrayList<>();
		for (IClass c : s.getClassesByName(m.group(3), m.group(2) != null)) {
			ids.addAll(list(c.getObjectIds()));
		}
		ids.sort(null);
		return new SimpleTable(select, ids, (row, column) -> {
			IObject o = s.object((Integer) row);
			// Any select item other than alias.field gives the object's display name, so
			// toString(alias) and every other expression show that name; MAT's OQL evaluates each
			// expression instead.
			if (!select[column].startsWith(alias + ".")) {
				return o.getDisplayName();
			}
			String field = select[column].substring(alias.length() + 1);
			return o instanceof InstanceImpl ? ((InstanceImpl) o).getFields().stream().filter(f -> f.getName().equals(field))
					.map(Field::getValue).findFirst().orElse(null) : null;
		}, row -> context((Integer) row));
	}

	private static final class ClassRefRow implements IContextObjectSet {
		final int classId;
		final int[] ids;
		final List<Integer> path;

		ClassRefRow(int classId, List<Integer> ids, List<Integer> path) {
			this.classId = classId;
			this.ids = ids.stream().mapToInt(Integer::intValue).toArray();
			this.path = path;
		}

		public int getObjectId() {
			return classId;
		}

		public int[] getObjectIds() {
			return ids;
		}
	}

	private static List<ClassRefRow> byClass(SnapshotImpl s, Set<Integer> ids, List<Integer> path) {
		Map<Integer, List<Integer>> byClass = new LinkedHashMap<>();
		ids.forEach(id -> byClass.computeIfAbsent(s.object(id).getClazz().getObjectId(), k -> new ArrayList<>()).add(id));
		List<ClassRefRow> rows = new ArrayList<>();
		byClass.forEach((classId, list) -> {
			List<Integer> rowPath = new ArrayList<>(path);
			rowPath.add(classId);
			rows.add(new ClassRefRow(classId, list, rowPath));
		});
		rows.sort(Comparator.comparingInt((ClassRefRow r) -> -r.ids.length).thenComparingInt(r -> r.classId));
		return rows;
	}

	/**
	 * The given objects by class; each row's children are the classes of the objects that refer to
	 * them (inbound) or that they refer to. Icons: class_in / class_out, with "_old" for a class
	 * already on the row's path.
	 */
	private static IResult classReferences(SnapshotImpl s, int[] objects, boolean inbound) {
		return new SimpleTree(new String[] { "Class Name", "Objects", "Shallow Heap" },
				byClass(s, new LinkedHashSet<>(list(objects)), new ArrayList<>()), row -> {
					Set<Integer> next = new LinkedHashSet<>();
					for (int id : ((ClassRefRow) row).ids) {
						try {
							next.addAll(list(inbound ? s.getInboundRefererIds(id) : s.getOutboundReferentIds(id)));
						} catch (SnapshotException e) {
							throw new IllegalStateException(e);
						}
					}
					return byClass(s, next, ((ClassRefRow) row).path);
				}, (row, column) -> {
					ClassRefRow r = (ClassRefRow) row;
					return column == 0 ? ((ClassImpl) s.object(r.classId)).getName() : column == 1 ? (Object) r.ids.length
							: new Bytes(Arrays.stream(r.ids).mapToLong(id -> s.object(id).getUsedHeapSize()).sum());
				}, row -> (ClassRefRow) row).withIcons(row -> {
					ClassRefRow r = (ClassRefRow) row;
					boolean old = r.path.indexOf(r.classId) < r.path.size() - 1;
					try {
						return new URL("file:/icons/class_" + (inbound ? "in" : "out") + (old ? "_old" : "") + ".gif");
					} catch (MalformedURLException e) {
						throw new IllegalStateException(e);
					}
				});
	}

	private static final class FrameRow {
		final String text;
		final List<Integer> locals;

		FrameRow(String text, List<Integer> locals) {
			this.text = text;
			this.locals = locals;
		}
	}

	/**
	 * Threads (all, or those given), with their stack frames, with each frame's local objects.
	 * Ten columns, as HDAnalyzerImpl reads them: a thread's object, name, shallow and retained heap,
	 * context class loader (4 and 5) and daemon (Boolean, 6); a frame's text (0) and the largest
	 * retained heap of its locals (4). Columns 7 to 9, which no caller reads, are left empty.
	 */
	private static IResult threads(SnapshotImpl s, int[] only) {
		Map<Integer, ThreadObjectGCRoot> threads = new TreeMap<>();
		Map<Integer, Map<Integer, Set<Integer>>> locals = new HashMap<>();
		Set<Integer> wanted = only != null ? new HashSet<>(list(only)) : null;
		for (Object o : s.heap().getGCRoots()) {
			if (o instanceof ThreadObjectGCRoot) {
				int id = s.idOf(((GCRoot) o).getInstance().getInstanceId());
				if (wanted == null || wanted.contains(id)) {
					threads.put(id, (ThreadObjectGCRoot) o);
				}
			} else if (o instanceof JavaFrameGCRoot && ((JavaFrameGCRoot) o).getThreadGCRoot() != null) {
				JavaFrameGCRoot frame = (JavaFrameGCRoot) o;
				locals.computeIfAbsent(s.idOf(frame.getThreadGCRoot().getInstance().getInstanceId()), k -> new HashMap<>())
						.computeIfAbsent(frame.getFrameNumber(), k -> new TreeSet<>())
						.add(s.idOf(frame.getInstance().getInstanceId()));
			}
		}
		return new SimpleTree(new String[] { "Object / Stack Frame", "Name", "Shallow Heap", "Retained Heap",
				"Max Locals Retained Heap", "Context Class Loader", "Is Daemon", "", "", "" },
				new ArrayList<>(threads.keySet()), row -> {
					if (row instanceof FrameRow) {
						return ((FrameRow) row).locals;
					} else if (!threads.containsKey(row)) {
						try {
							return list(s.getOutboundReferentIds((Integer) row));
						} catch (SnapshotException e) {
							throw new IllegalStateException(e);
						}
					}
					StackTraceElement[] trace = threads.get(row).getStackTrace();
					Map<Integer, Set<Integer>> byFrame = locals.getOrDefault(row, new HashMap<>());
					List<FrameRow> frames = new ArrayList<>();
					for (int i = 0; trace != null && i < trace.length; i++) {
						frames.add(new FrameRow("at " + trace[i], new ArrayList<>(byFrame.getOrDefault(i, new TreeSet<>()))));
					}
					return frames;
				}, (row, column) -> {
					if (row instanceof FrameRow) {
						if (column == 4) {
							long max = 0;
							for (int local : ((FrameRow) row).locals) {
								max = Math.max(max, s.object(local).getRetainedHeapSize());
							}
							return new Bytes(max);
						}
						return column == 0 ? ((FrameRow) row).text : null;
					}
					IObject o = s.object((Integer) row);
					Instance thread = threads.containsKey(row) ? threads.get(row).getInstance() : null;
					switch (column) {
					case 0:
						return thread != null ? o.getTechnicalName() : o.getDisplayName();
					case 1:
						return thread != null ? o.getClassSpecificName() : null;
					case 2:
						return new Bytes(o.getUsedHeapSize());
					case 3:
						return new Bytes(o.getRetainedHeapSize());
					case 4:
					case 5:
						Instance loader = thread != null ? (Instance) thread.getValueOfField("contextClassLoader") : null;
						return loader != null ? s.object(s.idOf(loader.getInstanceId())).getDisplayName() : null;
					case 6:
						return thread != null ? daemon(thread) : null;
					default:
						return null;
					}
				}, row -> row instanceof Integer ? context((Integer) row) : null);
	}

	private static Boolean daemon(Instance thread) {
		Object daemon = thread.getValueOfField("daemon");
		if (daemon == null && thread.getValueOfField("holder") instanceof Instance) {
			daemon = ((Instance) thread.getValueOfField("holder")).getValueOfField("daemon");
		}
		return Boolean.TRUE.equals(daemon);
	}

	private static final class MergeNode {
		final int id;
		final Map<Integer, MergeNode> children = new LinkedHashMap<>();
		int objects;
		long shallow;

		MergeNode(int id) {
			this.id = id;
		}
	}

	private static List<MergeNode> sorted(Map<Integer, MergeNode> nodes) {
		List<MergeNode> list = new ArrayList<>(nodes.values());
		list.sort(Comparator.comparingInt((MergeNode n) -> -n.objects).thenComparingInt(n -> n.id));
		return list;
	}

	/**
	 * The library's nearest GC root paths of the given objects, merged from the roots down. Columns:
	 * object, objects whose path passes here (Integer), shallow heap, their shallow heap, retained heap.
	 */
	private static IResult mergeShortestPaths(SnapshotImpl s, int[] objects) {
		Map<Integer, MergeNode> roots = new LinkedHashMap<>();
		for (int id : objects) {
			int[] path = s.nearestRootPath(id);
			long shallow = s.object(id).getUsedHeapSize();
			Map<Integer, MergeNode> level = roots;
			for (int k = path != null ? path.length - 1 : -1; k >= 0; k--) {
				MergeNode node = level.computeIfAbsent(path[k], MergeNode::new);
				node.objects++;
				node.shallow += shallow;
				level = node.children;
			}
		}
		return new SimpleTree(new String[] { "Class Name", "Ref. Objects", "Shallow Heap", "Ref. Shallow Heap",
				"Retained Heap" }, sorted(roots), row -> sorted(((MergeNode) row).children), (row, column) -> {
					MergeNode n = (MergeNode) row;
					IObject o = s.object(n.id);
					return column == 0 ? o.getDisplayName() : column == 1 ? (Object) n.objects
							: new Bytes(column == 2 ? o.getUsedHeapSize() : column == 3 ? n.shallow : o.getRetainedHeapSize());
				}, row -> context(((MergeNode) row).id));
	}
}
