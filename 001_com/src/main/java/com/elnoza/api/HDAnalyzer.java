/*
 * Contract for the heap-dump analyses a caller runs over one open ISnapshot, which every method
 * takes as its first argument. All methods except getThreadObjectId return a Response wrapping
 * rows of a model type, and the list-style queries also take a PaginationRequest. Several queries
 * come as a roots call paired with a children call, where the children call takes an object id
 * and, for some, an id path within the result tree. Opening and disposing the snapshot stay with
 * the caller, as EATApplication shows.
 */
package com.elnoza.api;

import com.elnoza.model.classloaders.Item;
import com.elnoza.model.classreferrer.ClassReferrerModel;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.directbytebuffer.DirectByteBuffer;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.duplicateclass.ClassItem;
import com.elnoza.model.duplicateclass.ClassLoaderItem;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.gcrootpath.GCRootPathModel;
import com.elnoza.model.gcrootpath.Group;
import com.elnoza.model.gcrootpath.MergePathToGCRootsTreeNode;
import com.elnoza.model.heapproblem.HeapProblem;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.inspector.Overview;
import com.elnoza.model.inspector.StaticFieldWrapper;
import com.elnoza.model.leaksuspect.LeakSuspect;
import com.elnoza.model.overview.HeapDetails;
import com.elnoza.model.systemproperties.SystemProperties;
import com.elnoza.model.thread.LocalVariable;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.model.topconsumer.LargeObject;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.elnoza.util.entity.PaginationRequest;

import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;

public interface HDAnalyzer {

	public Response<HeapProblem> getProblems(ISnapshot snapshot, long size);

	public Response<HeapDetails> getHeapDetails(ISnapshot snapshot);

	public Response<HeapDetails> getHeapDetails(ISnapshot snapshot, String type);

	public Response<JavaObject> getObjectInfo(ISnapshot snapshot, int addr);

	public Response<Overview> getInspectorOverview(ISnapshot snapshot, int objectId);

	/**
	 * shallowHeap arrives as a double next to the paging request; the statics and value calls take
	 * the same extra argument.
	 */
	public Response<AttributeWrapper> getInspectorAttributes(ISnapshot snapshot, int objectId,
			PaginationRequest paginationRequest, double shallowHeap);

	public Response<StaticFieldWrapper> getInspectorStatics(ISnapshot snapshot, int objectId,
			PaginationRequest paginationRequest, double shallowHeap);

	public Response<String> getInspectorValue(ISnapshot snapshot, int objectId, double shallowHeap);

	public Response<HistogramData> computeHistogramInfo(ISnapshot snapshot, HistogramGroupType groupType,
			PaginationRequest paginationRequest);

	public Response<HistogramData> getHistogramChildrenInfo(ISnapshot snapshot, int objectId, String label,
			HistogramGroupType groupType, PaginationRequest paginationRequest);

	public Response<SystemProperties> getSystemProperties(ISnapshot snapshot);

	public Response<LargeObject> getLargeObjects(ISnapshot snapshot);

	public Response<TopConsumer> getTopConsumer(ISnapshot snapshot, PaginationRequest paginationRequest, long shallowHeap);

	/**
	 * EATApplication calls this with a heapSize of 0 and only checks that the call returns.
	 */
	public Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, long heapSize);

	public Response<? extends DominatorTreeData> getDominatorTreeRoots(ISnapshot snapshot, Grouping groupBy, PaginationRequest paginationRequest);

	/**
	 * The demo driver passes an id path whose single entry equals objectId, together with a
	 * Grouping and a paging request sorted by retainedSize.
	 */
	public Response<? extends DominatorTreeData> getDominatorTreeChildren(ISnapshot snapshot, int objectId, List<Integer> idPathInResultTree, Grouping groupBy, PaginationRequest paginationRequest);

	public Response<UnreachableObject> getUnreachableObjects(ISnapshot snapshot, PaginationRequest paginationRequest);

	public Response<GCRootData> getGCRoot(ISnapshot snapshot, PaginationRequest paginationRequest);

	/**
	 * type is a plain int here and in getGCRootObjects, which takes an object id as well.
	 */
	public Response<GCRootData> getGCRootClasses(ISnapshot snapshot, int type, PaginationRequest paginationRequest);

	public Response<JavaObject> getGCRootObjects(ISnapshot snapshot, int objectId, int type, PaginationRequest paginationRequest);

	public Response<JavaObject> getOutboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	public Response<JavaObject> getInboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	public Response<JavaObject> getChildrenOutboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	public Response<JavaObject> getChildrenInboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	public Response<ClassItem> getDuplicateClasses(ISnapshot snapshot, PaginationRequest paginationRequest);

	public Response<ClassLoaderItem> getClassLoaderOfDuplicateClass(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	public Response<com.elnoza.model.classloaders.ClassLoader> getClassLoaders(ISnapshot snapshot, PaginationRequest paginationRequest);

	public Response<Item> getClassLoadersChildren(ISnapshot snapshot,	int objectId, PaginationRequest paginationRequest);

	public Response<DirectByteBuffer> getDirectByteBuffer(ISnapshot snapshot, PaginationRequest paginationRequest);

	public Response<com.elnoza.model.thread.Thread> getThreads(ISnapshot snapshot,	PaginationRequest paginationRequest);

	/**
	 * Takes a thread's object id; EATApplication passes a fixed id, with stack as the sort field.
	 */
	public Response<StackTraceFrame> getThreadStackTrace(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

	/**
	 * Takes the thread's object id plus a selected index and a flag for system classes, and pages
	 * the rows returned.
	 */
	public Response<LocalVariable> getThreadLocalVaribales(ISnapshot snapshot, int objectId, int selectedIndex, boolean keepSystemClasses, PaginationRequest paginationRequest);

	public Response<com.elnoza.model.thread.Thread> getThreadById(ISnapshot snapshot, int objectId);

	/**
	 * Returns an object id as a bare int from two strings, instead of a Response.
	 */
	public int getThreadObjectId(ISnapshot snapshot, String threadName, String threadAddress);

	public Response<ClassReferrerModel> getOutboundClassOfClassReference(ISnapshot snapshot, int objectId);

	public Response<ClassReferrerModel> getInboundClassOfClassReference(ISnapshot snapshot,	int objectId);

	/**
	 * Takes an id path instead of a single object id, as does the inbound variant below.
	 */
	public Response<ClassReferrerModel> getChildrenOutboundClassOfClassReference(ISnapshot snapshot, List<Integer> idpath, PaginationRequest paginationRequest);

	public Response<ClassReferrerModel> getChildrenInboundClassOfClassReference(ISnapshot snapshot,	List<Integer> idPath, PaginationRequest paginationRequest);

	/**
	 * groupBy is a gcrootpath Group, not the dominator tree Grouping; the demo driver passes null
	 * for it.
	 */
	public Response<MergePathToGCRootsTreeNode> getRootsOfMergePathToGCRootsByClassId(ISnapshot snapshot, int objectId, Group groupBy, PaginationRequest paginationRequest);

	public Response<MergePathToGCRootsTreeNode> getChildrenOfMergePathToGCRootsByClassId(ISnapshot snapshot, int objectId, List<Integer> idPathInResultTree, Group groupBy, PaginationRequest paginationRequest);

	/**
	 * Takes no PaginationRequest; the depth and skip counts are plain ints, and the demo driver
	 * passes 0 and 10 for them.
	 */
	public Response<GCRootPathModel> getPathToGCRoots(ISnapshot snapshot, int objectId, int maxDepth, int skipLevels);

}
