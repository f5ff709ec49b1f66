// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.NumFormatter;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/**
 * What one pass over every object of the dump finds. The rules:
 * <ul>
 * <li>duplicate strings: String objects with equal values; the overhead is the size of all but one
 * (string and value array);</li>
 * <li>duplicate primitive arrays: arrays of the same type and content, not counting the value arrays
 * of strings; duplicate objects: objects of the same class with equal field values (references equal
 * when they point to the same object), not counting strings, boxed numbers, classes, collections
 * and objects of classes without fields;</li>
 * <li>bad collections: the JDK maps and lists below with no elements (overhead: the collection and
 * its array) or with fewer elements than half their array (overhead: the unused slots); bad arrays:
 * of length 0, all null or zero, or more than half null or zero (overhead: those slots), not
 * counting arrays inside the collections checked or behind strings;</li>
 * <li>boxed numbers: each Byte, Short, Integer, Long, Float, Double costs its size less its value;</li>
 * <li>objects awaiting finalization: referents of java.lang.ref.Finalizer objects that have left
 * the active state (their next field is set);</li>
 * <li>object headers: the size the library gives an object without fields, for every object.</li>
 * </ul>
 */
public class HeapStats {
	private static final Map<String, Integer> BOXED = Map.of("java.lang.Byte", 1, "java.lang.Short", 2,
			"java.lang.Integer", 4, "java.lang.Long", 8, "java.lang.Float", 4, "java.lang.Double", 8);
	/** Collection classes with the fields holding their element count and their array. */
	private static final Map<String, String[]> COLLECTIONS = Map.ofEntries(
			Map.entry("java.util.HashMap", new String[] { "size", "table" }),
			Map.entry("java.util.LinkedHashMap", new String[] { "size", "table" }),
			Map.entry("java.util.Hashtable", new String[] { "count", "table" }),
			Map.entry("java.util.WeakHashMap", new String[] { "size", "table" }),
			Map.entry("java.util.IdentityHashMap", new String[] { "size", "table" }),
			Map.entry("java.util.concurrent.ConcurrentHashMap", new String[] { "baseCount", "table" }),
			Map.entry("java.util.ArrayList", new String[] { "size", "elementData" }),
			Map.entry("java.util.Vector", new String[] { "elementCount", "elementData" }),
			Map.entry("java.util.PriorityQueue", new String[] { "size", "queue" }),
			Map.entry("java.util.TreeMap", new String[] { "size", null }),
			Map.entry("java.util.LinkedList", new String[] { "size", null }));
	private static final int MAX_PATH = 8;
	private static final int MAX_ROOT_WALK = 10000;

	public Flags flags;
	public final Heap heap;
	public DupStringStats dupStrings = new DupStringStats();
	public DupObjStats dupPrimitiveArrays = new DupObjStats();
	public DupObjStats dupOtherObjects = new DupObjStats();
	public List<ObjTreeNode.GCRoot> unfinalizedObjRoots = new ArrayList<>();
	public long unfinalizedObjsRetainedMemory;
	/** The -Xmx the dump records (a String "-Xmx..." among its objects), -1 when none. */
	public long maxHeapSize = -1;

	private long totalSize;
	private long numObjs;
	private int headerSize;
	private final ObjHistogram histogram = new ObjHistogram();
	private final BadContainerStats badCollections = new BadContainerStats();
	private final BadContainerStats badObjArrays = new BadContainerStats();
	private final BadContainerStats badPrimitiveArrays = new BadContainerStats();
	private final BoxedNumStats boxedNumbers = new BoxedNumStats();
	/** For each kind, the objects found: {instance ID, overhead}. */
	private final Map<ProblemKind, List<long[]>> problemObjs = new EnumMap<>(ProblemKind.class);

	public HeapStats(Heap heap) {
		this.heap = heap;
		for (ProblemKind pk : ProblemKind.values()) {
			problemObjs.put(pk, new ArrayList<>());
		}
	}

	public long totalObjSize() {
		return totalSize;
	}

	public long numAllObjs() {
		return numObjs;
	}

	public int numClasses() {
		return heap.model().getAllClasses().size();
	}

