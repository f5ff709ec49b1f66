package com.elnoza.util;

import com.elnoza.model.common.JavaObject;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.model.thread.LocalVariable;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.model.unreachableobjects.UnreachableObjectData;
import com.elnoza.util.entity.Order;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.refined.RefinedTree;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.snapshot.query.SnapshotQuery;
import org.eclipse.mat.util.VoidProgressListener;

/**
 * Shared steps of the heap-dump queries: running analyser commands, searching, sorting and
 * describing objects and tree rows.
 */
public class Helper {
	private static final Logger s_logger = LogManager.getLogger(Helper.class);

	private static final Pattern THREAD_NAME = Pattern.compile("The thread <b>(.*?)</b>");

	/** Object type codes; they share their numbers with the histogram's row types. */
	private static final int INSTANCE = 0;
	private static final int CLASS = 1;
	private static final int CLASS_LOADER = 2;
	private static final int ARRAY = 3;

	public static IResult executeCmd(ISnapshot snapshot, String command) throws SnapshotException {
		return executeCmd(snapshot, command, null);
	}

	/** Runs a named query; the command may carry "-name value" arguments after the query name. */
	public static IResult executeCmd(ISnapshot snapshot, String command, Map<String, Object> args)
			throws SnapshotException {
		SnapshotQuery query = SnapshotQuery.parse(command, snapshot);
		if (args != null) {
			args.forEach(query::setArgument);
		}
		return query.execute(new VoidProgressListener());
	}

	/**
	 * Keeps rows whose label (the name for a thread, the text for a stack frame) contains the search
	 * text, ignoring case; a null or empty text keeps every row.
	 */
	public static <T> Predicate<T> createSearchPredicate(String searchText) {
		if (searchText == null || searchText.trim().isEmpty()) {
			return row -> true;
		}
		String text = searchText.trim().toLowerCase();
		return row -> {
			String value = searchableText(row);
			return value != null && value.toLowerCase().contains(text);
		};
	}

	private static String searchableText(Object row) {
		if (row instanceof HistogramData) {
			return ((HistogramData) row).getLabel();
		} else if (row instanceof GCRootData) {
			return ((GCRootData) row).getLabel();
		} else if (row instanceof com.elnoza.model.thread.Item) {
			return ((com.elnoza.model.thread.Item) row).getName();
		} else if (row instanceof StackTraceFrame) {
			return ((StackTraceFrame) row).getStack();
		} else if (row instanceof LocalVariable) {
			return ((LocalVariable) row).getLabel();
		} else if (row instanceof DominatorTreeData) {
			return ((DominatorTreeData) row).getLabel();
		} else if (row instanceof UnreachableObjectData) {
			return ((UnreachableObjectData) row).getLabel();
		} else if (row instanceof JavaObject) {
			return ((JavaObject) row).getLabel();
		}
		return null;
	}

