// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.parser.internal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.parser.model.AbstractObjectImpl;
import org.eclipse.mat.parser.model.ClassImpl;
import org.eclipse.mat.parser.model.InstanceImpl;
import org.eclipse.mat.parser.model.ObjectArrayImpl;
import org.eclipse.mat.parser.model.PrimitiveArrayImpl;
import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotInfo;
import org.eclipse.mat.snapshot.UnreachableObjectsHistogram;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.util.IProgressListener;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;
import org.netbeans.lib.profiler.heap.Value;

/**
 * A heap dump read through the NetBeans profiler heap library, which answers sizes, references, GC
 * roots and nearest paths to them. Object ids are positions in the sorted list of object addresses;
 * the id after the last stands for the boot class loader. The dominator tree, and the retained sizes
 * it gives, are computed here, on first use, from the reference graph.
 */
public class SnapshotImpl implements ISnapshot {
	private static final String[] TYPES = { "object", "boolean", "char", "float", "double", "byte", "short", "int",
			"long" };

	private final File file;
	private final Heap heap;
	private final long[] addresses;
	private final int systemLoaderId;
	private final Map<Long, JavaClass> classes = new HashMap<>();
	private final Map<Integer, GCRootInfo[]> gcRoots = new HashMap<>();
	private final SnapshotInfo info;
	private int[] dominator;
	private volatile int[] dominatedStart;
	private int[] dominated;
	private long[] retained;
	private long[] retainedByClass;

	private interface EdgeSink {
		void edge(int from, int to);
	}

	private SnapshotImpl(File file, Heap heap, int idSize, IProgressListener listener) {
		this.file = file;
		this.heap = heap;
		listener.subTask("Indexing objects");
		List<?> all = heap.getAllClasses();
		long[] ids = new long[all.size() + 1024];
		int n = 0;
		for (Object o : all) {
			JavaClass c = (JavaClass) o;
			classes.put(c.getJavaClassId(), c);
			ids[n++] = c.getJavaClassId();
		}
		for (Iterator<?> it = heap.getAllInstancesIterator(); it.hasNext();) {
			if (n == ids.length) {
				ids = Arrays.copyOf(ids, n * 2);
			}
			ids[n++] = ((Instance) it.next()).getInstanceId();
		}
		addresses = Arrays.copyOf(ids, n);
		Arrays.sort(addresses);
		systemLoaderId = n;
		listener.worked(1);
		listener.subTask("Reading GC roots");
		Map<Integer, List<GCRootInfo>> roots = new TreeMap<>();
		for (Object o : heap.getGCRoots()) {
			GCRoot root = (GCRoot) o;
			int id = root.getInstance() != null ? idOf(root.getInstance().getInstanceId()) : -1;
			if (id >= 0) {
				int context = root instanceof JavaFrameGCRoot && ((JavaFrameGCRoot) root).getThreadGCRoot() != null
						? idOf(((JavaFrameGCRoot) root).getThreadGCRoot().getInstance().getInstanceId()) : 0;
				roots.computeIfAbsent(id, k -> new ArrayList<>()).add(new GCRootInfo(id, context, rootType(root.getKind())));
			}
		}
		roots.forEach((id, list) -> gcRoots.put(id, list.toArray(new GCRootInfo[0])));
		Set<Integer> loaders = new HashSet<>();
		long used = heap.getSummary().getTotalLiveBytes();
		for (JavaClass c : classes.values()) {
			loaders.add(loaderId(c));
			used += heap.getInstanceByID(c.getJavaClassId()).getSize();
		}
		Properties props = heap.getSystemProperties();
		String jvm = props != null ? props.getProperty("java.vm.name") + " (" + props.getProperty("java.vm.version") + ")"
				: null;
		info = new SnapshotInfo(file.getAbsolutePath(), jvm, idSize, new java.util.Date(heap.getSummary().getTime()),
				n + 1, gcRoots.size(), classes.size(), loaders.size(), used,
				this::property);
		listener.worked(1);
	}

	public static SnapshotImpl open(File file, IProgressListener listener) throws SnapshotException {
		int idSize = readHeader(file);
		listener.beginTask("Parsing " + file.getName(), 2);
		try {
			return new SnapshotImpl(file, HeapFactory.createHeap(file), idSize, listener);
		} catch (IOException | RuntimeException e) {
			throw new SnapshotException(e);
		} finally {
			listener.done();
		}
	}