	public int fixedPerObjectOvhd() {
		return headerSize;
	}

	public BadContainerStats badCollections() {
		return badCollections;
	}

	public BadContainerStats badObjArrays() {
		return badObjArrays;
	}

	public BadContainerStats badPrimitiveArrays() {
		return badPrimitiveArrays;
	}

	public BoxedNumStats boxedNumbers() {
		return boxedNumbers;
	}

	public ObjHistogram objHistogram() {
		return histogram;
	}

	/** Reads every object of the heap once and computes the statistics. */
	public static HeapStats analyze(Heap heap, Flags flags) {
		HeapStats hs = new HeapStats(heap);
		hs.flags = flags;
		hs.scan();
		return hs;
	}

	private void scan() {
		org.netbeans.lib.profiler.heap.Heap m = heap.model();
		JavaClass objectClass = m.getJavaClassByName("java.lang.Object");
		headerSize = objectClass != null ? objectClass.getInstanceSize() : 2 * heap.idSize;
		Map<String, Dup> strings = new HashMap<>();
		Map<String, Dup> objects = new HashMap<>();
		Set<Long> innerArrays = new HashSet<>();
		List<Instance> primArrays = new ArrayList<>();
		List<Instance> objArrays = new ArrayList<>();
		List<Instance> finalizers = new ArrayList<>();
		Map<JClass, BoxedNumStats.BoxedNumType> boxed = new LinkedHashMap<>();
		for (Iterator<?> it = m.getAllInstancesIterator(); it.hasNext();) {
			Instance i = (Instance) it.next();
			long size = i.getSize();
			JClass clazz = heap.classOf(i.getJavaClass());
			totalSize += size;
			numObjs++;
			histogram.add(clazz, size);
			String name = clazz.humanFriendlyName;
			if (i instanceof PrimitiveArrayInstance) {
				primArrays.add(i);
			} else if (i instanceof ObjectArrayInstance) {
				objArrays.add(i);
			} else if ("java.lang.String".equals(name)) {
				addString(i, size, strings, innerArrays);
			} else if (BOXED.containsKey(name)) {
				BoxedNumStats.BoxedNumType type = boxed.computeIfAbsent(clazz, BoxedNumStats.BoxedNumType::new);
				long ovhd = size - BOXED.get(name);
				type.numInstances++;
				type.ovhd += ovhd;
				boxedNumbers.nObjs++;
				boxedNumbers.ovhd += ovhd;
				problemObjs.get(ProblemKind.BOXED_NUMBERS).add(new long[] { i.getInstanceId(), ovhd });
			} else if (COLLECTIONS.containsKey(name)) {
				checkCollection(i, clazz, size, COLLECTIONS.get(name), innerArrays);
			} else if ("java.lang.ref.Finalizer".equals(name)) {
				finalizers.add(i);
			} else if (!"java.lang.Class".equals(name) && !i.getFieldValues().isEmpty()) {
				StringBuilder key = new StringBuilder(name);
				for (Object fv : i.getFieldValues()) {
					key.append('|').append(((FieldValue) fv).getValue());
				}
				objects.computeIfAbsent(key.toString(), k -> new Dup(clazz)).add(i.getInstanceId(), size);
			}
		}
		Map<String, Dup> arrays = new HashMap<>();
		for (Instance a : primArrays) {
			if (!innerArrays.contains(a.getInstanceId())) {
				checkPrimitiveArray(a, arrays);
			}
		}
		for (Instance a : objArrays) {
			if (!innerArrays.contains(a.getInstanceId())) {
				checkObjectArray(a);
			}
		}
		dupStrings.nStrings = count(strings);
		dupStrings.nUniqueStringValues = strings.size();
		for (Dup d : sorted(strings)) {
			if (d.ids.size() > 1) {
				dupStrings.dupStrings.add(new DupStringStats.DupString(d.first(heap), d.ovhd(), d.ids.size()));
				dupStrings.dupStringsOvhd += d.ovhd();
				d.addProblems(problemObjs.get(ProblemKind.DUP_STRINGS));
			}
		}
		fillDups(dupPrimitiveArrays, arrays, ProblemKind.DUP_PRIMITIVE_ARRAYS);
		fillDups(dupOtherObjects, objects, ProblemKind.DUP_OTHER_OBJECTS);
		boxedNumbers.boxedNumByType.addAll(boxed.values());
		boxedNumbers.boxedNumByType.sort(Comparator.comparingLong((BoxedNumStats.BoxedNumType t) -> t.ovhd).reversed());
		findUnfinalized(finalizers);
	}

