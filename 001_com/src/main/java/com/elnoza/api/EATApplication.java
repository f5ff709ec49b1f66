/*
 * Console driver that opens a heap dump through the Eclipse Memory Analyzer snapshot API and runs
 * an HDAnalyzer against it, printing the results. main reads the dump path from the first
 * argument, prepares the platform, parses the dump into one ISnapshot, then runs leak-suspect,
 * thread-list and stack-trace calls on that same snapshot. The other static helpers call further
 * analyzer methods or MAT queries with fixed object ids and pagination settings, and print labels
 * and ids; each needs a snapshot that is already open. getSnapshot(String, boolean) and
 * disposeSnapshot are the only instance methods, and they open and release snapshots.
 */
package com.elnoza.api;

import com.elnoza.listener.SysOutProgressListener;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.ClassDTData;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.model.topconsumer.LargeObject;
import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.report.Spec;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotFactory;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.snapshot.query.ObjectListResult;

public class EATApplication {
	
	public static void main(String [] args) throws Exception {
		System.out.println("EAT Engine Started...");
		
		// Falls back to a fixed dump path when no argument is given; only the first argument is
		// ever read.
		String filePath = args.length > 0 ? args[0] : "D:\\Git_repo\\sampleapp-main\\sampleapp\\test\\hd-data\\acme\\ecm-ui.bin";
		
		// Platform preparation comes before getSnapshot, so parsing starts only after it; keep
		// that order.
		Platform.initfakeOsgi();
		
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		
		// Parses the dump and keeps the snapshot open, because disposable is false, so every later
		// analyzer call shares it; nothing disposes it before main ends.
		ISnapshot hd = getSnapshot(filePath);
		System.out.println();
		System.out.println(hd.getSnapshotInfo());
		
		// A heap size of 0 is passed; the returned response is not kept, and only the completion
		// message follows.
		analyzer.getLeakSuspect(hd, 0L);
		
		System.out.println("Leak Suspect completed");
		
		PaginationRequest request = new PaginationRequest(1, 10, Order.DESC, "name", null);
		Response<com.elnoza.model.thread.Thread> threads = analyzer.getThreads(hd, request);
		
		System.out.println("threads - "+threads);
		
		PaginationRequest p = new PaginationRequest(1, 10, Order.DESC, "stack", null);
		// The stack trace is requested for a fixed thread object id, independent of the thread
		// list fetched just above.
		Response<StackTraceFrame> threadsT = analyzer.getThreadStackTrace(hd, 12717675, p);
		
		System.out.println("threads - "+threadsT);
		
	}

	private static void getObjectData(ISnapshot snapshot) throws SnapshotException {
		String hex = "0xfffb1b68";
		// Drops the two-character 0x prefix and parses the rest as base 16; longValue keeps the
		// low 64 bits of the BigInteger.
		long objAddr = new BigInteger(hex.substring(2), 16).longValue();
		int objId = snapshot.mapAddressToId(objAddr);
		System.out.println("Obj Id - "+objId);
		// A negative id means the address did not map straight to an object id; the object is then
		// resolved through an ObjectReference and its own address is read back.
		if(objId < 0) {
			ObjectReference ref = new ObjectReference(snapshot, objAddr);
			IObject obj = ref.getObject();
			System.out.println("Obj - "+obj);
			objAddr = obj.getObjectAddress();
			System.out.println("Obj Addr - "+objAddr);
		}
		// The list_objects query is built from the original hex string, not from the possibly
		// updated objAddr, and its result must be an IResultTree for the cast to succeed.
		IResultTree tree = (IResultTree)Helper.executeCmd(snapshot, "list_objects "+hex);
		System.out.println("Result");
	}

	private static ISnapshot getSnapshot(String filePath) throws SnapshotException {
		// getSnapshot(String, boolean) is an instance method, so a short-lived instance is created
		// to call it; false keeps the snapshot open for the caller.
		EATApplication app = new EATApplication();
		return app.getSnapshot(filePath, false);
	}