	/** Compares by a key, nulls first. */
	public static <T, U extends Comparable<? super U>> Comparator<T> by(Function<T, U> key) {
		return Comparator.comparing(key, Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	/** The comparator in the given order; rows keep their order when there is no column or order. */
	public static <T> Comparator<T> sort(Comparator<T> comparator, Order order) {
		if (comparator == null || order == null) {
			return (a, b) -> 0;
		}
		return Order.isDescendingOrder(order) ? comparator.reversed() : comparator;
	}

	/** Reads a field, declared by the object's class or a superclass, whatever its access; null if none. */
	public static Object getFieldValueOrNull(Object object, String fieldName) {
		for (Class<?> c = object != null ? object.getClass() : null; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		return null;
	}

	/** The label of a package node of a grouped tree (a node with sub-packages); null for other nodes. */
	public static String getPackageLabel(Object node) {
		if (getFieldValueOrNull(node, "subPackages") == null) {
			return null;
		}
		return (String) getFieldValueOrNull(node, "label");
	}

	/** 1 class, 2 class loader, 3 array, 0 other object or null. */
	public static int typeOf(IObject object) {
		if (object instanceof IClass) {
			return CLASS;
		} else if (object instanceof IObjectArray || object instanceof IPrimitiveArray) {
			return ARRAY;
		}
		for (IClass c = object != null ? object.getClazz() : null; c != null; c = c.getSuperClass()) {
			if ("java.lang.ClassLoader".equals(c.getName())) {
				return CLASS_LOADER;
			}
		}
		return INSTANCE;
	}

	/** The kinds of GC root the object is, e.g. "System Class"; null when it is none. */
	public static String getSuffix(ISnapshot snapshot, int objectId) {
		try {
			return getSuffix(snapshot.getObject(objectId).getGCRootInfo());
		} catch (SnapshotException e) {
			return null;
		}
	}

	public static String getSuffix(GCRootInfo[] roots) {
		return roots != null ? GCRootInfo.getTypeSetAsString(roots) : null;
	}

	/** The field by which the object's immediate dominator refers to it; null when there is none. */
	public static String getPrefix(ISnapshot snapshot, int objectId) throws SnapshotException {
		int dominator = snapshot.getImmediateDominatorId(objectId);
		return dominator >= 0 ? getPrefix(snapshot, dominator, objectId) : null;
	}

	/**
	 * The field, array slot ("[3]") or pseudo field ("<class>", "<super>") of the referrer that
	 * refers to the referent; "" when none does.
	 */
	public static String getPrefix(ISnapshot snapshot, int referrerId, int referentId) throws SnapshotException {
		String name = referenceNames(snapshot, referrerId).get(snapshot.getObject(referentId).getObjectAddress());
		return name != null ? name : "";
	}

	private static WeakReference<ISnapshot> namesSnapshot = new WeakReference<>(null);
	private static int namesReferrer;
	private static Map<Long, String> names;

	/**
	 * The names by which an object refers to others, by their address. The last referrer's names are
	 * kept, since a list of one object's references asks for each of them in turn.
	 */
	private static synchronized Map<Long, String> referenceNames(ISnapshot snapshot, int referrerId)
			throws SnapshotException {
		if (namesSnapshot.get() == snapshot && namesReferrer == referrerId) {
			return names;
		}
		Map<Long, String> map = new HashMap<>();
		IObject referrer = snapshot.getObject(referrerId);
		List<Field> fields = referrer instanceof IInstance ? ((IInstance) referrer).getFields()
				: referrer instanceof IClass ? ((IClass) referrer).getStaticFields() : new ArrayList<>();
		for (Field field : fields) {
			if (field.getValue() instanceof ObjectReference) {
				map.putIfAbsent(((ObjectReference) field.getValue()).getObjectAddress(), field.getName());
			}
		}
		if (referrer instanceof IObjectArray) {
			IObjectArray array = (IObjectArray) referrer;
			long[] elements = array.getReferenceArray(0, array.getLength());
			for (int i = 0; i < elements.length; i++) {
				map.putIfAbsent(elements[i], "[" + i + "]");
			}
		}
		map.putIfAbsent(referrer.getClazz().getObjectAddress(), "<class>");
		if (referrer instanceof IClass && ((IClass) referrer).getSuperClass() != null) {
			map.putIfAbsent(((IClass) referrer).getSuperClass().getObjectAddress(), "<super>");
		}
		namesSnapshot = new WeakReference<>(snapshot);
		namesReferrer = referrerId;
		names = map;
		return map;
	}

	/** Masks the last maskPercent percent of the value's characters with '*'. */
	public static String maskValue(double maskPercent, String value) {
		if (value == null || maskPercent <= 0) {
			return value;
		}
		int masked = (int) Math.ceil(value.length() * Math.min(maskPercent, 100) / 100);
		char[] stars = new char[masked];
		Arrays.fill(stars, '*');
		return value.substring(0, value.length() - masked) + new String(stars);
	}

	public static String getObjectValue(IObject object) {
		return object != null ? object.getDisplayName() : null;
	}

	public static String getObjectLabelByAddress(long address, ISnapshot snapshot) {
		try {
			return snapshot.getObject(snapshot.mapAddressToId(address)).getDisplayName();
		} catch (SnapshotException e) {
			return "0x" + Long.toHexString(address);
		}
	}

	public static int fetchObjectId(IContextObject context) {
		return context != null ? context.getObjectId() : -1;
	}

	/** A row of a path tree with its children; each child's prefix is the field its parent refers to it by. */
	public static ShortestPath buildShortestPath(ISnapshot snapshot, RefinedTree tree, Object row) {
		ShortestPath path = new ShortestPath();
		int objectId = fetchObjectId(tree.getContext(row));
		path.setObjectId(objectId);
		path.setLabel((String) tree.getColumnValue(row, 0));
		path.setShallowSize(((Bytes) tree.getColumnValue(row, 1)).getValue());
		path.setRetainedSize(((Bytes) tree.getColumnValue(row, 2)).getValue());
		path.setSuffix(getSuffix(snapshot, objectId));
		List<ShortestPath> children = new ArrayList<>();
		for (Object child : tree.getChildren(row)) {
			ShortestPath childPath = buildShortestPath(snapshot, tree, child);
			try {
				childPath.setPrefix(getPrefix(snapshot, objectId, childPath.getObjectId()));
			} catch (SnapshotException e) {
				childPath.setPrefix("");
			}
			children.add(childPath);
		}
		path.setChildren(children);
		return path;
	}

	/** The thread named in a leak description ("The thread <b>label</b> ..."), or null. */
	public static String extractThreadName(String description) {
		Matcher m = THREAD_NAME.matcher(description);
		return m.find() ? m.group(1) : null;
	}

	/** The object id of the thread whose label the given text starts with; -1 when there is none. */
	public static int getThreadId(ISnapshot snapshot, String threadName) {
		try {
			IResultTree threads = (IResultTree) executeCmd(snapshot, "thread_overview");
			for (Object row : threads.getElements()) {
				if (threadName.startsWith((String) threads.getColumnValue(row, 0))) {
					return threads.getContext(row).getObjectId();
				}
			}
		} catch (SnapshotException e) {
			s_logger.error("Failed to find the thread " + threadName + " - " + e.getMessage());
		}
		return -1;
	}

	/** Makes the thread named in the description a link to the given address. */
	public static String replaceHyperLink(String description, String hyperlink) {
		return THREAD_NAME.matcher(description)
				.replaceFirst("The thread <b><a href=\"" + Matcher.quoteReplacement(hyperlink) + "\">$1</a></b>");
	}

	/** The row reached from the tree's top by following the object ids of the path; null if it breaks off. */
	public static Object fetchObjectInResultTree(IResultTree tree, List<Integer> idPath) {
		if (idPath == null || idPath.isEmpty()) {
			return null;
		}
		List<?> rows = tree.getElements();
		Object found = null;
		for (Integer id : idPath) {
			found = null;
			for (Object row : rows) {
				if (id != null && id == fetchObjectId(tree.getContext(row))) {
					found = row;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			rows = tree.getChildren(found);
		}
		return found;
	}

	/** "class:field,field" entries as the classes of that name (with subclasses) and their field names. */
	public static Map<IClass, Set<String>> convert(ISnapshot snapshot, List<String> excludes) throws SnapshotException {
		Map<IClass, Set<String>> map = new HashMap<>();
		for (String exclude : excludes) {
			String[] parts = exclude.split(":");
			Set<String> fields = new HashSet<>(parts.length > 1 ? Arrays.asList(parts[1].split(",")) : new ArrayList<>());
			Collection<IClass> classes = snapshot.getClassesByName(parts[0], true);
			if (classes == null) {
				continue;
			}
			for (IClass c : classes) {
				map.put(c, fields);
			}
		}
		return map;
	}

	public static int[] buildHeapObjectArgument(int[] objectIds) {
		return objectIds;
	}

	/** The kind of a class-reference row from its icon's name, e.g. "class_in" or "class_out_old". */
	public static String getClassReferrerType(URL icon) {
		if (icon == null) {
			return null;
		}
		String name = icon.getPath().substring(icon.getPath().lastIndexOf('/') + 1);
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