	private void addString(Instance s, long size, Map<String, Dup> strings, Set<Long> innerArrays) {
		String value = heap.stringReader.read(s);
		Object array = s.getValueOfField("value");
		if (value == null) {
			return;
		}
		if (value.startsWith("-Xmx")) {
			maxHeapSize = parseSize(value.substring(4));
		}
		Instance valueArray = (Instance) array;
		innerArrays.add(valueArray.getInstanceId());
		Dup d = strings.computeIfAbsent(value, k -> new Dup(heap.classOf(s.getJavaClass())));
		// a value array shared with the first string of that value is counted once
		boolean shared = d.valueArray == valueArray.getInstanceId();
		if (d.ids.isEmpty()) {
			d.valueArray = valueArray.getInstanceId();
		}
		d.add(s.getInstanceId(), size + (shared ? 0 : valueArray.getSize()));
	}

	private void checkCollection(Instance c, JClass clazz, long size, String[] fields, Set<Long> innerArrays) {
		Object count = c.getValueOfField(fields[0]);
		Object array = fields[1] != null ? c.getValueOfField(fields[1]) : null;
		int n = count instanceof Number ? ((Number) count).intValue() : 0;
		badCollections.checked(clazz);
		if (array instanceof ObjectArrayInstance) {
			innerArrays.add(((Instance) array).getInstanceId());
		}
		int length = array instanceof ObjectArrayInstance ? ((ObjectArrayInstance) array).getLength() : 0;
		long ovhd = 0;
		if (n == 0) {
			ovhd = size + (array instanceof Instance ? ((Instance) array).getSize() : 0);
			badCollections.bad(clazz, BadContainerStats.Kind.EMPTY, ovhd);
		} else if (n * 2 < length) {
			ovhd = (long) (length - n) * heap.idSize;
			badCollections.bad(clazz, BadContainerStats.Kind.SPARSE, ovhd);
		}
		if (ovhd > 0) {
			problemObjs.get(ProblemKind.BAD_COLLECTIONS).add(new long[] { c.getInstanceId(), ovhd });
		}
	}

	private void checkPrimitiveArray(Instance a, Map<String, Dup> arrays) {
		PrimitiveArrayInstance pa = (PrimitiveArrayInstance) a;
		JClass clazz = heap.classOf(a.getJavaClass());
		List<?> values = pa.getValues();
		int zeros = 0;
		StringBuilder key = new StringBuilder(clazz.humanFriendlyName).append(':');
		for (Object v : values) {
			String s = (String) v;
			key.append(s).append(',');
			if ("0".equals(s) || "0.0".equals(s) || "false".equals(s) || (s.length() == 1 && s.charAt(0) == 0)) {
				zeros++;
			}
		}
		arrays.computeIfAbsent(key.toString(), k -> new Dup(clazz)).add(a.getInstanceId(), a.getSize());
		int length = pa.getLength();
		long elementSize = length > 0 ? elementSize(clazz.humanFriendlyName) : 0;
		checkArray(a, clazz, length, zeros, elementSize, badPrimitiveArrays, ProblemKind.BAD_PRIMITIVE_ARRAYS);
	}

	private void checkObjectArray(Instance a) {
		ObjectArrayInstance oa = (ObjectArrayInstance) a;
		int nulls = 0;
		for (Object v : oa.getValues()) {
			if (v == null) {
				nulls++;
			}
		}
		checkArray(a, heap.classOf(a.getJavaClass()), oa.getLength(), nulls, heap.idSize, badObjArrays,
				ProblemKind.BAD_OBJ_ARRAYS);
	}