	private static int readHeader(File file) throws SnapshotException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			StringBuilder header = new StringBuilder();
			for (int c = in.read(); c > 0 && header.length() < 32; c = in.read()) {
				header.append((char) c);
			}
			String text = header.toString();
			if (!text.startsWith("JAVA PROFILE ")) {
				throw new SnapshotException(new IOException("Not a HPROF heap dump"));
			}
			if (!text.equals("JAVA PROFILE 1.0.1") && !text.equals("JAVA PROFILE 1.0.2")) {
				throw new SnapshotException(new IOException("Unknown HPROF Version (" + text + ")"));
			}
			return in.readInt();
		} catch (IOException e) {
			throw new SnapshotException(e);
		}
	}

	private static int rootType(String kind) {
		switch (kind) {
		case GCRoot.STICKY_CLASS:
			return GCRootInfo.Type.SYSTEM_CLASS;
		case GCRoot.JNI_LOCAL:
			return GCRootInfo.Type.NATIVE_LOCAL;
		case GCRoot.JNI_GLOBAL:
			return GCRootInfo.Type.NATIVE_STATIC;
		case GCRoot.THREAD_BLOCK:
			return GCRootInfo.Type.THREAD_BLOCK;
		case GCRoot.MONITOR_USED:
			return GCRootInfo.Type.BUSY_MONITOR;
		case GCRoot.JAVA_FRAME:
			return GCRootInfo.Type.JAVA_LOCAL;
		case GCRoot.NATIVE_STACK:
			return GCRootInfo.Type.NATIVE_STACK;
		case GCRoot.THREAD_OBJECT:
			return GCRootInfo.Type.THREAD_OBJ;
		default:
			return GCRootInfo.Type.UNKNOWN;
		}
	}

	/** IObject.Type code of a NetBeans type name such as "int" or "object". */
	public static int typeCode(String type) {
		int i = Arrays.asList(TYPES).indexOf(type);
		return i == 0 ? IObject.Type.OBJECT : i + IObject.Type.OBJECT + 1;
	}

	/** A value as NetBeans gives it in text, boxed by its type; an address (Long) for "object". */
	public static Object value(String type, String text) {
		if (text == null) {
			return null;
		}
		switch (type) {
		case "boolean":
			return Boolean.valueOf(text);
		case "char":
			return text.isEmpty() ? null : text.charAt(0);
		case "byte":
			return Byte.valueOf(text);
		case "short":
			return Short.valueOf(text);
		case "int":
			return Integer.valueOf(text);
		case "float":
			return Float.valueOf(text);
		case "double":
			return Double.valueOf(text);
		default:
			return Long.valueOf(text);
		}
	}

	public Heap heap() {
		return heap;
	}

	public Collection<JavaClass> classes() {
		return classes.values();
	}

	public Map<Integer, GCRootInfo[]> gcRoots() {
		return gcRoots;
	}

	/** The id of the object at this address, or -1. */
	public int idOf(long address) {
		if (address == 0) {
			return systemLoaderId;
		}
		int i = Arrays.binarySearch(addresses, address);
		return i >= 0 ? i : -1;
	}

	/** The object with this id; IllegalArgumentException for an id that names none. */
	public AbstractObjectImpl object(int id) {
		// Each call builds a new wrapper, so two calls for one id give two distinct objects; MAT's
		// SnapshotImpl serves objects from a cache.
		if (id == systemLoaderId) {
			return new InstanceImpl(this, id, null);
		}
		if (id < 0 || id > systemLoaderId) {
			throw new IllegalArgumentException("Object id " + id + " is not in the heap dump");
		}
		Instance instance = heap.getInstanceByID(addresses[id]);
		JavaClass javaClass = classes.get(addresses[id]);
		if (javaClass != null) {
			return new ClassImpl(this, id, instance, javaClass);
		} else if (instance instanceof PrimitiveArrayInstance) {
			return new PrimitiveArrayImpl(this, id, instance);
		} else if (instance instanceof ObjectArrayInstance) {
			return new ObjectArrayImpl(this, id, instance);
		}
		return new InstanceImpl(this, id, instance);
	}

	public ClassImpl classImpl(JavaClass javaClass) {
		return (ClassImpl) object(idOf(javaClass.getJavaClassId()));
	}

	/** The class of an instance; java.lang.ClassLoader for the <system class loader>. */
	public ClassImpl classOf(Instance instance) {
		return classImpl(instance != null ? instance.getJavaClass() : heap.getJavaClassByName("java.lang.ClassLoader"));
	}

	public int loaderId(JavaClass javaClass) {
		Instance loader = javaClass.getClassLoader();
		return loader != null ? idOf(loader.getInstanceId()) : systemLoaderId;
	}

	public GCRootInfo[] gcRootInfo(int id) {
		return gcRoots.get(id);
	}

	public static boolean isSubclass(JavaClass javaClass, String name) {
		for (JavaClass c = javaClass; c != null; c = c.getSuperClass()) {
			if (c.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The class-specific name: a string's text, a thread's name or a boxed primitive's value. */
	public String describe(Instance instance) {
		String name = instance.getJavaClass().getName();
		if (name.equals("java.lang.String")) {
			return text(instance);
		} else if (isSubclass(instance.getJavaClass(), "java.lang.Thread")) {
			return text((Instance) instance.getValueOfField("name"));
		} else if (name.startsWith("java.lang.") && isSubclass(instance.getJavaClass(), "java.lang.Number")
				|| name.equals("java.lang.Boolean") || name.equals("java.lang.Character")) {
			Object value = instance.getValueOfField("value");
			return value != null ? value.toString() : null;
		}
		return null;
	}

	/** The text of a java.lang.String (Latin-1 or UTF-16 bytes, or chars), or null. */
	public static String text(Instance string) {
		Object value = string != null ? string.getValueOfField("value") : null;
		if (!(value instanceof PrimitiveArrayInstance)) {
			return null;
		}
		List<?> items = ((PrimitiveArrayInstance) value).getValues();
		StringBuilder text = new StringBuilder(items.size());
		if (((PrimitiveArrayInstance) value).getJavaClass().getName().equals("char[]")) {
			items.forEach(c -> text.append(c));
		} else if (Byte.valueOf((byte) 1).equals(string.getValueOfField("coder"))) {
			for (int i = 0; i + 1 < items.size(); i += 2) {
				text.append((char) ((Byte.parseByte((String) items.get(i)) & 0xff)
						| (Byte.parseByte((String) items.get(i + 1)) & 0xff) << 8));
			}
		} else {
			items.forEach(b -> text.append((char) (Byte.parseByte((String) b) & 0xff)));
		}
		return text.toString();
	}

	public SnapshotInfo getSnapshotInfo() {
		return info;
	}

	public IObject getObject(int objectId) throws SnapshotException {
		try {
			return object(objectId);
		} catch (IllegalArgumentException e) {
			throw new SnapshotException(e.getMessage());
		}
	}

	public int mapAddressToId(long objectAddress) throws SnapshotException {
		int id = idOf(objectAddress);
		if (id < 0) {
			throw new SnapshotException("No object at address 0x" + Long.toHexString(objectAddress));
		}
		return id;
	}

	public boolean isGCRoot(int objectId) {
		return gcRoots.containsKey(objectId);
	}

	public int[] getOutboundReferentIds(int objectId) throws SnapshotException {
		getObject(objectId);
		if (objectId == systemLoaderId) {
			return new int[0];
		}
		JavaClass javaClass = classes.get(addresses[objectId]);
		Set<Integer> ids = referents(javaClass, javaClass == null ? heap.getInstanceByID(addresses[objectId]) : null);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** For a class, its class, superclass, loader and static fields' objects; else class, fields, elements. */
	private Set<Integer> referents(JavaClass javaClass, Instance instance) {
		Set<Integer> ids = new LinkedHashSet<>();
		if (javaClass != null) {
			ids.add(idOf(heap.getJavaClassByName("java.lang.Class").getJavaClassId()));
			if (javaClass.getSuperClass() != null) {
				ids.add(idOf(javaClass.getSuperClass().getJavaClassId()));
			}
			ids.add(loaderId(javaClass));
			addFieldReferents(javaClass.getStaticFieldValues(), ids);
		} else {
			ids.add(idOf(instance.getJavaClass().getJavaClassId()));
			if (instance instanceof ObjectArrayInstance) {
				for (Object element : ((ObjectArrayInstance) instance).getValues()) {
					if (element != null) {
						ids.add(idOf(((Instance) element).getInstanceId()));
					}
				}
			} else {
				addFieldReferents(instance.getFieldValues(), ids);
			}
		}
		ids.remove(-1);
		return ids;
	}

	private void addFieldReferents(List<?> values, Set<Integer> ids) {
		for (Object o : values) {
			FieldValue v = (FieldValue) o;
			if ("object".equals(v.getField().getType().getName())) {
				long address = Long.parseLong(v.getValue());
				if (address != 0) {
					ids.add(idOf(address));
				}
			}
		}
	}

	public int[] getInboundRefererIds(int objectId) throws SnapshotException {
		getObject(objectId);
		if (objectId == systemLoaderId) {
			return new int[0];
		}
		Set<Integer> ids = new LinkedHashSet<>();
		for (Object o : heap.getInstanceByID(addresses[objectId]).getReferences()) {
			ids.add(idOf(((Value) o).getDefiningInstance().getInstanceId()));
		}
		ids.remove(-1);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The library's nearest path from the object to a GC root, the object first; null if none. */
	public int[] nearestRootPath(int id) {
		List<Integer> path = new ArrayList<>();
		Instance instance = id == systemLoaderId ? null : heap.getInstanceByID(addresses[id]);
		while (instance != null && path.size() < 100_000) {
			path.add(idOf(instance.getInstanceId()));
			if (isGCRoot(path.get(path.size() - 1))) {
				return path.stream().mapToInt(Integer::intValue).toArray();
			}
			instance = instance.getNearestGCRootPointer();
		}
		return null;
	}

	/**
	 * The nearest path first; then, for each referrer of the object in turn, the object followed by
	 * the referrer's nearest path, leaving out excluded references and paths through the object itself.
	 */
	public IPathsFromGCRootsComputer getPathsFromGCRoots(int objectId, Map<IClass, Set<String>> excludeList)
			throws SnapshotException {
		getObject(objectId);
		return new IPathsFromGCRootsComputer() {
			private final Set<String> given = new HashSet<>();
			private List<?> referrers;
			private int next;

			public int[] getNextShortestPath() {
				if (referrers == null) {
					referrers = objectId == systemLoaderId ? new ArrayList<>()
							: heap.getInstanceByID(addresses[objectId]).getReferences();
					int[] path = nearestRootPath(objectId);
					if (path != null && given.add(Arrays.toString(path))) {
						return path;
					}
				}
				// After the first path, paths come in the library's referrer order and each
				// follows that referrer's nearest path; MAT's computer returns the shortest paths
				// in order of length.
				while (next < referrers.size()) {
					Value reference = (Value) referrers.get(next++);
					int from = idOf(reference.getDefiningInstance().getInstanceId());
					Set<String> excluded = excludeList != null && from >= 0 ? excludeList.get(object(from).getClazz()) : null;
					if (from < 0 || excluded != null && reference instanceof FieldValue
							&& excluded.contains(((FieldValue) reference).getField().getName())) {
						continue;
					}
					int[] rest = nearestRootPath(from);
					if (rest == null || Arrays.stream(rest).anyMatch(id -> id == objectId)) {
						continue;
					}
					int[] path = new int[rest.length + 1];
					path[0] = objectId;
					System.arraycopy(rest, 0, path, 1, rest.length);
					if (given.add(Arrays.toString(path))) {
						return path;
					}
				}
				return null;
			}
		};
	}

	public int getImmediateDominatorId(int objectId) throws SnapshotException {
		getObject(objectId);
		computeDominators();
		int idom = dominator[objectId];
		return idom == systemLoaderId + 1 ? -1 : idom;
	}

	/** The bytes the object keeps alive: its own and those of the objects it dominates. */
	public long retainedHeapSize(int objectId) {
		computeDominators();
		return retained[objectId];
	}

	/** The sum of the retained sizes of the class's instances that no other of its instances dominates. */
	public long retainedHeapSizeOfObjects(int classId) {
		computeDominators();
		return retainedByClass[classId];
	}

	/** The objects the given one immediately dominates; for -1, those no other object dominates. */
	public int[] getImmediateDominatedIds(int objectId) {
		computeDominators();
		int node = objectId == -1 ? systemLoaderId + 1 : objectId;
		return Arrays.copyOfRange(dominated, dominatedStart[node], dominatedStart[node + 1]);
	}

	public Collection<IClass> getClassesByName(String name, boolean includeSubClasses) {
		Set<IClass> found = new LinkedHashSet<>();
		for (JavaClass c : classes.values()) {
			if (c.getName().equals(name)) {
				ClassImpl clazz = classImpl(c);
				found.add(clazz);
				if (includeSubClasses) {
					found.addAll(clazz.getAllSubclasses());
				}
			}
		}
		// No matching class gives an empty collection here, whereas MAT's getClassesByName returns
		// null in that case.
		return found;
	}

	private void edges(int root, EdgeSink sink) {
		gcRoots.keySet().forEach(id -> sink.edge(root, id));
		for (JavaClass javaClass : classes.values()) {
			int id = idOf(javaClass.getJavaClassId());
			referents(javaClass, null).forEach(to -> sink.edge(id, to));
		}
		for (Iterator<?> it = heap.getAllInstancesIterator(); it.hasNext();) {
			Instance instance = (Instance) it.next();
			int id = idOf(instance.getInstanceId());
			referents(null, instance).forEach(to -> sink.edge(id, to));
		}
	}

	/**
	 * Immediate dominators by the algorithm of Lengauer and Tarjan (with path compression) over the
	 * reference graph, with a virtual root (id systemLoaderId + 1) that points at every GC root.
	 * Objects the root does not reach keep -1.
	 */
	private synchronized void computeDominators() {
		if (dominatedStart != null) {
			return;
		}
		int root = systemLoaderId + 1;
		int[] start = new int[root + 3];
		edges(root, (from, to) -> start[from + 2]++);
		for (int i = 2; i < start.length; i++) {
			start[i] += start[i - 1];
		}
		int[] succ = new int[start[root + 2]];
		edges(root, (from, to) -> succ[start[from + 1]++] = to);
		int[] predStart = new int[root + 3];
		for (int to : succ) {
			predStart[to + 2]++;
		}
		for (int i = 2; i < predStart.length; i++) {
			predStart[i] += predStart[i - 1];
		}
		int[] pred = new int[succ.length];
		for (int from = 0; from <= root; from++) {
			for (int e = start[from]; e < start[from + 1]; e++) {
				pred[predStart[succ[e] + 1]++] = from;
			}
		}
		// depth-first numbering from the root: vertex[n] is the n-th object reached, parent its tree parent
		int[] number = new int[root + 1];
		Arrays.fill(number, -1);
		int[] vertex = new int[root + 1];
		int[] parent = new int[root + 1];
		int[] stack = new int[root + 1];
		int[] cursor = new int[root + 1];
		int count = 0;
		int top = 0;
		stack[top++] = root;
		number[root] = count;
		vertex[count++] = root;
		cursor[root] = start[root];
		while (top > 0) {
			int v = stack[top - 1];
			if (cursor[v] < start[v + 1]) {
				int w = succ[cursor[v]++];
				if (number[w] == -1) {
					number[w] = count;
					vertex[count++] = w;
					parent[w] = v;
					cursor[w] = start[w];
					stack[top++] = w;
				}
			} else {
				top--;
			}
		}
		// semi-dominators in reverse order, each object waiting in its semi-dominator's bucket
		int[] semi = number.clone();
		int[] label = new int[root + 1];
		int[] ancestor = new int[root + 1];
		int[] bucket = new int[root + 1];
		int[] nextInBucket = new int[root + 1];
		for (int v = 0; v <= root; v++) {
			label[v] = v;
		}
		Arrays.fill(ancestor, -1);
		Arrays.fill(bucket, -1);
		int[] idom = new int[root + 1];
		Arrays.fill(idom, -1);
		for (int i = count - 1; i > 0; i--) {
			int w = vertex[i];
			for (int e = predStart[w]; e < predStart[w + 1]; e++) {
				if (number[pred[e]] != -1) {
					int u = eval(pred[e], ancestor, label, semi, stack);
					semi[w] = Math.min(semi[w], semi[u]);
				}
			}
			int s = vertex[semi[w]];
			nextInBucket[w] = bucket[s];
			bucket[s] = w;
			int p = parent[w];
			ancestor[w] = p;
			for (int v = bucket[p]; v != -1; v = nextInBucket[v]) {
				int u = eval(v, ancestor, label, semi, stack);
				idom[v] = semi[u] < semi[v] ? u : p;
			}
			bucket[p] = -1;
		}
		for (int i = 1; i < count; i++) {
			int w = vertex[i];
			if (idom[w] != vertex[semi[w]]) {
				idom[w] = idom[idom[w]];
			}
		}
		idom[root] = root;
		int[] kidsStart = new int[root + 3];
		for (int id = 0; id < root; id++) {
			if (idom[id] != -1) {
				kidsStart[idom[id] + 2]++;
			}
		}
		for (int i = 2; i < kidsStart.length; i++) {
			kidsStart[i] += kidsStart[i - 1];
		}
		int[] kids = new int[kidsStart[root + 2]];
		for (int id = 0; id < root; id++) {
			if (idom[id] != -1) {
				kids[kidsStart[idom[id] + 1]++] = id;
			}
		}
		// retained sizes, children before their dominators; classOf holds the class of each instance,
		// -1 for a class and the boot class loader
		long[] size = new long[root + 1];
		int[] classOf = new int[root + 1];
		Arrays.fill(classOf, -1);
		for (int i = count - 1; i > 0; i--) {
			int w = vertex[i];
			Instance instance = w < systemLoaderId ? heap.getInstanceByID(addresses[w]) : null;
			if (instance != null && !classes.containsKey(addresses[w])) {
				classOf[w] = idOf(instance.getJavaClass().getJavaClassId());
			}
			size[w] += instance != null ? instance.getSize() : 0;
			size[idom[w]] += size[w];
		}
		// a class's figure, walking the dominator tree with the count of each class's instances above
		long[] byClass = new long[root + 1];
		int[] above = new int[root + 1];
		int depth = 0;
		stack[0] = root;
		cursor[root] = kidsStart[root];
		while (depth >= 0) {
			int v = stack[depth];
			if (cursor[v] < kidsStart[v + 1]) {
				int w = kids[cursor[v]++];
				if (classOf[w] >= 0 && above[classOf[w]]++ == 0) {
					byClass[classOf[w]] += size[w];
				}
				stack[++depth] = w;
				cursor[w] = kidsStart[w];
			} else {
				if (v != root && classOf[v] >= 0) {
					above[classOf[v]]--;
				}
				depth--;
			}
		}
		retained = size;
		retainedByClass = byClass;
		dominator = idom;
		dominated = kids;
		dominatedStart = kidsStart;
	}

	/** The object of least semi-dominator on the forest path to v, compressing the path on the way. */
	private static int eval(int v, int[] ancestor, int[] label, int[] semi, int[] path) {
		if (ancestor[v] == -1) {
			return v;
		}
		int n = 0;
		for (int x = v; ancestor[ancestor[x]] != -1; x = ancestor[x]) {
			path[n++] = x;
		}
		while (n > 0) {
			int x = path[--n];
			int a = ancestor[x];
			if (semi[label[a]] < semi[label[x]]) {
				label[x] = label[a];
			}
			ancestor[x] = ancestor[a];
		}
		return label[v];
	}

	/** The histogram of the objects no GC root reaches, for getProperty; computed on each call. */
	private Object property(String name) {
		if (!UnreachableObjectsHistogram.class.getName().equals(name)) {
			return null;
		}
		computeDominators();
		Map<Integer, ClassHistogramRecord> byClass = new TreeMap<>();
		// Unreachable objects keep their ids in this snapshot and are tallied anew on each call;
		// by default MAT drops them while parsing and keeps only the histogram it built then.
		for (int id = 0; id <= systemLoaderId; id++) {
			if (dominator[id] == -1) {
				IObject object = object(id);
				IClass clazz = object.getClazz();
				ClassHistogramRecord r = byClass.get(clazz.getObjectId());
				byClass.put(clazz.getObjectId(), new ClassHistogramRecord(clazz.getName(), clazz.getObjectId(),
						(r != null ? r.getNumberOfObjects() : 0) + 1, (r != null ? r.getUsedHeapSize() : 0) + object.getUsedHeapSize()));
			}
		}
		return new UnreachableObjectsHistogram(new ArrayList<>(byClass.values()));
	}

	/** Drops the dominator tree; the snapshot stays readable. */
	public synchronized void dispose() {
		// MAT's dispose closes the snapshot's index files, after which that snapshot cannot be
		// used; here only the dominator data is cleared and is rebuilt on the next call that needs
		// it.
		dominatedStart = null;
		dominated = null;
		dominator = null;
		retained = null;
		retainedByClass = null;
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
