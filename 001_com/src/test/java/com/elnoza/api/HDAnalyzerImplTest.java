/*
 * Drives HDAnalyzer queries against a heap dump of the running JVM and checks each answer against
 * objects that the setup planted. dumpHeap builds that state, writes the dump into a temporary
 * directory and opens one ISnapshot, which every test then shares through static fields. release
 * frees the waiting thread and disposes the snapshot. Most queries take a PaginationRequest built
 * by page(), and ok or rows checks the response status before unwrapping it. Ids and list indexes
 * found by one query, such as holderId and classId, feed the next query.
 */
package com.elnoza.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.model.classloaders.Item;
import com.elnoza.model.classreferrer.ClassReferrerModel;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.duplicateclass.ClassItem;
import com.elnoza.model.duplicateclass.ClassLoaderItem;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.gcrootpath.GCRootPathNodeModel;
import com.elnoza.model.gcrootpath.MergePathToGCRootsTreeNode;
import com.elnoza.model.heapproblem.HeapProblem;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.Field;
import com.elnoza.model.leaksuspect.LeakSuspect;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the queries on a heap dump of this JVM, taken once after setting up: a holder of 8 MB of
 * byte arrays in a static field, a linked list of 200,000 nodes, a direct buffer, a named waiting
 * thread holding a 512 KB local and one class defined by two class loaders. The dominator tree and
 * the retained sizes of the list's chain are computed within the time limit.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HDAnalyzerImplTest {
	/**
	 * Its arrays list gets 128 arrays of 64 KB in dumpHeap: 128 × 65,536 = 8,388,608 bytes, the 8
	 * << 20 that many size checks use as a lower bound.
	 */
	static class Holder {
		final List<byte[]> arrays = new ArrayList<>();
		/**
		 * new String makes a distinct String object for the name field, and the inspector checks
		 * follow that reference to read back heap-test-value.
		 */
		final String name = new String("heap-test-value");
	}

	/**
	 * Empty class that exists to be loaded by more than one loader: the application's copy plus
	 * the two kept in COPIES.
	 */
	static class Dup {
	}

	/**
	 * Static fields keep each planted object reachable from the test class, so each survives the
	 * live-only dump and sits under that class object in the dominator tree; the tests find these
	 * objects by field name in a row's prefix.
	 */
	static final Holder HOLDER = new Holder();
	static final LinkedList<Integer> CHAIN = new LinkedList<>();
	static final ByteBuffer BUFFER = ByteBuffer.allocateDirect(4096);
	/**
	 * Stays at one until release counts it down, which keeps the sleeper thread parked in await
	 * while the dump is taken.
	 */
	static final CountDownLatch LATCH = new CountDownLatch(1);
	/**
	 * Keeps the two Dup classes loaded by URLClassLoader, and with them their loaders, reachable
	 * when the dump is written.
	 */
	static final List<Class<?>> COPIES = new ArrayList<>();

	/**
	 * JUnit creates this directory before dumpHeap and deletes it after the tests; because it is
	 * static, one directory holds the dump for the whole class.
	 */
	@TempDir
	static Path dir;
	static String dump;
	/**
	 * Opened once in dumpHeap and shared by every test, so no test may dispose of it.
	 */
	static ISnapshot snapshot;
	static HDAnalyzer analyzer = new HDAnalyzerImpl();

	/**
	 * The order matters: the objects must exist and the sleeper must be waiting before the dump is
	 * written, and the snapshot can only be opened once the file exists.
	 */
	@BeforeAll
	static void dumpHeap() throws Exception {
		for (int i = 0; i < 128; i++) {
			HOLDER.arrays.add(new byte[64 * 1024]);
		}
		// The direct buffer check looks for position 100 on a capacity of 4096.
		BUFFER.position(100);
		// Each add creates a list node and a boxed Integer; the chain's retained size is later
		// expected to be at least 200,000 × 24 bytes.
		for (int i = 0; i < 200000; i++) {
			CHAIN.add(i);
		}
		URL classes = Dup.class.getProtectionDomain().getCodeSource().getLocation();
		for (int i = 0; i < 2; i++) {
			// With a null parent the new loader does not delegate to the application loader, so
			// each loader defines its own Dup class from the same class-path location.
			COPIES.add(new URLClassLoader(new URL[] { classes }, null).loadClass(Dup.class.getName()));
		}
		Thread sleeper = new Thread(() -> {
			// The 512 KB array is held only by this thread's frame, so the thread-stack query can
			// report it as retained by a local.
			byte[] local = new byte[512 * 1024];
			try {
				LATCH.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Using local after the wait keeps the array referenced from the frame while the
			// thread is blocked.
			assertEquals(512 * 1024, local.length);
		}, "heap-test-sleeper");
		// Made a daemon, so a run that never reaches release still lets the JVM exit.
		sleeper.setDaemon(true);
		sleeper.start();
		// Polls every 10 ms until the thread is blocked in await; a dump taken earlier could catch
		// it before the latch call, and the stack checks would then fail.
		while (sleeper.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		dump = dir.resolve("test.hprof").toString();
		// true asks HotSpot to dump only live objects, which is why everything planted is kept
		// reachable through static fields or the sleeper's stack.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump, true);
		Platform.initfakeOsgi();
		// With false as the second argument getSnapshot returns an opened snapshot; the
		// command-line test shows that true returns null for the same file.
		snapshot = new EATApplication().getSnapshot(dump, false);
	}

	@AfterAll
	static void release() {
		// Releases the sleeper so its thread can finish before the snapshot is disposed.
		LATCH.countDown();
		SnapshotFactory.dispose(snapshot);
		SnapshotFactory.dispose(snapshot);
	}

	/**
	 * Every request asks for page 1 in descending order, so from() is 0 and the rows are the first
	 * size rows of the sorted result; for example, page(5, "retainedSize", null) yields the five
	 * largest.
	 */
	static PaginationRequest page(int size, String column, String search) {
		return new PaginationRequest(1, size, Order.DESC, column, search);
	}

	/**
	 * For queries with a single result; a failed status fails the test and shows the analyzer's
	 * message.
	 */
	static <T> T ok(Response<T> response) {
		assertTrue(response.getStatus(), response.getMessage());
		return response.getResult();
	}

	/**
	 * Same status check, for queries that return a list of rows.
	 */
	static <T> List<T> rows(Response<T> response) {
		assertTrue(response.getStatus(), response.getMessage());
		return response.getResults();
	}

	/**
	 * Returns the first row that matches; when none does, the test fails with the whole list in
	 * the message.
	 */
	static <T> T find(List<T> rows, java.util.function.Predicate<T> test) {
		return rows.stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("no such row in " + rows));
	}

	/** The id of the Holder object: the only object the test class's static field HOLDER points at. */
	static int holderId() {
		// Looks up the test class's own object, lists the objects it refers to and picks the
		// reference whose prefix is the field name HOLDER.
		int classId = classId(HDAnalyzerImplTest.class.getName());
		return find(rows(analyzer.getChildrenOutboundOfObject(snapshot, classId, page(100, null, null))),
				o -> "HOLDER".equals(o.getPrefix())).getObjectId();
	}

	/**
	 * The search text narrows the histogram, but more than one label can contain the name
	 * (HDAnalyzerImplTest$Holder contains HDAnalyzerImplTest), so the row is picked by exact
	 * label.
	 */
	static int classId(String name) {
		return find(rows(analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASS, page(10, null, name))),
				h -> h.getLabel().equals(name)).getObjectId();
	}

	@Test
	void overviewDescribesTheDump() {
		com.elnoza.model.overview.HeapDetails details = ok(analyzer.getHeapDetails(snapshot));
		assertTrue(details.getJvmInfo().contains(System.getProperty("java.vm.version")));
		assertEquals(8, details.getIdentifierSize());
		// 8 << 20 is 8,388,608 bytes, the size of the byte arrays held by HOLDER alone.
		assertTrue(details.getUsedHeapSize() > 8 << 20);
		// The dump was written during setup, so its creation time must lie within 600,000 ms, ten
		// minutes, of now.
		assertTrue(Math.abs(System.currentTimeMillis() - details.getCreationDate()) < 600_000);
		assertTrue(details.getNumberOfClassLoaders() >= 4);
		// Because the dump is of this process, the java.version read back from it must equal this
		// JVM's own.
		assertEquals(System.getProperty("java.version"),
				ok(analyzer.getSystemProperties(snapshot)).getProperties().get("java.version"));
	}

	@Test
	void histogramGroupsCountTheByteArrays() {
		// Sorted by shallow size in descending order, so the first row is the class with the
		// largest shallow total: byte[].
		HistogramData top = rows(analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASS,
				page(5, "shallowSize", null))).get(0);
		assertEquals("byte[]", top.getLabel());
		assertTrue(top.getObjects() >= 128 && top.getShallowSize() >= 8 << 20);
		assertTrue(top.getRetainedSize() >= 8 << 20);

		List<HistogramData> packages = rows(analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_PACKAGE,
				page(100, "label", null)));
		assertEquals(1, find(packages, h -> h.getLabel().equals("byte[]")).getType());
		HistogramData java = find(packages, h -> h.getLabel().equals("java"));
		// The children of a package node are requested with both its object id and its name.
		List<HistogramData> javaChildren = rows(analyzer.getHistogramChildrenInfo(snapshot, java.getObjectId(), "java",
				HistogramGroupType.BY_PACKAGE, page(100, null, null)));
		assertEquals(6, find(javaChildren, h -> h.getLabel().equals("lang")).getType());

		HistogramData object = rows(analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_SUPERCLASS,
				page(10, null, null))).get(0);
		assertEquals("java.lang.Object", object.getLabel());
		// The subclass rows under java.lang.Object must include Holder, which extends Object
		// directly.
		List<HistogramData> subclasses = rows(analyzer.getHistogramChildrenInfo(snapshot, object.getObjectId(), null,
				HistogramGroupType.BY_SUPERCLASS, page(1000, null, null)));
		assertTrue(find(subclasses, h -> h.getLabel().equals(Holder.class.getName())).getObjects() >= 1);

		List<HistogramData> loaders = rows(analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASSLOADER,
				page(100, null, "system class loader")));
		// A page size of 100,000 returns all the classes of that loader, so java.lang.String can
		// be found among them.
		List<HistogramData> bootClasses = rows(analyzer.getHistogramChildrenInfo(snapshot, loaders.get(0).getObjectId(),
				null, HistogramGroupType.BY_CLASSLOADER, page(100000, null, null)));
		assertTrue(bootClasses.stream().anyMatch(h -> h.getLabel().equals("java.lang.String")));
	}

	@Test
	void dominatorTreeHasTheHolderOnTop() {
		// The top root by retained size must be the test class object, since its static fields
		// hold both the 8 MB of arrays and the list.
		DominatorTreeData top = rows(analyzer.getDominatorTreeRoots(snapshot, Grouping.NONE,
				page(5, "retainedSize", null))).get(0);
		assertTrue(top.getLabel().startsWith("class " + HDAnalyzerImplTest.class.getName()), top.getLabel());
		assertTrue(top.getRetainedSize() >= 8 << 20 && top.getPercent() > 10 && top.getPercent() <= 100);
		List<? extends DominatorTreeData> children = rows(analyzer.getDominatorTreeChildren(snapshot,
				top.getObjectId(), Collections.singletonList(top.getObjectId()), Grouping.NONE, page(10, null, null)));
		DominatorTreeData holder = find(children, c -> "HOLDER".equals(c.getPrefix()));
		// The dominator row for HOLDER must be the same object that holderId finds through
		// outbound references.
		assertEquals(holderId(), holder.getObjectId());
		assertTrue(holder.getRetainedSize() >= 8 << 20);
		// the list dominates all its nodes, reached both ways along the chain
		assertTrue(find(children, c -> "CHAIN".equals(c.getPrefix())).getRetainedSize() >= 200000 * 24);

		// With class grouping the top row must be java.lang.Class, the group that the test class
		// object falls into, and its dominated rows must include Holder.
		DominatorTreeData classes = rows(analyzer.getDominatorTreeRoots(snapshot, Grouping.BY_CLASS,
				page(5, "retainedSize", null))).get(0);
		assertEquals("java.lang.Class", classes.getLabel());
		List<? extends DominatorTreeData> dominated = rows(analyzer.getDominatorTreeChildren(snapshot,
				classes.getObjectId(), Collections.singletonList(classes.getObjectId()), Grouping.BY_CLASS,
				page(1000, null, null)));
		assertTrue(dominated.stream().anyMatch(c -> c.getLabel().equals(Holder.class.getName())));

		DominatorTreeData loader = rows(analyzer.getDominatorTreeRoots(snapshot, Grouping.BY_CLASSLOADER,
				page(5, "retainedSize", null))).get(0);
		assertFalse(rows(analyzer.getDominatorTreeChildren(snapshot, loader.getObjectId(), null,
				Grouping.BY_CLASSLOADER, page(10, null, null))).isEmpty());
		// The id -7 matches no group, and the query must still succeed with an empty list rather
		// than an error status.
		assertTrue(rows(analyzer.getDominatorTreeChildren(snapshot, -7, null, Grouping.BY_CLASSLOADER,
				page(10, null, null))).isEmpty());

		List<? extends DominatorTreeData> packages = rows(analyzer.getDominatorTreeRoots(snapshot,
				Grouping.BY_PACKAGE, page(50, "retainedSize", null)));
		assertEquals("java", packages.get(0).getLabel());
		List<? extends DominatorTreeData> javaChildren = rows(analyzer.getDominatorTreeChildren(snapshot,
				"java".hashCode(), null, Grouping.BY_PACKAGE, page(50, null, null)));
		assertTrue(javaChildren.stream().anyMatch(c -> c.getLabel().equals("lang")));
		assertTrue(rows(analyzer.getDominatorTreeChildren(snapshot, -7, null, Grouping.BY_PACKAGE,
				page(10, null, null))).isEmpty());
	}

	@Test
	void leakSuspectAndTopConsumersNameTheHolder() {
		// Only the first record and the first slice are checked, and both must point at the test
		// class, which retains the most.
		LeakSuspect leak = ok(analyzer.getLeakSuspect(snapshot, 0));
		assertTrue(leak.isLeakSuspectDetected());
		String description = leak.getRecords().get(0).getDesc();
		assertTrue(description.contains(HDAnalyzerImplTest.class.getName()), description);
		assertFalse(description.contains("Keywords"));
		assertFalse(leak.getRecords().get(0).getPaths().isEmpty());
		assertTrue(leak.getSlices().get(0).getLabel().contains(HDAnalyzerImplTest.class.getName()));

		// 1 << 20 is 1,048,576; the largest object row and the first by-class row must carry the
		// same label.
		TopConsumer top = ok(analyzer.getTopConsumer(snapshot, page(5, null, null), 1 << 20));
		String label = top.getLargeObject().get(0).getLabel();
		assertTrue(label.contains(HDAnalyzerImplTest.class.getName()));
		assertEquals(label, top.getLargeOByClass().get(0).getClassName());

		HeapProblem problems = ok(analyzer.getProblems(snapshot, 0));
		assertTrue(problems.isProblemDetected());
		assertEquals("LEAK_SUSPECT", problems.getLeakProblems().get(0).getType());
		// Passing Long.MAX_VALUE instead of 0 must turn detection off.
		assertFalse(ok(analyzer.getProblems(snapshot, Long.MAX_VALUE)).isProblemDetected());
	}

	@Test
	void gcRootsAndPathsLeadThroughTheStaticField() {
		List<GCRootData> kinds = rows(analyzer.getGCRoot(snapshot, page(20, null, null)));
		// GC root kinds and their classes are addressed by list position rather than object id, so
		// indexOf turns the matched row into the index that the next query takes.
		int threadKind = kinds.indexOf(find(kinds, k -> k.getLabel().equals("Thread")));
		List<GCRootData> classes = rows(analyzer.getGCRootClasses(snapshot, threadKind, page(20, null, null)));
		int threadClass = classes.indexOf(find(classes, c -> c.getLabel().equals("java.lang.Thread")));
		List<JavaObject> threads = rows(analyzer.getGCRootObjects(snapshot, threadKind, threadClass,
				page(100, null, null)));
		assertTrue(find(threads, t -> t.getLabel().endsWith("heap-test-sleeper")).getSuffix().contains("Thread"));

		int holder = holderId();
		// The tree starts at the holder as its origin, and each child is the next referrer toward
		// a root.
		GCRootPathNodeModel origin = ok(analyzer.getPathToGCRoots(snapshot, holder, 0, 5)).getTree();
		assertTrue(origin.isOrigin());
		GCRootPathNodeModel referrer = origin.getChildren().get(0);
		assertEquals("HOLDER", referrer.getPrefix());
		assertTrue(referrer.getLabel().startsWith("class " + HDAnalyzerImplTest.class.getName()));
		GCRootPathNodeModel node = referrer;
		// Following the first child down to a leaf must end at a GC root.
		while (!node.getChildren().isEmpty()) {
			node = node.getChildren().get(0);
		}
		assertTrue(node.isGCRoot());

		MergePathToGCRootsTreeNode root = rows(analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, holder, null,
				page(10, null, null))).get(0);
		assertTrue(root.isgCRoot());
		// Only the test class's HOLDER field refers to the holder, so one referring object is
		// expected here and at the next step.
		assertEquals(1, root.getRefObjects());
		List<? extends MergePathToGCRootsTreeNode> next = rows(analyzer.getChildrenOfMergePathToGCRootsByClassId(
				snapshot, holder, Collections.singletonList(root.getObjectId()), null, page(10, null, null)));
		assertEquals(1, next.get(0).getRefObjects());
	}

	@Test
	void referencesOfTheHolder() {
		int holder = holderId();
		JavaObject info = ok(analyzer.getObjectInfo(snapshot, holder));
		assertTrue(info.getLabel().startsWith(Holder.class.getName() + " @ 0x"));
		assertTrue(info.getRetainedSize() >= 8 << 20);
		List<JavaObject> out = rows(analyzer.getChildrenOutboundOfObject(snapshot, holder, page(10, null, null)));
		assertTrue(find(out, o -> "arrays".equals(o.getPrefix())).getLabel().startsWith("java.util.ArrayList"));
		assertEquals(1, find(out, o -> "<class>".equals(o.getPrefix())).getObjectType());
		// Filtered by the text "class" and sorted by label, the first inbound row must be the test
		// class object.
		List<JavaObject> in = rows(analyzer.getInboundOfObject(snapshot, holder, page(10, "label", "class")));
		assertEquals(classId(HDAnalyzerImplTest.class.getName()), in.get(0).getObjectId());

		ClassReferrerModel inbound = ok(analyzer.getInboundClassOfClassReference(snapshot, holder));
		assertEquals(Holder.class.getName(), inbound.getLabel());
		assertEquals("class_in", inbound.getType());
		List<ClassReferrerModel> referrers = rows(analyzer.getChildrenInboundClassOfClassReference(snapshot,
				Arrays.stream(inbound.getObjectIds()).boxed().collect(Collectors.toList()), page(10, null, null)));
		assertEquals("java.lang.Class", referrers.get(0).getLabel());
		List<ClassReferrerModel> referents = rows(analyzer.getChildrenOutboundClassOfClassReference(snapshot,
				Collections.singletonList(holder), page(10, null, null)));
		assertTrue(referents.stream().anyMatch(r -> r.getLabel().equals("java.util.ArrayList")));
	}

	@Test
	void classReferenceChildrenArePagedByThePageSize() {
		// With a page size of 1, one row comes back while the total size still counts every class
		// the holder refers to.
		Response<ClassReferrerModel> referents = analyzer.getChildrenOutboundClassOfClassReference(snapshot,
				Collections.singletonList(holderId()), page(1, null, null));
		assertTrue(referents.getTotalSize() > 1);
		assertEquals(1, rows(referents).size());
	}

	@Test
	void duplicateClassesAndClassLoaders() {
		List<ClassItem> duplicates = rows(analyzer.getDuplicateClasses(snapshot, page(100, null, null)));
		ClassItem dup = find(duplicates, d -> d.getLabel().equals(Dup.class.getName()));
		// There are three copies: the one the application loader loaded for this test plus one
		// from each URLClassLoader in COPIES.
		assertEquals(3, dup.getCount());
		// Duplicate classes are addressed by list index; the other loaders in the result are
		// filtered out, leaving the two URLClassLoaders.
		List<ClassLoaderItem> loaders = rows(analyzer.getClassLoaderOfDuplicateClass(snapshot, duplicates.indexOf(dup),
				page(10, null, null))).stream().filter(l -> l.getLabel().startsWith("java.net.URLClassLoader"))
				.collect(Collectors.toList());
		assertEquals(2, loaders.size());
		// Each URLClassLoader defined only Dup, so its defined-class count is 1 and its children
		// list that one class.
		assertEquals(1, loaders.get(0).getDefinedClassesCount());

		com.elnoza.model.classloaders.ClassLoader all = ok(analyzer.getClassLoaders(snapshot, page(100, null, null)));
		Item urlLoader = find(all.getItems(), i -> i.getObjectId() == loaders.get(0).getObjectId());
		assertEquals(1, urlLoader.getDefinedClasses());
		List<Item> definedClasses = rows(analyzer.getClassLoadersChildren(snapshot, urlLoader.getObjectId(),
				page(10, null, null)));
		assertEquals(Dup.class.getName(), definedClasses.get(0).getLabel());
		// The summary's defined-class total must equal the sum over all loader rows on the page.
		assertEquals(all.getSummary().getDefinedClasses(),
				all.getItems().stream().mapToInt(Item::getDefinedClasses).sum());
	}

	@Test
	void directByteBuffersAndUnreachableObjects() {
		com.elnoza.model.directbytebuffer.DirectByteBuffer buffers = ok(analyzer.getDirectByteBuffer(snapshot,
				page(100, null, null)));
		// Finds the buffer from setup by its capacity of 4096 and position of 100.
		assertTrue(buffers.getItems().stream().anyMatch(b -> b.getCapacity() == 4096 && b.getPosition() == 100));

		UnreachableObject unreachable = ok(analyzer.getUnreachableObjects(snapshot, page(100000, null, null)));
		// The page of 100,000 returns every row, so the summary's object count must equal the sum
		// of the per-row counts.
		assertEquals(unreachable.getSummary().getObjects(),
				unreachable.getItems().stream().mapToInt(u -> u.getObjects()).sum());
	}

	@Test
	void threadsShowTheSleeperWithItsStack() {
		// The search text matches only the sleeper's name, so exactly one thread is expected.
		com.elnoza.model.thread.Thread threads = ok(analyzer.getThreads(snapshot, page(10, "name", "test-sleeper")));
		assertEquals(1, threads.getItems().size());
		com.elnoza.model.thread.Item sleeper = threads.getItems().get(0);
		assertEquals("heap-test-sleeper", sleeper.getName());
		assertTrue(sleeper.isDaemon() && sleeper.isHasStack());
		assertEquals("heap-test-sleeper", ok(analyzer.getThreadById(snapshot, sleeper.getObjectId())).getItems().get(0)
				.getName());

		List<StackTraceFrame> frames = rows(analyzer.getThreadStackTrace(snapshot, sleeper.getObjectId(),
				page(100, null, null)));
		// Frames are listed innermost first, and the parked thread's innermost frame is a native
		// call beneath CountDownLatch.await.
		assertTrue(frames.get(0).getStack().contains("Native Method"));
		assertTrue(frames.stream().anyMatch(f -> f.getStack().contains("CountDownLatch.await")));
		// 512 × 1024 = 524,288 bytes, the local array; some frame must retain at least that much
		// in its locals.
		assertTrue(frames.stream().anyMatch(f -> f.getMaxLocalsRetainedSize() >= 512 * 1024));
		StackTraceFrame firstJava = find(frames, StackTraceFrame::isFirstNonNativeFrame);
		assertFalse(firstJava.getStack().contains("Native Method"));
		// The frame index passed to the locals query is one past the frame's position in the list.
		int withLocals = frames.indexOf(find(frames, StackTraceFrame::isHasLocal)) + 1;
		assertFalse(rows(analyzer.getThreadLocalVaribales(snapshot, sleeper.getObjectId(), withLocals, false,
				page(10, null, null))).isEmpty());
	}

	@Test
	void inspectorShowsFieldsStaticsAndValues() {
		int holder = holderId();
		com.elnoza.model.inspector.Overview overview = ok(analyzer.getInspectorOverview(snapshot, holder));
		assertEquals(Holder.class.getName(), overview.getName());
		// The holder is held only through a static field, so the inspector reports it as not a GC
		// root.
		assertEquals("It's not GC root", overview.getGcRootInfo());
		List<Field> fields = ok(analyzer.getInspectorAttributes(snapshot, holder, page(10, "name", null), 0))
				.getAttributes();
		assertTrue(find(fields, f -> f.getName().equals("arrays")).getValue().startsWith("java.util.ArrayList"));
		assertTrue(find(fields, f -> f.getName().equals("name")).getValue().endsWith("heap-test-value"));
		List<Field> statics = ok(analyzer.getInspectorStatics(snapshot, classId(HDAnalyzerImplTest.class.getName()),
				page(10, null, null), 0)).getStaticFields();
		assertTrue(statics.stream().anyMatch(f -> f.getName().equals("HOLDER")));
		int name = find(rows(analyzer.getChildrenOutboundOfObject(snapshot, holder, page(10, null, null))),
				o -> "name".equals(o.getPrefix())).getObjectId();
		assertEquals("heap-test-value", ok(analyzer.getInspectorValue(snapshot, name, 0)));
		// With 0 the whole 15-character value comes back; with 50 the first 7 characters remain
		// and the other 8 become stars.
		assertEquals("heap-te********", ok(analyzer.getInspectorValue(snapshot, name, 50)));
	}

	@Test
	void unknownObjectIdGivesAnErrorResponse() {
		// Integer.MAX_VALUE matches no object in the dump, and the error response names that id;
		// -1 gives a fixed message instead.
		Response<JavaObject> response = analyzer.getObjectInfo(snapshot, Integer.MAX_VALUE);
		assertFalse(response.getStatus());
		assertTrue(response.getMessage().contains(String.valueOf(Integer.MAX_VALUE)));
		assertEquals("Oops! Invalid object id.", analyzer.getInspectorOverview(snapshot, -1).getMessage());
	}

	@Test
	void commandLinePrintsTheDumpAndItsThreads() throws Exception {
		// System.out is swapped for a buffer so that main's output can be searched, then restored
		// in finally so that later output is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			EATApplication.main(new String[] { dump });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("Path: " + dump) && text.contains("Leak Suspect completed"), text);
		assertTrue(text.contains("heap-test-sleeper"), text);

		// With true as the second argument getSnapshot returns null for the same dump.
		assertNull(new EATApplication().getSnapshot(dump, true));
		// A plain text file must fail with a SnapshotException whose cause's cause reports that it
		// is not an HPROF dump.
		Path notADump = Files.writeString(dir.resolve("notes.txt"), "no heap here");
		SnapshotException e = org.junit.jupiter.api.Assertions.assertThrows(SnapshotException.class,
				() -> new EATApplication().getSnapshot(notADump.toString(), false));
		assertNotNull(e.getCause().getCause());
		assertTrue(e.getCause().getCause().getLocalizedMessage().contains("Not a HPROF heap dump"));
	}
}