	private void checkArray(Instance a, JClass clazz, int length, int unused, long elementSize, BadContainerStats stats,
			ProblemKind pk) {
		stats.checked(clazz);
		long ovhd = 0;
		if (length == 0) {
			ovhd = a.getSize();
			stats.bad(clazz, BadContainerStats.Kind.ZERO_LENGTH, ovhd);
		} else if (unused == length) {
			ovhd = a.getSize();
			stats.bad(clazz, BadContainerStats.Kind.EMPTY, ovhd);
		} else if (unused * 2 > length) {
			ovhd = unused * elementSize;
			stats.bad(clazz, BadContainerStats.Kind.SPARSE, ovhd);
		}
		if (ovhd > 0) {
			problemObjs.get(pk).add(new long[] { a.getInstanceId(), ovhd });
		}
	}

	private static long elementSize(String arrayClass) {
		switch (arrayClass) {
		case "boolean[]":
		case "byte[]":
			return 1;
		case "char[]":
		case "short[]":
			return 2;
		case "int[]":
		case "float[]":
			return 4;
		default:
			return 8;
		}
	}

	private void fillDups(DupObjStats stats, Map<String, Dup> dups, ProblemKind pk) {
		Map<JClass, DupObjStats.DupObjType> types = new LinkedHashMap<>();
		stats.nObjs = count(dups);
		stats.nUniqObjs = dups.size();
		for (Dup d : sorted(dups)) {
			DupObjStats.DupObjType type = types.computeIfAbsent(d.clazz, DupObjStats.DupObjType::new);
			type.nObjs += d.ids.size();
			type.nUniqObjs++;
			if (d.ids.size() > 1) {
				stats.dupObjs.add(new DupObject(d.first(heap), d.ovhd(), d.ids.size()));
				stats.dupObjsOvhd += d.ovhd();
				type.ovhd += d.ovhd();
				d.addProblems(problemObjs.get(pk));
			}
		}
		for (DupObjStats.DupObjType type : types.values()) {
			if (type.ovhd > 0) {
				stats.dupObjTypes.add(type);
			}
		}
		stats.dupObjTypes.sort(Comparator.comparingLong((DupObjStats.DupObjType t) -> t.ovhd).reversed());
	}

	private void findUnfinalized(List<Instance> finalizers) {
		ObjTreeNode.GCRoot root = null;
		Map<JClass, ObjTreeNode> byClass = new LinkedHashMap<>();
		for (Instance f : finalizers) {
			Object referent = f.getValueOfField("referent");
			if (!(referent instanceof Instance) || f.getValueOfField("next") == null) {
				continue;
			}
			if (root == null) {
				root = new ObjTreeNode.GCRoot("java.lang.ref.Finalizer queue", rootOf(f));
			}
			Instance obj = (Instance) referent;
			JClass clazz = heap.classOf(obj.getJavaClass());
			ObjTreeNode node = byClass.computeIfAbsent(clazz, c -> new ObjTreeNode(c.humanFriendlyName, 0, 0));
			node.addObject(obj.getSize());
			unfinalizedObjsRetainedMemory += obj.getSize();
		}
		if (root != null) {
			byClass.values().stream().sorted(Comparator.comparingLong(ObjTreeNode::getRetainedMemForAllGens).reversed())
					.forEach(root::addChild);
			unfinalizedObjRoots.add(root);
		}
	}

	private HeapGCRoot rootOf(Instance i) {
		Instance cur = i;
		for (int n = 0; cur != null && n < MAX_ROOT_WALK; n++) {
			if (cur.isGCRoot()) {
				return HeapGCRoot.of(heap.model().getGCRoot(cur));
			}
			cur = cur.getNearestGCRootPointer();
		}
		return null;
	}