	private static void getShortestMergePath(ISnapshot hd, HDAnalyzer analyzer) {
		PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, "", null);
		analyzer.getRootsOfMergePathToGCRootsByClassId(hd, 831335, null, paginationRequest);
		System.out.println("");
	}

	private static void getPathToGCRoot(ISnapshot hd, HDAnalyzer analyzer) {
		analyzer.getPathToGCRoots(hd, 831335, 0,10);
		System.out.println("Path to GC Root found...");
	}

	public static void getDT(ISnapshot snapshot, HDAnalyzer analyzer,Grouping groupBy) {
		PaginationRequest paginationRequest = new PaginationRequest(1, 10, Order.DESC, "retainedSize",".pri");
		Response<? extends DominatorTreeData> dtResponse =
				analyzer.getDominatorTreeRoots(snapshot, groupBy, paginationRequest);
		List<? extends DominatorTreeData> classData = dtResponse.getResults();
		// Unchecked cast: the loop below throws ClassCastException unless every returned element
		// is a ClassDTData.
		List<ClassDTData> classList = (List<ClassDTData>) classData;
		for(ClassDTData dt :classList) {
			System.out.println("Label - "+dt.getLabel()+", ObjectId - "+dt.getObjectId());
		}
		
		System.out.println();
		System.out.println("Outgoing Ref:");
		Response<JavaObject> outRef = analyzer.getOutboundOfObject(snapshot, 28913, paginationRequest);
		List<JavaObject> outItems = outRef.getResults();
		for(JavaObject o :outItems) {
			System.out.println("Label - "+o.getLabel()+", ObjectId - "+o.getObjectId());
		}	
		
		// The id path sent with the children request holds just the id being expanded, 28913, the
		// same id passed as objectId.
		List<Integer> idPathInResultTree = new ArrayList<>();
		idPathInResultTree.add(28913);
		Response<? extends DominatorTreeData> dtChild =
				analyzer.getDominatorTreeChildren(snapshot, 28913, idPathInResultTree, Grouping.BY_CLASS, paginationRequest);
		List<? extends DominatorTreeData> classDataChild = dtChild.getResults();
		List<ClassDTData> classChildList = (List<ClassDTData>) classDataChild;
		System.out.println();
		System.out.println("Childrens... "+classChildList.size());
		for(ClassDTData dt :classChildList) {
			System.out.println("Label - "+dt.getLabel()+", ObjectId - "+dt.getObjectId());
		}
		
		Response<JavaObject> ioRef = analyzer.getInboundOfObject(snapshot, 26259, paginationRequest);
		List<JavaObject> items = ioRef.getResults();
		System.out.println();
		System.out.println("Incoming Ref:");
		for(JavaObject o :items) {
			System.out.println("Label - "+o.getLabel()+", ObjectId - "+o.getObjectId());
		}
		
		Response<JavaObject> ioRefC = analyzer.getChildrenInboundOfObject(snapshot, 26263, paginationRequest);
		List<JavaObject> childItems = ioRefC.getResults();
		System.out.println();
		System.out.println("Incoming Ref Children:");
		for(JavaObject o :childItems) {
			System.out.println("Label - "+o.getLabel()+", ObjectId - "+o.getObjectId());
		}
		
	}
	
	public static void getDTChild(ISnapshot snapshot, HDAnalyzer analyzer, Grouping group) {
		int id = 28913;
		List<Integer> path = new ArrayList<>();
		path.add(id);
		PaginationRequest paginationRequest = new PaginationRequest(1, 100, Order.DESC, "retainedSize", null);
		Response<? extends DominatorTreeData> childElements =
				analyzer.getDominatorTreeChildren(snapshot, id, path, group, paginationRequest);
		List<? extends DominatorTreeData> classDataChild = childElements.getResults();
		List<ClassDTData> classChildList = (List<ClassDTData>) classDataChild;
		System.out.println();
		System.out.println("Childrens... "+classChildList.size());
		for(ClassDTData dt :classChildList) {
			System.out.println("Label - "+dt.getLabel()+", ObjectId - "+dt.getObjectId()+", Prefix - "+dt.getPrefix()+", Suffix - "+dt.getSuffix());
		}
	}
	
	private static void getDTInbound(HDAnalyzer analyzer, ISnapshot snapshot, int objectId) {
		PaginationRequest pr = new PaginationRequest(1, 100, null, null, null);
		Response<JavaObject> res = analyzer.getChildrenInboundOfObject(snapshot, 1344605, pr);
		System.out.println("Found incoming ref");
	}
	
	public static void getHistogram(ISnapshot snapshot, HistogramGroupType groupBy) throws SnapshotException {
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null);
		Response<HistogramData> histogram = 
				analyzer.computeHistogramInfo(snapshot, groupBy, paginationRequest);
		System.out.println();
	}
	
	public static void getHistoChild(ISnapshot snapshot) {
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null);
		Response<HistogramData> histogram = analyzer.getHistogramChildrenInfo(snapshot, 109076,	"", HistogramGroupType.BY_PACKAGE,paginationRequest);
		List<HistogramData> items = histogram.getResults();
		for(HistogramData item :items) {
			System.out.println("Item - "+item.getLabel());
		}
	}
	
	public static void inspector(ISnapshot snapshot, int objectId) {
	}
	public static void getHistogram(ISnapshot snapshot) {
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		PaginationRequest request = new PaginationRequest(1, 10, Order.DESC, "retainedSize", null);
		Response<HistogramData> histogram = analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASS, request);
		System.out.println("Histogram - "+histogram);
	}
	
	public static void getHistoChild(ISnapshot snapshot, HDAnalyzer analyzer) {
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null);
		analyzer.getHistogramChildrenInfo(snapshot, 172689, "", HistogramGroupType.BY_CLASS,paginationRequest);
		System.out.println("Histo Child...");
	}
	
	public static void getTopConsumer(ISnapshot snapshot) throws SnapshotException {
		IResult result = Helper.executeCmd(snapshot, "top_consumers_html");
		SectionSpec sectionSpec = (SectionSpec)result;
		List<Spec> list = sectionSpec.getChildren();
		for(Spec spec :list) {
			// Each child of the section is cast to QuerySpec, so a child of any other Spec type
			// throws ClassCastException here.
			QuerySpec qs = (QuerySpec)spec;
			System.out.println(qs.getName());
			String name = qs.getName();
			// Child sections are picked by name, ignoring case; sections with other names are only
			// printed.
			if("Biggest Objects (Overview)".equalsIgnoreCase(name)) {
				IResultPie res = (IResultPie)qs.getResult();
				List<? extends IResultPie.Slice> slices = 	res.getSlices();
				List<LargeObject> largeObjects = new ArrayList<>(slices.size());
				for(IResultPie.Slice slice :slices) {
					String label = slice.getLabel();
					// A slice with no context gets object id -1, so each slice still yields one
					// LargeObject.
					int objectId = (slice.getContext() != null) ? slice.getContext().getObjectId() : -1;
					double value = slice.getValue();
					String desc = slice.getDescription();
					LargeObject largeObject = new LargeObject(label,objectId,value,desc);
					
					largeObjects.add(largeObject);
				}
			} else if("Biggest Objects".equalsIgnoreCase(name)) {
				// The result must be an ObjectListResult.Outbound; its columns are read by
				// position, 0, 1 and 2, and printed under the class name, shallow heap and
				// retained heap labels.
				ObjectListResult.Outbound objList = (ObjectListResult.Outbound)qs.getResult();
				List<?> listEle = objList.getElements();
				// Each mapped HistogramData stays empty; the mapping step only prints the three
				// column values of each element.
				List<HistogramData> items = listEle.stream().map(e -> {
					HistogramData item = new HistogramData();
					System.out.println("Class Name - "+objList.getColumnValue(e, 0));
					System.out.println("Shallow Heap - "+objList.getColumnValue(e, 1));
					System.out.println("Retained Heap - "+objList.getColumnValue(e, 2));
					return item;
				}).collect(Collectors.toList());
				Column cols [] = objList.getColumns();
				for(Column col :cols) {
					System.out.println("Col - "+col.getLabel());
				}
			}
		}
		System.out.println("Got result - "+result.getResultMetaData());
	}
	
	
	
	/**
	 * When disposable is true the dump is only parsed: the snapshot is disposed and null is
	 * returned.
	 */
	public ISnapshot getSnapshot(String filePath, boolean disposable) throws SnapshotException {
		// Stays null if openSnapshot throws, so in that case the finally block disposes nothing.
		ISnapshot snapshot = null;
		try {
			System.out.println("Parsing HD "+filePath+" ...");
			File hdFile = new File(filePath);
			snapshot = 
					SnapshotFactory.openSnapshot(hdFile, new HashMap(), new SysOutProgressListener());
			System.out.println("Parsed HD successfully...");
		} catch (Exception e) {
			System.out.println("Sorry! Failed to parse your heap dump - "+e.getMessage());
			e.printStackTrace();
			// Every failure, a SnapshotException included, is printed and then rethrown wrapped in
			// a new SnapshotException.
			throw new SnapshotException(e);
		} finally {
			// snapshot is non-null only when parsing succeeded, so a disposable call parses the
			// dump and releases it at once.
			if(disposable && snapshot != null)
			disposeSnapshot(snapshot);
		}
		// Null for disposable calls, because the snapshot was already disposed in the finally
		// block.
		return disposable ? null : snapshot;
	}
	
	/**
	 * Releases the snapshot through SnapshotFactory; the caller must not use it after this call.
	 */
	public void disposeSnapshot(ISnapshot snapshot) {
		SnapshotFactory.dispose(snapshot);
	}
	
	
}