	/**
	 * The objects of the kind grouped by class (one list per class, the class with the largest
	 * overhead first), each list holding at most maxClusters clusters of objects that share a path
	 * to their nearest GC root, largest overhead first.
	 */
	@SuppressWarnings("unchecked")
	public List<FinalObjCluster>[] getBadObjectClusters(ProblemKind pk, int maxClusters, NumFormatter f) {
		Map<JClass, Map<List<String>, FinalObjCluster>> byClass = new HashMap<>();
		for (long[] p : problemObjs.get(pk)) {
			Instance i = heap.model().getInstanceByID(p[0]);
			JClass clazz = heap.classOf(i.getJavaClass());
			List<String> path = pathToRoot(i);
			FinalObjCluster c = byClass.computeIfAbsent(clazz, k -> new LinkedHashMap<>()).computeIfAbsent(path,
					k -> new FinalObjCluster(clazz, path));
			c.nObjs++;
			c.ovhd += p[1];
		}
		List<List<FinalObjCluster>> lists = new ArrayList<>();
		for (Map<List<String>, FinalObjCluster> clusters : byClass.values()) {
			List<FinalObjCluster> list = new ArrayList<>(clusters.values());
			list.sort(Comparator.comparingLong((FinalObjCluster c) -> c.ovhd).reversed());
			lists.add(new ArrayList<>(list.subList(0, Math.min(maxClusters, list.size()))));
		}
		lists.sort(Comparator.comparingLong((List<FinalObjCluster> l) -> l.stream().mapToLong(c -> c.ovhd).sum()).reversed());
		return lists.toArray(new List[0]);
	}

	private List<String> pathToRoot(Instance i) {
		List<String> path = new ArrayList<>();
		Instance cur = i;
		for (int n = 0; n < MAX_PATH; n++) {
			if (cur.isGCRoot()) {
				path.add("GC root: " + heap.model().getGCRoot(cur).getKind());
				return path;
			}
			Instance next = cur.getNearestGCRootPointer();
			if (next == null) {
				path.add("no path to a GC root");
				return path;
			}
			path.add(referenceName(next, cur));
			cur = next;
		}
		path.add("...");
		return path;
	}

	private String referenceName(Instance from, Instance to) {
		if (from instanceof ObjectArrayInstance) {
			return from.getJavaClass().getName();
		}
		JavaClass holder = heap.model().getJavaClassByID(from.getInstanceId());
		List<?> fields = holder != null ? holder.getStaticFieldValues() : from.getFieldValues();
		for (Object o : fields) {
			if (o instanceof ObjectFieldValue && ((ObjectFieldValue) o).getInstance() != null
					&& ((ObjectFieldValue) o).getInstance().getInstanceId() == to.getInstanceId()) {
				String name = ((ObjectFieldValue) o).getField().getName();
				return holder != null ? holder.getName() + "." + name + " (static)" : from.getJavaClass().getName() + "." + name;
			}
		}
		return holder != null ? holder.getName() : from.getJavaClass().getName();
	}

	private static int count(Map<String, Dup> dups) {
		return dups.values().stream().mapToInt(d -> d.ids.size()).sum();
	}

	private static List<Dup> sorted(Map<String, Dup> dups) {
		List<Dup> list = new ArrayList<>(dups.values());
		list.sort(Comparator.comparingLong(Dup::ovhd).reversed());
		return list;
	}

	/** Size such as "512m", "2g" or "1048576" in bytes; -1 when it cannot be read. */
	static long parseSize(String text) {
		try {
			String t = text.trim().toLowerCase();
			long unit = t.endsWith("k") ? 1L << 10 : t.endsWith("m") ? 1L << 20 : t.endsWith("g") ? 1L << 30
					: t.endsWith("t") ? 1L << 40 : 1;
			return Long.parseLong(unit > 1 ? t.substring(0, t.length() - 1) : t) * unit;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Objects of equal content: their IDs and sizes, in the order read. */
	private static class Dup {
		final JClass clazz;
		final List<long[]> ids = new ArrayList<>();
		long valueArray = -1;
		long total;

		Dup(JClass clazz) {
			this.clazz = clazz;
		}

		void add(long id, long size) {
			ids.add(new long[] { id, size });
			total += size;
		}

		long ovhd() {
			return total - ids.get(0)[1];
		}

		int first(Heap heap) {
			return heap.addToObjTable(heap.model().getInstanceByID(ids.get(0)[0]));
		}

		void addProblems(List<long[]> out) {
			out.addAll(ids.subList(1, ids.size()));
		}
	}
}
