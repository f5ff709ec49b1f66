/*
 * Answers heap-dump questions about an already opened ISnapshot. Most methods run a named analysis
 * command through Helper.executeCmd and copy the resulting pies, tables and trees into the
 * application's model objects. Every public method wraps its work in a Response: success sets
 * status TRUE and a message, and any caught exception becomes the exception text with status FALSE
 * instead of being thrown. List endpoints come in two forms: a root form that builds every row,
 * applies the search text, sorts by the requested column and takes one page, and a child form that
 * slices the raw children without search or sort. Child lookups rerun the same command and find
 * the parent again by object id, id path, list position or a package label's hashCode, so those
 * keys must come from the matching root call.
 */
package com.elnoza.api;

import com.elnoza.exception.AnalysisException;
import com.elnoza.model.Command;
import com.elnoza.model.classloaders.Item;
import com.elnoza.model.classreferrer.ClassReferrerModel;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.directbytebuffer.DirectByteBuffer;
import com.elnoza.model.directbytebuffer.DirectByteBufferData;
import com.elnoza.model.dominatortree.ClassDTData;
import com.elnoza.model.dominatortree.ClassLoaderDTData;
import com.elnoza.model.dominatortree.DefaultDTData;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.dominatortree.PackageDTData;
import com.elnoza.model.duplicateclass.ClassItem;
import com.elnoza.model.duplicateclass.ClassLoaderItem;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.gcrootpath.GCRootPathModel;
import com.elnoza.model.gcrootpath.GCRootPathNodeModel;
import com.elnoza.model.gcrootpath.Group;
import com.elnoza.model.gcrootpath.MergePathToGCRootsTreeNode;
import com.elnoza.model.heapproblem.HeapProblem;
import com.elnoza.model.heapproblem.Problem;
import com.elnoza.model.heapproblem.Severity;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.inspector.Field;
import com.elnoza.model.inspector.Overview;
import com.elnoza.model.inspector.StaticFieldWrapper;
import com.elnoza.model.leaksuspect.LeakSuspect;
import com.elnoza.model.leaksuspect.Record;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.model.leaksuspect.Slice;
import com.elnoza.model.overview.HeapDetails;
import com.elnoza.model.systemproperties.SystemProperties;
import com.elnoza.model.thread.LocalVariable;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.model.topconsumer.LargeObject;
import com.elnoza.model.topconsumer.LargeObjectByClass;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.topconsumer.TopConsumerType;
import com.elnoza.model.unreachableobjects.Summary;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.elnoza.model.unreachableobjects.UnreachableObjectData;
import com.elnoza.util.ExoticTreeFinder;
import com.elnoza.util.Helper;
import com.elnoza.util.entity.PaginationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.internal.snapshot.SnapshotQueryContext;
import org.eclipse.mat.parser.model.ClassImpl;
import org.eclipse.mat.parser.model.InstanceImpl;
import org.eclipse.mat.parser.model.XClassHistogramRecord;
import org.eclipse.mat.parser.model.XClassLoaderHistogramRecord;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObjectSet;
import org.eclipse.mat.query.IDecorator;
import org.eclipse.mat.query.IIconProvider;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.IStructuredResult;
import org.eclipse.mat.query.refined.RefinedResultBuilder;
import org.eclipse.mat.query.refined.RefinedTable;
import org.eclipse.mat.query.refined.RefinedTree;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.report.Spec;
import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.Histogram;
import org.eclipse.mat.snapshot.HistogramRecord;
import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotInfo;
import org.eclipse.mat.snapshot.UnreachableObjectsHistogram;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.snapshot.query.ObjectListResult;
import org.eclipse.mat.util.VoidProgressListener;

public class HDAnalyzerImpl implements HDAnalyzer {
	/**
	 * Mode flags for the build helpers and getIOBoundsOfObject. They are compared
	 * case-insensitively, and any value other than CHILD takes the root branch.
	 */
	private static final String CHILD = "child";
	private static final String ROOT = "root";
	/**
	 * One shared list instance returned as the static-field list for every object that is neither
	 * a class nor an instance.
	 */
	private static final List<Field> EMPTY_STATIC_FILEDS = new ArrayList<>();
	/**
	 * Marker looked for in leak-suspect description text. The text from its first occurrence
	 * onward is cut off before the description is stored.
	 */
	private static final String EXLCUDE_LEAK_SUSPECT_DESC = "<br><br><b>Keywords</b>";
	/**
	 * Word whose presence anywhere in a raw leak-suspect description triggers thread-name
	 * extraction and link replacement.
	 */
	private static final String THREAD = "Thread";

	/**
	 * Runs the leak-suspect analysis only when the used heap is strictly larger than limit;
	 * smaller heaps return the HeapProblem as freshly constructed, still with status TRUE.
	 * Example: with limit 500000000 bytes, a 400000000-byte heap skips the analysis, while a
	 * 600000000-byte heap runs it and sets the problem flag from whether any suspect was found.
	 */
	@Override
	public Response<HeapProblem> getProblems(ISnapshot snapshot, long limit) {
		Response<HeapProblem> response = new Response<HeapProblem>();
		try {
			HeapProblem heapProblem = new HeapProblem();
			// getUsedHeapSize is in bytes, so limit must be a byte count too.
			long heapSize = snapshot.getSnapshotInfo().getUsedHeapSize();
			if (heapSize > limit) {
				List<Problem> leakProblems = getLeakProblems(snapshot);
				boolean isProblemDetected = isProblemDetected(leakProblems);
				heapProblem.setProblemDetected(isProblemDetected);
				// The leak list is only attached when it is non-empty.
				if (isProblemDetected) {
					heapProblem.setLeakProblems(leakProblems);
				}
			}
			response.setResult(heapProblem);
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Copies the snapshot summary counters into a HeapDetails, with the creation date converted to
	 * epoch milliseconds. The overload below differs only by also passing fileName to the
	 * constructor.
	 */
	@Override
	public Response<HeapDetails> getHeapDetails(ISnapshot snapshot) {
		Response<HeapDetails> response = new Response<>();
		try {
			SnapshotInfo snapshotInfo = snapshot.getSnapshotInfo();
			HeapDetails hd = new HeapDetails(snapshotInfo.getJvmInfo(), snapshotInfo.getIdentifierSize(),
					snapshotInfo.getCreationDate().getTime(), snapshotInfo.getNumberOfObjects(),
					snapshotInfo.getNumberOfGCRoots(), snapshotInfo.getNumberOfClasses(),
					snapshotInfo.getNumberOfClassLoaders(), snapshotInfo.getUsedHeapSize(), false);
			response.setResult(hd);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<HeapDetails> getHeapDetails(ISnapshot snapshot, String fileName) {
		Response<HeapDetails> response = new Response<>();
		try {
			SnapshotInfo snapshotInfo = snapshot.getSnapshotInfo();
			HeapDetails hd = new HeapDetails(snapshotInfo.getJvmInfo(), snapshotInfo.getIdentifierSize(),
					snapshotInfo.getCreationDate().getTime(), snapshotInfo.getNumberOfObjects(),
					snapshotInfo.getNumberOfGCRoots(), snapshotInfo.getNumberOfClasses(),
					snapshotInfo.getNumberOfClassLoaders(), snapshotInfo.getUsedHeapSize(), false, fileName);
			response.setResult(hd);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<SystemProperties> getSystemProperties(ISnapshot snapshot) {
		Response<SystemProperties> response = new Response<>();
		try {
			// Reads the system-properties table built by the command named in Command.SYSTEM_PROP.
			IResultTable result = (IResultTable) Helper.executeCmd(snapshot, Command.SYSTEM_PROP.getCommand());
			Map<String, String> map = new HashMap<>();
			// Column 1 of each row is the property name and column 2 its value. When a name occurs
			// in more than one row, the later row overwrites the earlier one in the map.
			int count = result.getRowCount();
			for (int i = 0; i < count; i++) {
				Object row = result.getRow(i);
				map.put((String) result.getColumnValue(row, 1), (String) result.getColumnValue(row, 2));
			}
			SystemProperties sysProperties = new SystemProperties();
			sysProperties.setProperties(map);
			response.setResult(sysProperties);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Copies every slice of the large-object pie without filtering or paging.
	 */
	@Override
	public Response<LargeObject> getLargeObjects(ISnapshot snapshot) {
		Response<LargeObject> response = new Response<>();
		try {
			IResultPie result = (IResultPie) Helper.executeCmd(snapshot, Command.LARGE_OBJECT.getCommand());
			List<? extends IResultPie.Slice> loSlices = result.getSlices();
			List<LargeObject> largeObjects = new ArrayList<>(loSlices.size());
			for (IResultPie.Slice slice : loSlices) {
				String label = slice.getLabel();
				// A slice without a context object gets id -1, the same value the inspector
				// endpoints reject. The slice value is a double and is cast to long, so any
				// fractional part is dropped.
				int objectId = slice.getContext() != null ? slice.getContext().getObjectId() : -1;
				long value = (long) slice.getValue();
				String desc = slice.getDescription();
				LargeObject largeObject = new LargeObject(label, objectId, value, desc);
				largeObjects.add(largeObject);
			}
			response.setResults(largeObjects);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Walks the children of the top-consumer report section by name. The big-object overview pie
	 * supplies the large objects and collects their labels. The big-object-by-class list is then
	 * restricted to those labels. Because the labels are gathered while the overview child is
	 * handled, the by-class child only yields items when it comes after the overview in the
	 * children list; otherwise its list stays null.
	 */
	@Override
	public Response<TopConsumer> getTopConsumer(ISnapshot snapshot, final PaginationRequest request,
			final long limitInByte) {
		Response<TopConsumer> response = new Response<>();
		try {
			TopConsumer topConsumer = new TopConsumer();
			IResult result = Helper.executeCmd(snapshot, Command.TOP_CONSUMER.getCommand());
			SectionSpec sectionSpec = (SectionSpec) result;
			List<String> largeObjectLabels = new ArrayList<String>();
			List<Spec> list = sectionSpec.getChildren();
			for (Spec spec : list) {
				QuerySpec qs = (QuerySpec) spec;
				String name = qs.getName();
				if (TopConsumerType.BIG_OBJECT_OVERVIEW.getType().equalsIgnoreCase(name)) {
					// Counts only the slices that are kept, so dropped slices don't use up the
					// page size.
					int index = 0;
					IResultPie res = (IResultPie) qs.getResult();
					List<? extends IResultPie.Slice> slices = res.getSlices();
					List<LargeObject> largeObjects = new ArrayList<>(slices.size());
					for (IResultPie.Slice slice : slices) {
						int objectId = slice.getContext() != null ? slice.getContext().getObjectId() : -1;
						double value = slice.getValue();
						// Slices smaller than limitInByte, or without a context object (id -1),
						// are dropped. Example: with limitInByte 1048576, a 900000-byte slice is
						// skipped and the next slice is tried.
						if (value < limitInByte || objectId < 0) {
							continue;
						}

						String label = slice.getLabel();
						largeObjectLabels.add(label);
						String desc = slice.getDescription();
						LargeObject largeObject = new LargeObject(label, objectId, value, desc);
						largeObjects.add(largeObject);
						// Stops right after the page-size-th kept slice. With page size 5, the
						// break follows the fifth kept slice, at index 4. With page size 0 the
						// index never equals -1, so no cap applies.
						if (index == request.getPageSize() - 1) {
							break;
						}
						index++;
					}
					topConsumer.setLargeObject(largeObjects);
				} else if (TopConsumerType.BIG_OBJECT_BY_CLASS.getType().equalsIgnoreCase(name)) {
					// Stays null, not empty, when the overview kept no labels.
					List<LargeObjectByClass> items = null;
					if (largeObjectLabels.size() > 0) {
						ObjectListResult.Outbound objList = (ObjectListResult.Outbound) qs.getResult();
						List<?> listEle = (List<?>) objList.getElements();
						items = new ArrayList<>();
						for (Object e : listEle) {
							String className = (String) objList.getColumnValue(e, 0);
							// A class row is reported only when its name in column 0 exactly
							// equals one of the kept large-object labels.
							if (!largeObjectLabels.contains(className)) {
								continue;
							}
							LargeObjectByClass item = new LargeObjectByClass();
							item.setClassName(className);
							// Columns 1 and 2 hold Bytes values for shallow and retained heap;
							// getValue unwraps them to longs.
							item.setShallowHeap(((Bytes) objList.getColumnValue(e, 1)).getValue());
							item.setRetainedHeap(((Bytes) objList.getColumnValue(e, 2)).getValue());
							items.add(item);
						}
					}
					topConsumer.setLargeOByClass(items);
				}
			}

			response.setResult(topConsumer);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Runs the histogram command with the group type's enum name as its argument and turns each
	 * top-level record into a HistogramData. The rows are then filtered by search text, sorted and
	 * paged. Class rows get their retained size computed while mapping, so each class record
	 * triggers its own retained-size computation. The type codes set here (1, 2, 5 and 6) are the
	 * same ones getHistogramChildrenInfo assigns to child rows.
	 */
	@Override
	public Response<HistogramData> computeHistogramInfo(ISnapshot snapshot, HistogramGroupType groupType,
			PaginationRequest request) {
		Response<HistogramData> response = new Response<>();
		try {
			List<HistogramData> filterResult = null;
			// The command string is the base histogram command, a space, and the enum name, for
			// example the base command followed by " BY_PACKAGE".
			IResult iResult = Helper.executeCmd(snapshot, Command.HISTOGRAM.getCommand() + " " + groupType.name());
			switch (groupType) {
			case BY_CLASS: {
				Histogram classHistogram = (Histogram) iResult;
				List<ClassHistogramRecord> records = (List<ClassHistogramRecord>) classHistogram
						.getClassHistogramRecords();
				filterResult = records.stream().map(hd -> {
					HistogramData histogramData = new HistogramData();
					histogramData.setLabel(hd.getLabel());
					histogramData.setObjectId(hd.getClassId());
					histogramData.setType(1);
					int objectId = hd.getClassId();
					// If the lookup fails, object stays null and the retained size is not set. A
					// failed retained-size computation stores 0.
					IObject object = null;
					try {
						object = snapshot.getObject(objectId);
					} catch (SnapshotException e1) {
					}

					if (object != null) {
						// If the id resolves to a class it is used directly; otherwise the
						// object's class is taken. Either way the retained size is computed over a
						// class's instances.
						IClass clazz = object instanceof IClass ? (IClass) object : object.getClazz();
						long retainedSize = 0;
						try {
							retainedSize = clazz.getRetainedHeapSizeOfObjects(true, true, new VoidProgressListener());
						} catch (SnapshotException e1) {
						}
						histogramData.setRetainedSize(retainedSize);
					}

					// Shallow size and object count come from the record itself, so they are
					// present even when the retained size is missing.
					histogramData.setShallowSize(hd.getUsedHeapSize());
					histogramData.setObjects(hd.getNumberOfObjects());
					return histogramData;
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			}
				break;
			case BY_SUPERCLASS: {
				// Superclass rows get type 5 and no retained size. Object count and shallow size
				// are read from columns 1 and 2 of the tree.
				Histogram.SuperclassTree superClassHistogram = (Histogram.SuperclassTree) iResult;
				List<HistogramRecord> superClassHistoElements = (List<HistogramRecord>) superClassHistogram
						.getElements();
				filterResult = superClassHistoElements.stream().map(sch -> {
					HistogramData item = new HistogramData();
					int objectId = superClassHistogram.getContext(sch).getObjectId();
					item.setObjectId(objectId);
					item.setLabel((String) superClassHistogram.getColumnValue(sch, 0));
					item.setType(5);
					item.setObjects((Long) superClassHistogram.getColumnValue(sch, 1));
					item.setShallowSize(((Bytes) superClassHistogram.getColumnValue(sch, 2)).getValue());
					return item;
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			}
				break;
			case BY_CLASSLOADER: {
				// Class-loader rows use the loader's id as the object id, get type 2 and carry no
				// retained size.
				Histogram.ClassLoaderTree classLoaderHistogram = (Histogram.ClassLoaderTree) iResult;
				List<? extends XClassLoaderHistogramRecord> cltRecords = (List<? extends XClassLoaderHistogramRecord>) classLoaderHistogram
						.getElements();
				filterResult = cltRecords.stream().map(cltRecord -> {
					HistogramData item = new HistogramData();
					item.setLabel(cltRecord.getLabel());
					item.setObjectId(cltRecord.getClassLoaderId());
					item.setType(2);
					item.setShallowSize(cltRecord.getUsedHeapSize());
					item.setObjects(cltRecord.getNumberOfObjects());
					return item;
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			}
				break;
			case BY_PACKAGE: {
				Histogram.PackageTree packageHisogram = (Histogram.PackageTree) iResult;
				List<HistogramRecord> histoPackageElements = (List<HistogramRecord>) packageHisogram.getElements();
				filterResult = histoPackageElements.stream().map(ph -> {
					HistogramData hd = new HistogramData();
					int objectId = 0;
					// In the package tree, class records get type 1, their context object id and a
					// retained size as in the class view. Every other node is treated as a
					// package.
					if (ph instanceof XClassHistogramRecord) {
						objectId = packageHisogram.getContext(ph).getObjectId();
						hd.setType(1);

						IObject object = null;
						try {
							object = snapshot.getObject(objectId);
						} catch (SnapshotException e1) {
						}

						if (object != null) {
							IClass clazz = object instanceof IClass ? (IClass) object : object.getClazz();
							long retainedSize = 0;
							try {
								retainedSize = clazz.getRetainedHeapSizeOfObjects(true, true,
										new VoidProgressListener());
							} catch (SnapshotException e1) {
							}
							hd.setRetainedSize(retainedSize);
						}

					} else {
						// A package node has no heap object, so its id is its label's hashCode,
						// which can be negative. getHistogramChildrenInfo finds the node again by
						// hashing each package label, so this id and that predicate must stay in
						// step.
						objectId = ph.getLabel().hashCode();
						hd.setType(6);
					}
					hd.setObjectId(objectId);
					String label = (String) packageHisogram.getColumnValue(ph, 0);
					// String.matches needs the whole label to match. Primitive names and their
					// array forms, such as int, int[] or byte[][], are therefore forced to type 1,
					// while a label such as integer does not match.
					if (label.matches("^int(\\[\\])*")
							|| label.matches("^char(\\[\\])*")
							|| label.matches("^byte(\\[\\])*")
							|| label.matches("^short(\\[\\])*")
							|| label.matches("^boolean(\\[\\])*")
							|| label.matches("^double(\\[\\])*")
							|| label.matches("^float(\\[\\])*")
							|| label.matches("^long(\\[\\])*")
							|| label.matches("^void(\\[\\])*")) {
						hd.setType(1);
					}
					hd.setLabel(label);
					hd.setObjects((Long) packageHisogram.getColumnValue(ph, 1));
					hd.setShallowSize(((Bytes) packageHisogram.getColumnValue(ph, 2)).getValue());
					return hd;
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			}
				break;
			}
			// Sorting, skipping and limiting happen after the search filter, so request.from()
			// indexes into the filtered list.
			List<HistogramData> paginationData = filterResult.stream()
					.sorted(HistogramData.sort(request.getColumn(), request.getOrder())).skip(request.from())
					.limit(request.getPageSize()).collect(Collectors.toList());

			// The total is the filtered count, not the page length.
			response.setTotalSize(filterResult.size());
			response.setResults(paginationData);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setStatus(Boolean.FALSE);
			response.setMessage(e.getMessage());
		}
		return response;
	}

	/**
	 * Returns one page of children below a node of the same grouped histogram. parentObjectId is a
	 * context object id for superclass and class-loader nodes, and a label hashCode (with
	 * packageName) for package nodes. Children are sliced straight from the node's list, without
	 * search or sorting. If the parent isn't found, results stay null and no total size is set,
	 * yet status is still TRUE.
	 */
	@Override
	public Response<HistogramData> getHistogramChildrenInfo(ISnapshot snapshot, int parentObjectId, String packageName,
			HistogramGroupType groupType, PaginationRequest request) {
		Response<HistogramData> response = new Response<>();
		try {
			List<HistogramData> filterResult = null;
			IResult result = Helper.executeCmd(snapshot, Command.HISTOGRAM.getCommand() + " " + groupType.name());
			switch (groupType) {
			// The flat class histogram has no children. This grouping throws, and the catch below
			// turns the exception into a failure response.
			case BY_CLASS: {
				throw new AnalysisException("Oops! Invalid request.");
			}
			case BY_SUPERCLASS: {
				Histogram.SuperclassTree superClassHistogram = (Histogram.SuperclassTree) result;
				// Children are read reflectively from each node's subClasses map, and nodes are
				// matched by their context object id.
				List<?> superClassChildrens = new ExoticTreeFinder(superClassHistogram)
						.setGetChildrenCallback(node -> {
							Map<String, ?> subClasses = (Map) Helper.getFieldValueOrNull(node, "subClasses");
							if (subClasses != null) {
								return new ArrayList<>(subClasses.values());
							}
							return null;
						}).setPredicate((theTree, theNode) -> theTree.getContext(theNode).getObjectId())
						.findChildrenOf(parentObjectId);
				// findChildrenOf returns null when no node carries parentObjectId, which leaves
				// filterResult null.
				if (superClassChildrens != null) {
					List<HistogramRecord> records = (List<HistogramRecord>) superClassChildrens;
					// Slicing applies only when the list is longer than one page. A short list is
					// returned whole, whatever page was requested.
					List<HistogramRecord> elementsSubList = records.size() > request.getPageSize()
							? records.subList(request.from(), request.to(records.size()))
							: records;
					filterResult = elementsSubList.stream().map(r -> {
						HistogramData superClassItem = new HistogramData();
						int objectId = superClassHistogram.getContext(r).getObjectId();
						superClassItem.setObjects((Long) superClassHistogram.getColumnValue(r, 1));
						superClassItem.setLabel((String) superClassHistogram.getColumnValue(r, 0));
						superClassItem.setObjectId(objectId);
						IObject object = null;
						try {
							object = snapshot.getObject(objectId);
						} catch (SnapshotException e1) {
						}

						if (object != null) {
							IClass clazz = object instanceof IClass ? (IClass) object : object.getClazz();
							long retainedSize = 0;
							try {
								// Unlike the top-level histogram, this call passes null as the
								// progress listener.
								retainedSize = clazz.getRetainedHeapSizeOfObjects(true, true, null);
							} catch (SnapshotException e1) {
							}
							superClassItem.setRetainedSize(retainedSize);
						}

						superClassItem
								.setShallowSize(((Bytes) superClassHistogram.getColumnValue(r, 2)).getValue());
						Map<String, ?> subClasses = (Map) Helper.getFieldValueOrNull(r, "subClasses");
						// Type 1 is given only when the record has a subClasses map and it is
						// empty. A record with subclasses, or one without the field, gets 5.
						superClassItem.setType(subClasses != null && subClasses.size() == 0 ? 1 : 5);
						return superClassItem;
					}).collect(Collectors.toList());

					// The total counts every child of the parent, not the sliced page.
					response.setTotalSize(records.size());
				}

			}
				break;
			case BY_CLASSLOADER: {
				Histogram.ClassLoaderTree classLoaderHistogram = (Histogram.ClassLoaderTree) result;
				List<?> classLoaderElements = classLoaderHistogram.getElements();
				List<? extends ClassHistogramRecord> childrens = null;
				// Only top-level class-loader records are scanned. The first one whose loader id
				// equals parentObjectId supplies its class records as the children.
				for (Object clElement : classLoaderElements) {
					if (clElement instanceof XClassLoaderHistogramRecord) {
						if (((XClassLoaderHistogramRecord) clElement).getClassLoaderId() == parentObjectId) {
							childrens = (List) ((XClassLoaderHistogramRecord) clElement).getClassHistogramRecords();
							break;
						}
					}
				}

				// A loader id not found among the top-level records leaves childrens null, so no
				// page or total is produced.
				if (childrens != null) {
					List<? extends ClassHistogramRecord> elementsSubList = childrens.size() > request.getPageSize()
							? childrens.subList(request.from(), request.to(childrens.size()))
							: childrens;
					filterResult = elementsSubList.stream().map(c -> {
						HistogramData item = new HistogramData();
						item.setLabel(c.getLabel());
						item.setObjects(c.getNumberOfObjects());
						item.setObjectId(c.getClassId());
						item.setShallowSize(c.getUsedHeapSize());
						// A failure while computing one class's retained size stores 0 for that
						// class instead of failing the page.
						try {
							item.setRetainedSize(
									c.calculateRetainedSize(snapshot, true, true, new VoidProgressListener()));
						} catch (Exception ex) {
							item.setRetainedSize(0L);
						}
						item.setType(2);
						return item;
					}).collect(Collectors.toList());
					response.setTotalSize(childrens.size());
				}

			}
				break;
			case BY_PACKAGE: {
				Histogram.PackageTree packageHistogram = (Histogram.PackageTree) result;
				// Walks sub-package maps reflectively and matches nodes by the hashCode of their
				// package label, the same id computeHistogramInfo gave package rows. packageName
				// is passed to findTargetPackageParentNode along with the id.
				Object targetParentNode = new ExoticTreeFinder(packageHistogram).setGetChildrenCallback(node -> {
					Map<String, ?> subPackages = (Map) Helper.getFieldValueOrNull(node, "subPackages");
					if (subPackages != null) {
						return new ArrayList<>(subPackages.values());
					}
					return null;
				}).setPredicate((theTree, theNode) -> {
					String label = Helper.getPackageLabel(theNode);
					// A node without a readable package label yields null instead of an id.
					if (label == null) {
						return null;
					}
					return label.hashCode();
				}).findTargetPackageParentNode(parentObjectId, packageName);
				// When no package node matches, filterResult stays null and the response carries
				// no results or total.
				if (targetParentNode != null) {
					// The children are the node's sub-packages followed by its classes, in that
					// order. A node without sub-packages contributes only its classes.
					Map<String, ?> packageMap = (Map) Helper.getFieldValueOrNull(targetParentNode, "subPackages");
					List<?> packageElements = new ArrayList<>();
					if (packageMap != null && packageMap.size() > 0) {
						packageElements = new ArrayList(packageMap.values());
					}
					List<?> classElements = (List<?>) Helper.getFieldValueOrNull(targetParentNode, "classes");
					List<?> elements = null;
					if (packageElements != null && classElements != null) {
						elements = Stream.concat(packageElements.stream(), classElements.stream())
								.collect(Collectors.toList());
					} else if (packageElements != null) {
						elements = packageElements;
					} else {
						elements = classElements;
					}
					List<HistogramRecord> histoPackageElements = (List<HistogramRecord>) elements;
					List<HistogramRecord> elementsSubList = histoPackageElements.size() > request.getPageSize() ? histoPackageElements
							.subList(request.from(), request.to(histoPackageElements.size())) : histoPackageElements;
					filterResult = elementsSubList.stream().map(pe -> {
						HistogramData packageData = new HistogramData();
						int objectId = 0;
						// Uses the same classification as the top-level package view. A child
						// package's label hash can therefore be passed back to descend another
						// level.
						if (pe instanceof XClassHistogramRecord) {
							objectId = packageHistogram.getContext(pe).getObjectId();
							packageData.setType(1);
							IObject object = null;
							try {
								object = snapshot.getObject(objectId);
							} catch (SnapshotException e1) {
							}

							if (object != null) {
								IClass clazz = object instanceof IClass ? (IClass) object : object.getClazz();
								long retainedSize = 0;
								try {
									retainedSize = clazz.getRetainedHeapSizeOfObjects(true, true,
											new VoidProgressListener());
								} catch (SnapshotException e1) {
								}
								packageData.setRetainedSize(retainedSize);
							}
						} else {
							objectId = pe.getLabel().hashCode();
							packageData.setType(6);
						}
						packageData.setObjectId(objectId);
						String label = (String) packageHistogram.getColumnValue(pe, 0);
						if (label.matches("^int(\\[\\])*")
								|| label.matches("^char(\\[\\])*")
								|| label.matches("^byte(\\[\\])*")
								|| label.matches("^short(\\[\\])*")
								|| label.matches("^boolean(\\[\\])*")
								|| label.matches("^double(\\[\\])*")
								|| label.matches("^float(\\[\\])*")
								|| label.matches("^long(\\[\\])*")
								|| label.matches("^void(\\[\\])*")) {
							packageData.setType(1);
						}
						packageData.setLabel(label);
						packageData.setObjects((Long) packageHistogram.getColumnValue(pe, 1));
						packageData.setShallowSize(((Bytes) packageHistogram.getColumnValue(pe, 2)).getValue());
						return packageData;
					}).collect(Collectors.toList());
					// The total counts all sub-packages plus classes of the parent, before
					// slicing.
					response.setTotalSize(histoPackageElements.size());
				}

			}
				break;
			}
			// filterResult is still null when the grouping's parent lookup found nothing; it is
			// stored as is.
			response.setResults(filterResult);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Builds a single JavaObject for the id. Long.toHexString renders the address in lowercase
	 * hexadecimal without a prefix, for example 7f3a10. The id -1, which this class gives to
	 * slices without an object, is rejected before the lookup.
	 */
	@Override
	public Response<JavaObject> getObjectInfo(ISnapshot snapshot, int objectId) {
		Response<JavaObject> response = new Response<>();
		try {
			if (objectId == -1) {
				throw new AnalysisException("Oops! Invalid object id.");
			}

			IObject object = snapshot.getObject(objectId);
			object.getClazz().getAllSubclasses();
			JavaObject javaObject = new JavaObject();
			javaObject.setGCRoot(snapshot.isGCRoot(objectId));
			javaObject.setLabel(object.getDisplayName());
			javaObject.setObjectId(object.getObjectId());
			javaObject.setObjectType(Helper.typeOf(object));
			// The hexadecimal address string is what the inspector overview also shows, so both
			// views present addresses alike.
			javaObject.setObjectAddress(Long.toHexString(object.getObjectAddress()));
			javaObject.setShallowSize(object.getUsedHeapSize());
			javaObject.setRetainedSize(object.getRetainedHeapSize());
			javaObject.setSuffix(Helper.getSuffix(snapshot, objectId));
			// Inbound availability is reported as TRUE without counting referrers.
			javaObject.setHasInbound(Boolean.TRUE);
			response.setResult(javaObject);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			response.setTotalSize(1);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<Overview> getInspectorOverview(ISnapshot snapshot, int objectId) {
		Response<Overview> response = new Response<>();
		try {
			if (objectId == -1) {
				throw new AnalysisException("Oops! Invalid object id.");
			}
			IObject object = snapshot.getObject(objectId);
			Overview overview = getInspectorOverview(snapshot, object);
			response.setResult(overview);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Delegates to getAttributes, which chooses the listing by the object's kind. maskPercent is
	 * handed to Helper.maskValue for every value shown.
	 */
	@Override
	public Response<AttributeWrapper> getInspectorAttributes(ISnapshot snapshot, int objectId,
			PaginationRequest request, double maskPercent) {
		Response<AttributeWrapper> response = new Response<>();
		try {
			if (objectId == -1) {
				throw new AnalysisException("Oops! Invalid object id.");
			}
			IObject object = snapshot.getObject(objectId);
			AttributeWrapper fieldWrapper = getAttributes(snapshot, object, request, maskPercent);
			response.setResult(fieldWrapper);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Static fields are shown with pseudo statics excluded, meaning names that start with '<' are
	 * left out.
	 */
	@Override
	public Response<StaticFieldWrapper> getInspectorStatics(ISnapshot snapshot, int objectId,
			PaginationRequest request, double maskPercent) {
		Response<StaticFieldWrapper> response = new Response<>();
		try {
			if (objectId == -1) {
				throw new AnalysisException("Oops! Invalid object id.");
			}
			IObject object = snapshot.getObject(objectId);
			StaticFieldWrapper staticFieldsWrapper = null;
			// A class lists only its own ordinary statics. An instance lists the ordinary statics
			// of its class and then of each superclass, because showSubclasses makes getClass walk
			// up getSuperClass. Arrays and other objects get the shared empty list.
			if (object instanceof IClass) {
				staticFieldsWrapper = getStatics((IClass) object, false, false, request, maskPercent);
			} else if (object instanceof IInstance) {
				staticFieldsWrapper = getStatics(object.getClazz(), false, true, request, maskPercent);
			} else {
				staticFieldsWrapper = new StaticFieldWrapper();
				staticFieldsWrapper.setStaticFields(EMPTY_STATIC_FILEDS);
				staticFieldsWrapper.setStatus(Boolean.TRUE);
			}
			response.setResult(staticFieldsWrapper);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * getObjectValue turns its own failures into an empty string, so only the -1 check can make
	 * this response fail.
	 */
	@Override
	public Response<String> getInspectorValue(ISnapshot snapshot, int objectId, double maskPercent) {
		Response<String> response = new Response<>();

		try {
			if (objectId == -1) {
				throw new AnalysisException("Oops! Invalid object id.");
			}
			String value = getObjectValue(snapshot, objectId, maskPercent);
			response.setResult(value);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Fills an Overview field by field and swallows any exception, so a failure part-way returns
	 * the fields set so far rather than an error.
	 */
	private static Overview getInspectorOverview(ISnapshot context, IObject object) {
		Overview overview = new Overview();
		try {
			overview.setObjectAddress(Long.toHexString(object.getObjectAddress()));
			// iClass is the object itself when the object is a class, otherwise its class. Name,
			// technical name, superclass and class loader are all taken from it.
			IClass iClass = object instanceof IClass ? (IClass) object : object.getClazz();
			overview.setObjectType(Helper.typeOf(object));
			overview.setName(iClass.getName());
			overview.setiClassTechnicalName(iClass.getTechnicalName());
			overview.setgCRoot(context.isGCRoot(object.getObjectId()));

			if (iClass.getSuperClass() != null) {
				overview.setSuperClassName(iClass.getSuperClass().getName());
			}

			// The class label fields come from object.getClazz(), which for a class object is the
			// class of that class object, not iClass.
			IClass clazz = object.getClazz();
			overview.setClassLabel(clazz.getTechnicalName());
			overview.setClassGCRoot(clazz.getGCRootInfo() != null);
			// The loader is looked up by iClass's loader id. For a class object it is therefore
			// the loader that defined that class.
			IObject classLoader = context.getObject(iClass.getClassLoaderId());
			overview.setClassLoaderLabel(classLoader.getTechnicalName());
			overview.setClassLoaderGCRoot(classLoader.getGCRootInfo() != null);
			overview.setShallowSize(object.getUsedHeapSize());
			overview.setRetainedSize(object.getRetainedHeapSize());

			// The text lists the GC root types when the object has GC root info, and a fixed
			// sentence otherwise.
			GCRootInfo[] gcRootInfo = object.getGCRootInfo();
			overview.setGcRootInfo(gcRootInfo != null
					? "GC root: " + GCRootInfo.getTypeSetAsString(object.getGCRootInfo()) : "It's not GC root");
		} catch (Exception e) {
		}
		return overview;
	}

	/**
	 * Collects static fields through getClass, then sorts and pages them. records is the page
	 * length and totalRecords the full count. If anything throws, the wrapper is returned with no
	 * status or message set by this method.
	 */
	private StaticFieldWrapper getStatics(IClass clazz, boolean showPseudoStatics, boolean showSubclasses,
			PaginationRequest paginationRequest, double maskPercent) {
		StaticFieldWrapper staticFieldsWrapper = new StaticFieldWrapper();
		final boolean isStatic = Boolean.TRUE;
		try {
			List<Field> fields = getClass(clazz, showPseudoStatics, showSubclasses, isStatic, maskPercent);
			// Field.sort builds the comparator from the request's column and order, and skip and
			// limit then cut out the page.
			List<Field> paginationData = fields.stream()
					.sorted(Field.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
					.skip(paginationRequest.from()).limit(paginationRequest.getPageSize())
					.collect(Collectors.toList());
			staticFieldsWrapper.setRecords(paginationData.size());
			staticFieldsWrapper.setTotalRecords(fields.size());
			staticFieldsWrapper.setStaticFields(paginationData);
			staticFieldsWrapper.setStatus(Boolean.TRUE);
			staticFieldsWrapper.setMessage("Successfully fetched static fields.");
		} catch (Exception e) {
		}
		return staticFieldsWrapper;
	}

	/**
	 * Chooses the listing by the object's runtime kind, checked in this order: instance fields,
	 * primitive array elements, object array slots, then a class's pseudo statics. Anything else
	 * gets an empty successful list.
	 */
	private AttributeWrapper getAttributes(ISnapshot snapshot, IObject object, PaginationRequest paginationRequest,
			double maskPercent) {
		AttributeWrapper attributeWrapper = new AttributeWrapper();
		try {
			if (object instanceof IInstance) {
				return getInstanceFields((IInstance) object, paginationRequest, maskPercent);
			} else if (object instanceof IPrimitiveArray) {
				return getPrimitiveArrayAttibutes(object, paginationRequest, maskPercent);
			} else if (object instanceof IObjectArray) {
				return getObjectArrayAttributes(snapshot, object, paginationRequest, maskPercent);
			} else if (object instanceof IClass) {
				return getClassAttributes((IClass) object, paginationRequest, maskPercent);
			} else {
				// Collections.EMPTY_LIST is the raw, immutable empty list.
				attributeWrapper.setAttributes(Collections.EMPTY_LIST);
				attributeWrapper.setRecords(0);
				attributeWrapper.setTotalRecords(0);
				attributeWrapper.setStatus(Boolean.TRUE);
				attributeWrapper.setMessage("Successfully fetch attributes.");
			}
		} catch (Exception e) {
			// Any exception from the helpers above turns into status FALSE with a fixed message
			// instead of reaching the caller.
			attributeWrapper.setStatus(Boolean.FALSE);
			attributeWrapper.setMessage("Sorry! Failed to get attributes.");
		}
		return attributeWrapper;
	}

	/**
	 * Materialises every element as a Field named by its index, such as [0] and [1], before
	 * sorting and paging. Work and memory therefore grow with the full array length, not with the
	 * page size.
	 */
	private AttributeWrapper getPrimitiveArrayAttibutes(IObject object, PaginationRequest paginationRequest,
			double maskPercent) {
		AttributeWrapper attributeWrapper = new AttributeWrapper();
		IPrimitiveArray pa = (IPrimitiveArray) object;
		int size = pa.getLength();
		List<Field> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			Field field = new Field();
			field.setFieldType(pa.getType());
			field.setName("[" + i + "]");
			// Each value is boxed by getValueAt and rendered with toString before masking.
			field.setValue(Helper.maskValue(maskPercent, pa.getValueAt(i).toString()));
			list.add(field);
		}
		List<Field> paginationData = list.stream()
				.sorted(Field.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
				.skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		attributeWrapper.setAttributes(paginationData);
		attributeWrapper.setStatus(Boolean.TRUE);
		attributeWrapper.setMessage("Successfully fetch attributes.");
		attributeWrapper.setTotalRecords(list.size());
		attributeWrapper.setRecords(paginationData.size());
		return attributeWrapper;
	}

	/**
	 * Reads one slot at a time with getReferenceArray(i, 1). Each slot's address is mapped to an
	 * object id, and that object's value text is looked up.
	 */
	private AttributeWrapper getObjectArrayAttributes(ISnapshot snapshot, IObject object,
			PaginationRequest paginationRequest, double maskPercent) throws SnapshotException {
		IObjectArray oa = (IObjectArray) object;
		int size = oa.getLength();
		List<Field> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			long[] refs = oa.getReferenceArray(i, 1);
			int refObjectId = 0;
			// An address of 0 is an empty slot, so it leaves the id at 0 and the value null.
			if (refs[0] != 0) {
				refObjectId = snapshot.mapAddressToId(refs[0]);
			}
			String value = null;
			// The value text is only fetched for non-zero ids, so empty slots reach maskValue as
			// null.
			if (refObjectId != 0) {
				value = Helper.getObjectValue(snapshot.getObject(refObjectId));
			}
			Field field = new Field();
			field.setFieldType(IObject.Type.OBJECT);
			field.setName("[" + i + "]");
			field.setValue(Helper.maskValue(maskPercent, value));
			field.setObjectId(refObjectId);
			list.add(field);
		}
		List<Field> paginationData = list.stream()
				.sorted(Field.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
				.skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		AttributeWrapper attributeWrapper = new AttributeWrapper();
		attributeWrapper.setAttributes(paginationData);
		attributeWrapper.setTotalRecords(list.size());
		attributeWrapper.setRecords(paginationData.size());
		attributeWrapper.setStatus(Boolean.TRUE);
		attributeWrapper.setMessage("Successfully fetch attributes.");
		return attributeWrapper;
	}

	/**
	 * Instance fields are sorted and paged like the other listings, with totalRecords counting
	 * every field before paging.
	 */
	private AttributeWrapper getInstanceFields(IInstance instance, PaginationRequest paginationRequest,
			double maskPercent) {
		List<Field> fields = getInstance(instance, maskPercent);
		List<Field> paginationData = fields.stream()
				.sorted(Field.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
				.skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		AttributeWrapper attributeWrapper = new AttributeWrapper();
		attributeWrapper.setAttributes(paginationData);
		attributeWrapper.setTotalRecords(fields.size());
		attributeWrapper.setRecords(paginationData.size());
		attributeWrapper.setStatus(Boolean.TRUE);
		attributeWrapper.setMessage("Successfully fetch attributes.");
		return attributeWrapper;
	}

	/**
	 * A class inspected as an object lists only its pseudo-static entries, the ones whose names
	 * start with '<', because showPseudoStatics is true here.
	 */
	private AttributeWrapper getClassAttributes(IClass clazz, PaginationRequest paginationRequest,
			double maskPercent) {
		final boolean isStatic = Boolean.TRUE;
		List<Field> fields = getClass(clazz, true, false, isStatic, maskPercent);
		List<Field> paginationData = fields.stream()
				.sorted(Field.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
				.skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		AttributeWrapper attributeWrapper = new AttributeWrapper();
		attributeWrapper.setAttributes(paginationData);
		attributeWrapper.setTotalRecords(fields.size());
		attributeWrapper.setRecords(paginationData.size());
		attributeWrapper.setStatus(Boolean.TRUE);
		attributeWrapper.setMessage("Successfully fetch attributes.");
		return attributeWrapper;
	}

	/**
	 * Starts with the given class. Only when showSubclasses is true does it repeat for each
	 * superclass until getSuperClass returns null. Fields are appended in that order, the given
	 * class first.
	 */
	private List<Field> getClass(IClass clazz, boolean showPseudoStatics, boolean showSubclasses, boolean isStatic,
			double maskPercent) {
		List<Field> fields = new ArrayList<>();
		// The do-while guarantees that the first class is processed even when showSubclasses is
		// false.
		do {
			ISnapshot snapshot = clazz.getSnapshot();
			List<org.eclipse.mat.snapshot.model.Field> staticFields = clazz.getStaticFields();
			fixObjectReferences(snapshot, staticFields, showPseudoStatics, isStatic, fields, maskPercent);
		} while (showSubclasses && (clazz = clazz.getSuperClass()) != null);
		return fields;
	}

	/**
	 * Instance fields are taken in full: isStatic is false, so the name filter in
	 * fixObjectReferences does not apply. The local named staticFields holds the instance's fields
	 * here.
	 */
	private List<Field> getInstance(IInstance instance, double maskPercent) {
		List<Field> fields = new ArrayList<>();
		final boolean showPseudoStatics = Boolean.FALSE;
		final boolean isStatic = Boolean.FALSE;
		ISnapshot snapshot = instance.getSnapshot();
		List<org.eclipse.mat.snapshot.model.Field> staticFields = instance.getFields();
		fixObjectReferences(snapshot, staticFields, showPseudoStatics, isStatic, fields, maskPercent);
		return fields;
	}

	/**
	 * Appends one model Field per accepted source field to the caller's list, in source order. For
	 * statics, a field is accepted only when "its name starts with '<'" has the same truth value
	 * as showPseudoStatics. Example: with showPseudoStatics false, a field named count is kept and
	 * one named <meta> is dropped; with true, the reverse.
	 */
	private void fixObjectReferences(ISnapshot snapshot, List<org.eclipse.mat.snapshot.model.Field> staticFields,
			boolean showPseudoStatics, boolean isStatic, List<Field> fields, double maskPercent) {
		for (int ii = 0; ii < staticFields.size(); ii++) {
			Field f = new Field();
			org.eclipse.mat.snapshot.model.Field field = (org.eclipse.mat.snapshot.model.Field) staticFields.get(ii);
			// For non-static lists the first operand is true, so every field is accepted.
			if (!isStatic || field.getName().startsWith("<") == showPseudoStatics) {
				if (field.getValue() instanceof ObjectReference) {
					ObjectReference ref = (ObjectReference) field.getValue();
					if (ref != null) {
						// The NamedReference ties the field name to the referenced address. The
						// label is then resolved from that address in the same snapshot.
						NamedReference reference = new NamedReference(snapshot, ref.getObjectAddress(), field.getName());
						f.setName(reference.getName());
						f.setFieldType(field.getType());
						f.setValue(Helper.maskValue(maskPercent,
								Helper.getObjectLabelByAddress(reference.getObjectAddress(), snapshot)));
					} else {
						f.setName(field.getName());
						f.setFieldType(field.getType());
						f.setValue(null);
					}
				} else {
					f.setName(field.getName());
					f.setFieldType(field.getType());
					// String.valueOf turns a null primitive value into the text null before
					// masking.
					f.setValue(Helper.maskValue(maskPercent, String.valueOf(field.getValue())));
				}
				fields.add(f);
			}
		}
	}

	/**
	 * Returns the object's class-specific text masked by maskPercent. A missing text, an unknown
	 * id or any other failure gives an empty string.
	 */
	public String getObjectValue(ISnapshot snapshot, int objectId, double maskPercent) {
		try {
			IObject object = snapshot.getObject(objectId);
			String text = object.getClassSpecificName();
			return text != null ? Helper.maskValue(maskPercent, text) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Runs the leak-suspect report when the used heap is strictly above limitInByte, and maps what
	 * comes back. A plain text result becomes info. A section result becomes a name, the pie
	 * slices from its Overview child, and one Record per Problem Suspect or Hint child. Below the
	 * limit nothing is run and the returned LeakSuspect stays empty.
	 */
	@Override
	public Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, long limitInByte) {
		Response<LeakSuspect> response = new Response<LeakSuspect>();
		try {
			LeakSuspect leakSuspect = new LeakSuspect();
			long heapSize = snapshot.getSnapshotInfo().getUsedHeapSize();
			if (heapSize > limitInByte) {
				IResult result = Helper.executeCmd(snapshot, Command.LEAK_SUSPECT.getCommand());
				// A result that is neither text nor a section is ignored, which leaves the suspect
				// flag unset.
				if (result instanceof TextResult) {
					leakSuspect.setInfo(((TextResult) result).getText());
				} else if (result instanceof SectionSpec) {
					SectionSpec sectionSpec = (SectionSpec) result;
					leakSuspect.setName(sectionSpec.getName());
					leakSuspect.setHelpful(Boolean.TRUE);
					List<Spec> specs = sectionSpec.getChildren();
					// i is the child's position in the section and is kept as the record index.
					// Indexes can therefore skip numbers where other children sit.
					for (int i = 0; i < specs.size(); i++) {
						QuerySpec spec = (QuerySpec) specs.get(i);
						String name = spec.getName();
						if (name == null || name.isEmpty()) {
							continue;
						}
						// Only children whose names start with Overview, Problem Suspect or Hint
						// are used; every other named child is ignored.
						if (name.startsWith("Overview")) {
							IResultPie irtPie = (IResultPie) spec.getResult();
							List<? extends IResultPie.Slice> pieSlices = irtPie.getSlices();
							List<Slice> slices = new ArrayList<Slice>();
							for (IResultPie.Slice slice : pieSlices) {
								Slice sliceObj = new Slice();
								sliceObj.setLabel(slice.getLabel());
								sliceObj.setDesc(slice.getDescription());
								// Helper.fetchObjectId turns the slice context into an id, which
								// is how slices without an object are handled here.
								sliceObj.setObjectId(Helper.fetchObjectId(slice.getContext()));
								sliceObj.setValue(slice.getValue());
								slices.add(sliceObj);
							}
							leakSuspect.setSlices(slices);
						} else if (name.startsWith("Problem Suspect") || name.startsWith("Hint")) {
							Record record = new Record();
							record.setIndex(i);
							record.setName(name);
							CompositeResult cr = (CompositeResult) spec.getResult();
							List<CompositeResult.Entry> entries = cr.getResultEntries();
							for (CompositeResult.Entry entry : entries) {
								String entryName = entry.getName();
								// Unnamed entries never supply a description. The only thing used
								// from them is a nested query named Shortest Paths To the
								// Accumulation Point, which becomes the record's paths.
								if (entryName == null || entryName.isEmpty()) {
									IResult r = entry.getResult();
									if (r instanceof QuerySpec) {
										if (((QuerySpec) r).getName()
												.equals("Shortest Paths To the Accumulation Point")) {
											IResultTree tree = (IResultTree) ((QuerySpec) r).getResult();
											// The raw tree is refined against a snapshot query
											// context first, and the refined tree's top elements
											// are what Helper.buildShortestPath turns into
											// ShortestPath entries, one per row.
											RefinedResultBuilder builder = new RefinedResultBuilder(
													new SnapshotQueryContext(snapshot), tree);

											RefinedTree rst = (RefinedTree) builder.build();
											List<?> elements = (List<?>) rst.getElements();
											List<ShortestPath> paths = new ArrayList<ShortestPath>(elements.size());
											for (Object row : elements) {
												paths.add(Helper.buildShortestPath(snapshot, rst, row));
											}
											record.setPaths(paths);
										}
									}
									continue;
								}

								// Among named entries, only those starting with Description or
								// Overview are used. When several match, each one overwrites the
								// record's description, so the last one wins.
								if (!entryName.startsWith("Description") && !entryName.startsWith("Overview")) {
									continue;
								}
								TextResult desText = (TextResult) entry.getResult();
								String description = desText.getText();
								// The cut uses the marker's position in the raw text. Example: if
								// the marker starts at index 240, the stored description is the
								// first 240 characters.
								int keyWordIndex = desText.getText().indexOf(EXLCUDE_LEAK_SUSPECT_DESC);
								if (keyWordIndex != -1) {
									description = desText.getText().substring(0, keyWordIndex);
								}

								// The Thread check runs on the full raw text, while the name is
								// extracted from the possibly shortened description. The text only
								// changes when a name is extracted; the link then carries that
								// thread's object id.
								int threadWordIndex = desText.getText().indexOf(THREAD);
								if (threadWordIndex != -1) {
									String threadName = Helper.extractThreadName(description);
									if (threadName != null) {
										int objectId = Helper.getThreadId(snapshot, threadName);
										String hyperlink = "./heap-report-thread-stacktrace.jsp?id=" + objectId;
										description = Helper.replaceHyperLink(description, hyperlink);
									}
								}
								record.setDesc(description);
							}
							// The records list is created with the first record, and also replaced
							// when an empty list is present. Later records are appended to it.
							List<Record> records = leakSuspect.getRecords();
							if (records == null || records.size() == 0) {
								leakSuspect.setRecords(records = new ArrayList<Record>());
							}
							records.add(record);
						}
					}
				}
			}

			// The detected flag is set for any text result or any processed section, even one
			// without suspect records.
			if (leakSuspect.getInfo() != null || leakSuspect.isHelpful()) {
				leakSuspect.setLeakSuspectDetected(Boolean.TRUE);
			}

			response.setResult(leakSuspect);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Runs the dominator tree grouped by the requested Grouping's enum name. Its top elements go
	 * to the matching builder in root mode, so search, sort and paging apply. Builders throw
	 * AnalysisException when a row fails, and the catch here turns that into a failure response.
	 */
	@Override
	public Response<? extends DominatorTreeData> getDominatorTreeRoots(ISnapshot snapshot, Grouping groupBy,
			PaginationRequest request) {
		Response<? extends DominatorTreeData> response = new Response<>();
		try {
			// Each call recomputes the grouped tree; no result is kept between calls.
			IResultTree tree = (IResultTree) Helper.executeCmd(snapshot,
					"dominator_tree -groupBy " + groupBy.name());
			List<?> elements = tree.getElements();
			switch (groupBy) {
			case NONE:
				return buildDefaultDTData(snapshot, tree, elements, request, ROOT);
			case BY_CLASS:
				return builClassDTData(snapshot, tree, elements, request, ROOT);
			case BY_CLASSLOADER:
				return buildClassLoaderDTData(snapshot, tree, elements, request, ROOT);
			case BY_PACKAGE:
				return buildPackageDTData(snapshot, tree, elements, request, ROOT);
			default:
				throw new AnalysisException("Oops! Invalid request.");
			}
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Recomputes the grouped dominator tree and finds the parent in a way that depends on the
	 * grouping: an id path from the top for NONE and BY_CLASS, a context object id for
	 * BY_CLASSLOADER, and a package label hash for BY_PACKAGE. A parent that can't be found gives
	 * an empty page with total 0 and status TRUE rather than a failure.
	 */
	@Override
	public Response<? extends DominatorTreeData> getDominatorTreeChildren(ISnapshot snapshot, int parentObjectId,
			List<Integer> idPathInResultTree, Grouping groupBy, PaginationRequest request) {
		Response<? extends DominatorTreeData> response = new Response<>();
		try {
			IResultTree tree = (IResultTree) Helper.executeCmd(snapshot,
					"dominator_tree -groupBy " + groupBy.name());
			switch (groupBy) {
			case NONE:
				// idPathInResultTree lists ids from the top level down to the parent, and
				// fetchObjectInResultTree follows it step by step.
				Object defaultObject = Helper.fetchObjectInResultTree(tree, idPathInResultTree);
				List<?> defaultElements = defaultObject != null ? tree.getChildren(defaultObject)
						: Collections.emptyList();
				return buildDefaultDTData(snapshot, tree, defaultElements, request, CHILD);
			case BY_CLASS:
				Object object = Helper.fetchObjectInResultTree(tree, idPathInResultTree);
				List<?> elements = object != null ? tree.getChildren(object) : Collections.emptyList();
				return builClassDTData(snapshot, tree, elements, request, CHILD);
			case BY_CLASSLOADER:
				// Class-loader children are found by searching the whole tree through getChildren
				// for a node whose context id equals parentObjectId.
				List<?> children = new ExoticTreeFinder(tree)
						.setGetChildrenCallback(tree::getChildren)
						.setPredicate((theTree, theNode) -> theTree.getContext(theNode).getObjectId())
						.findChildrenOf(parentObjectId);
				if (children != null) {
					return buildClassLoaderDTData(snapshot, tree, children, request, CHILD);
				}
				return buildClassLoaderDTData(snapshot, tree, Collections.emptyList(), request, CHILD);
			case BY_PACKAGE:
				// Package nodes are matched by the hashCode of a label read reflectively. That
				// hash equals the id buildPackageDTData gave package rows. A node whose label
				// can't be read yields null instead of an id.
				Object targetParentNode = new ExoticTreeFinder(tree)
						.setGetChildrenCallback(node -> {
							Map<String, ?> subPackages = (Map) Helper.getFieldValueOrNull(node, "subPackages");
							if (subPackages != null) {
								return new ArrayList<>(subPackages.values());
							}
							return null;
						}).setPredicate((theTree, theNode) -> {
							try {
								// the package label lives in a private field two levels up the node's class hierarchy
								java.lang.reflect.Field field = theNode.getClass().getSuperclass().getSuperclass()
										.getDeclaredField("label");
								field.setAccessible(true);
								String labelName = (String) field.get(theNode);
								return labelName.hashCode();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							return null;
						})
						.findTargetParentNode(parentObjectId);
				if (targetParentNode != null) {
					// As in the histogram package view, the children are the sub-packages followed
					// by the node's classes.
					Map<String, ?> packageMap = (Map) Helper.getFieldValueOrNull(targetParentNode, "subPackages");
					List<?> packageElements = new ArrayList<>();
					if (packageMap != null && packageMap.size() > 0) {
						packageElements = new ArrayList(packageMap.values());
					}
					List<?> classElements = (List<?>) Helper.getFieldValueOrNull(targetParentNode, "classes");
					List<?> packageMergedElements = null;
					if (packageElements != null && classElements != null) {
						packageMergedElements = Stream.concat(packageElements.stream(), classElements.stream())
								.collect(Collectors.toList());
					} else if (packageElements != null) {
						packageMergedElements = packageElements;
					} else {
						packageMergedElements = classElements;
					}

					if (packageMergedElements != null) {
						return buildPackageDTData(snapshot, tree, packageMergedElements, request, CHILD);
					}
				}
				return buildPackageDTData(snapshot, tree, Collections.emptyList(), request, CHILD);
			default:
				throw new AnalysisException("Oops! Invalid request.");
			}
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Builds a summary over all unreachable records and one page of items. Both come from the
	 * histogram the parser stored in the snapshot info properties.
	 */
	@Override
	public Response<UnreachableObject> getUnreachableObjects(ISnapshot snapshot, PaginationRequest request) {
		Response<UnreachableObject> response = new Response<>();
		try {
			UnreachableObject unreachableObject = new UnreachableObject();
			// When that property is absent, the result is an empty UnreachableObject with status
			// TRUE and no message set.
			UnreachableObjectsHistogram histogram = (UnreachableObjectsHistogram) snapshot.getSnapshotInfo()
					.getProperty(UnreachableObjectsHistogram.class.getName());
			if (histogram == null) {
				response.setResult(unreachableObject);
				response.setStatus(Boolean.TRUE);
				return response;
			}
			Summary summary = getUnreachableObjectSummary(histogram);
			unreachableObject.setSummary(summary);
			// getUnreachableItems also writes the filtered count into the response's total size.
			List<UnreachableObjectData> items = getUnreachableItems(histogram, request, response);
			unreachableObject.setItems(items);
			response.setResult(unreachableObject);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Lists the GC root groups from the gc_roots tree with their labels and object counts. Rows
	 * carry no object id; the later calls address a group by its position.
	 */
	@Override
	public Response<GCRootData> getGCRoot(ISnapshot snapshot, PaginationRequest request) {
		Response<GCRootData> response = new Response<>();
		try {
			IResultTree tree = (IResultTree) Helper.executeCmd(snapshot, "gc_roots");
			List<GCRootData> filterResult = tree.getElements().stream().map(e -> {
				GCRootData item = new GCRootData();
				item.setLabel((String) tree.getColumnValue(e, 0));
				// Column 1 holds an Integer count, unlike the Bytes columns of other views.
				item.setObjects((Integer) tree.getColumnValue(e, 1));
				item.setGCRoot(Boolean.TRUE);
				return item;
			}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			// The page is sorted as the request asks, but getGCRootClasses and getGCRootObjects
			// index into the command's own element order. A root index must be the position in
			// that order, not in the sorted page.
			List<GCRootData> paginationData = filterResult.stream()
					.sorted(GCRootData.sort(request.getColumn(), request.getOrder())).skip(request.from())
					.limit(request.getPageSize()).collect(Collectors.toList());
			response.setTotalSize(filterResult.size());
			response.setResults(paginationData);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Returns the classes under the group at rootIndex in the unsorted gc_roots elements. An index
	 * outside the list makes get throw, which ends as a failure response.
	 */
	@Override
	public Response<GCRootData> getGCRootClasses(ISnapshot snapshot, int rootIndex, PaginationRequest request) {
		Response<GCRootData> response = new Response<>();
		try {
			IResultTree tree = (IResultTree) Helper.executeCmd(snapshot, "gc_roots");
			Object root = tree.getElements().get(rootIndex);
			List<?> classes = tree.getChildren(root);
			List<?> elementsSubList = classes.size() > request.getPageSize()
					? classes.subList(request.from(), request.to(classes.size()))
					: classes;
			List<GCRootData> filterResult = elementsSubList.stream().map(clazz -> {
				GCRootData item = new GCRootData();
				item.setLabel((String) tree.getColumnValue(clazz, 0));
				item.setObjects((Integer) tree.getColumnValue(clazz, 1));
				item.setObjectId(tree.getContext(clazz).getObjectId());
				item.setClassItem(Boolean.TRUE);
				return item;
			}).collect(Collectors.toList());
			response.setTotalSize(classes.size());
			response.setResults(filterResult);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Descends two levels by position, group then class, and builds a JavaObject for each object
	 * in the requested slice. A failed object lookup is rethrown and fails the whole response. A
	 * failing suffix only becomes an empty string.
	 */
	@Override
	public Response<JavaObject> getGCRootObjects(ISnapshot snapshot, int rootIndex, int classIndex,
			PaginationRequest request) {
		Response<JavaObject> response = new Response<>();
		try {
			IResultTree tree = (IResultTree) Helper.executeCmd(snapshot, "gc_roots");
			Object root = tree.getElements().get(rootIndex);
			List<?> classes = tree.getChildren(root);
			// classIndex is a position in the unsorted children of that group, like the rows
			// getGCRootClasses pages.
			Object clazz = classes.get(classIndex);
			List<?> objects = tree.getChildren(clazz);
			List<?> elementsSubList = objects.size() > request.getPageSize()
					? objects.subList(request.from(), request.to(objects.size()))
					: objects;
			List<JavaObject> filterResult = elementsSubList.stream().map(i -> {
				JavaObject obj = new JavaObject();
				int objectId = tree.getContext(i).getObjectId();
				IObject object = null;
				try {
					object = snapshot.getObject(objectId);
				} catch (Exception e) {
					throw new AnalysisException(e.getMessage());
				}

				obj.setLabel(object.getDisplayName());
				obj.setObjectId(objectId);
				obj.setShallowSize(object.getUsedHeapSize());
				obj.setRetainedSize(object.getRetainedHeapSize());
				obj.setObjectType(Helper.typeOf(object));
				obj.setGCRoot(snapshot.isGCRoot(objectId));
				// Only the suffix is guarded here. Other per-object failures propagate and fail
				// the page.
				try {
					obj.setSuffix(Helper.getSuffix(object.getGCRootInfo()));
				} catch (Exception e) {
					obj.setSuffix("");
				}
				obj.setHasOutbound(true);
				obj.setHasInbound(true);
				return obj;
			}).collect(Collectors.toList());
			response.setTotalSize(objects.size());
			response.setResults(filterResult);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Outbound lists what the object refers to, and inbound lists what refers to it. The root
	 * variants filter, sort and page; the children variants only slice the id list.
	 */
	@Override
	public Response<JavaObject> getOutboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest request) {
		Response<JavaObject> response = new Response<>();
		try {
			return getIOBoundsOfObject(snapshot, Boolean.TRUE, objectId, request, ROOT);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<JavaObject> getInboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest request) {
		Response<JavaObject> response = new Response<>();
		try {
			return getIOBoundsOfObject(snapshot, Boolean.FALSE, objectId, request, ROOT);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<JavaObject> getChildrenOutboundOfObject(ISnapshot snapshot, int objectId,
			PaginationRequest request) {
		Response<JavaObject> response = new Response<>();
		try {
			return getIOBoundsOfObject(snapshot, Boolean.TRUE, objectId, request, CHILD);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<JavaObject> getChildrenInboundOfObject(ISnapshot snapshot, int objectId,
			PaginationRequest request) {
		Response<JavaObject> response = new Response<>();
		try {
			return getIOBoundsOfObject(snapshot, Boolean.FALSE, objectId, request, CHILD);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Each element of the duplicate_classes result is cast to a List, and the elements are sorted
	 * in place, largest first. getClassLoaderOfDuplicateClass applies the same sort, so its index
	 * refers to the same position as this listing; changing one comparator without the other makes
	 * the indexes disagree. Example: groups of sizes 2, 5 and 3 become 5, 3, 2, and index 0 then
	 * names the group of five.
	 */
	@Override
	public Response<ClassItem> getDuplicateClasses(ISnapshot snapshot, PaginationRequest request) {
		Response<ClassItem> response = new Response<>();
		try {
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "duplicate_classes");
			List<?> classes = result.getElements();
			classes.sort((o1, o2) -> {
				return ((List<?>) o2).size() - ((List<?>) o1).size();
			});
			// Paging is a plain skip and limit over the sorted list; no search text is applied.
			List<ClassItem> items = classes.stream().map(c -> {
				ClassItem item = new ClassItem();
				item.setLabel((String) result.getColumnValue(c, 0));
				item.setCount((Integer) result.getColumnValue(c, 1));
				return item;
			}).skip(request.from()).limit(request.getPageSize()).collect(Collectors.toList());

			response.setTotalSize(classes.size());
			response.setResults(items);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<ClassLoaderItem> getClassLoaderOfDuplicateClass(ISnapshot snapshot, int index,
			PaginationRequest request) {
		Response<ClassLoaderItem> response = new Response<>();
		try {
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "duplicate_classes");
			List<?> classes = result.getElements();
			classes.sort((o1, o2) -> {
				return ((List<?>) o2).size() - ((List<?>) o1).size();
			});
			// index is the position in the size-sorted list over all groups, not within the
			// requested page.
			List<?> classLoaders = (List<?>) classes.get(index);
			List<ClassLoaderItem> items = classLoaders.stream().map(cl -> {
				ClassLoaderItem item = new ClassLoaderItem();
				item.setLabel((String) result.getColumnValue(cl, 0));
				item.setDefinedClassesCount((Integer) result.getColumnValue(cl, 2));
				item.setInstantiatedObjectsCount((Integer) result.getColumnValue(cl, 3));
				// GC root info is read from each element as a class. The id, the GC-root flag and
				// the returned object id belong to that class's loader. The suffix lists the
				// class's root types, or is null when it has none.
				GCRootInfo[] roots;
				try {
					roots = ((IClass) cl).getGCRootInfo();
				} catch (SnapshotException e1) {
					throw new AnalysisException(e1);
				}
				int id = ((IClass) cl).getClassLoaderId();
				item.setObjectId(id);
				// isGCRoot is asked about the loader id, not the class.
				item.setGCRoot(snapshot.isGCRoot(id));
				item.setSuffix(roots != null ? GCRootInfo.getTypeSetAsString(roots) : null);
				return item;
			}).skip(request.from()).limit(request.getPageSize()).collect(Collectors.toList());
			response.setTotalSize(classLoaders.size());
			response.setResults(items);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Runs the class-loader explorer query once. It derives the summary, totalled over every
	 * top-level loader, and one page of loader items.
	 */
	@Override
	public Response<com.elnoza.model.classloaders.ClassLoader> getClassLoaders(ISnapshot snapshot,
			PaginationRequest request) {
		Response<com.elnoza.model.classloaders.ClassLoader> response = new Response<>();
		try {
			com.elnoza.model.classloaders.ClassLoader classLoader = new com.elnoza.model.classloaders.ClassLoader();
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "ClassLoaderExplorerQuery");
			com.elnoza.model.classloaders.Summary summary = getClassLoaderSummary(result);
			classLoader.setSummary(summary);
			// This calls the private two-argument overload, not this endpoint.
			List<Item> items = getClassLoaders(result, request);
			classLoader.setItems(items);
			response.setTotalSize(result.getElements().size());
			response.setResult(classLoader);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Finds the loader row by object id in a map built from the top-level elements, then pages its
	 * children with skip and limit.
	 */
	@Override
	public Response<Item> getClassLoadersChildren(ISnapshot snapshot, int classLoaderId, PaginationRequest request) {
		Response<Item> response = new Response<>();
		try {
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "ClassLoaderExplorerQuery");
			Object o = getAllClassLoaders(result).get(classLoaderId);
			List<?> children = result.getChildren(o);
			List<Item> items = children.stream().map(c -> {
				Item item = new Item();
				item.setObjectId(result.getContext(c).getObjectId());
				item.setPrefix(((IDecorator) result).prefix(c));
				item.setLabel((String) result.getColumnValue(c, 0));
				item.setNumberOfInstances((Integer) result.getColumnValue(c, 2));
				// A child that is a class gets only the instance count. Any other child is marked
				// as a class loader and also gets its defined-class count from column 1.
				if (!(c instanceof IClass)) {
					item.setClassLoader(true);
					item.setDefinedClasses((Integer) result.getColumnValue(c, 1));
				}
				return item;
			}).skip(request.from()).limit(request.getPageSize()).collect(Collectors.toList());
			response.setTotalSize(children.size());
			response.setResults(items);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Runs an OQL query with the arguments held in DirectByteBufferData.ARGS. The private overload
	 * only builds rows when the result is a table.
	 */
	@Override
	public Response<DirectByteBuffer> getDirectByteBuffer(ISnapshot snapshot, PaginationRequest request) {
		Response<DirectByteBuffer> response = new Response<>();
		try {
			IResult result = Helper.executeCmd(snapshot, "oql", DirectByteBufferData.ARGS);
			return getDirectByteBuffer(snapshot, result, request);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Builds one item per thread row, filters by search text, then sorts and pages. The summary
	 * totals retained and shallow sizes over every filtered thread, not just the page.
	 */
	@Override
	public Response<com.elnoza.model.thread.Thread> getThreads(ISnapshot snapshot, PaginationRequest request) {
		Response<com.elnoza.model.thread.Thread> response = new Response<>();
		try {
			com.elnoza.model.thread.Thread thread = new com.elnoza.model.thread.Thread();
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "thread_overview");
			List<com.elnoza.model.thread.Item> filterResult = result.getElements().stream().map(row -> {
				com.elnoza.model.thread.Item item = new com.elnoza.model.thread.Item();
				int objectId = result.getContext(row).getObjectId();
				item.setName((String) result.getColumnValue(row, 1));
				item.setObject((String) result.getColumnValue(row, 0));
				item.setObjectId(objectId);
				item.setRetainedSize(((Bytes) result.getColumnValue(row, 3)).getValue());
				item.setShallowSize(((Bytes) result.getColumnValue(row, 2)).getValue());
				item.setContextClassLoader((String) result.getColumnValue(row, 4));
				// The daemon flag's column depends on the table width: with exactly 10 columns it
				// is read from column 6, otherwise from column 5.
				boolean includesMaxLocalRetained = result.getColumns().length == 10;
				int daemonColumn = includesMaxLocalRetained ? 6 : 5;
				item.setDaemon((Boolean) result.getColumnValue(row, daemonColumn));
				// hasStack reflects whether the row has frame children, which is what
				// getThreadStackTrace and getThreadLocalVaribales read.
				item.setHasStack(result.hasChildren(row));
				return item;
			}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
			List<com.elnoza.model.thread.Item> paginationData = filterResult.stream()
					.sorted(com.elnoza.model.thread.Item.sort(request.getColumn(), request.getOrder()))
					.skip(request.from()).limit(request.getPageSize()).collect(Collectors.toList());

			// The summary is taken from filterResult, so it follows the search text but ignores
			// paging.
			com.elnoza.model.thread.Summary summary = getSummary(filterResult);
			thread.setSummary(summary);
			thread.setItems(paginationData);
			response.setTotalSize(filterResult.size());
			response.setResult(thread);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Runs thread_overview restricted to the one given thread object, so the first element is that
	 * thread and its children are its stack frames. All matching frames are returned without
	 * paging; the request supplies only the search text.
	 */
	@Override
	public Response<StackTraceFrame> getThreadStackTrace(ISnapshot snapshot, int objectId, PaginationRequest request) {
		Response<StackTraceFrame> response = new Response<>();
		try {
			Map<String, Object> args = new HashMap<>();
			// buildHeapObjectArgument wraps the single id in the form the command expects for its
			// objects argument.
			args.put("objects", Helper.buildHeapObjectArgument(new int[] { objectId }));
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "thread_overview", args);
			List<?> elements = result.getElements();
			boolean includesMaxLocalRetained = result.getColumns().length == 10;
			// A thread without frames leaves the response with nothing set by this method.
			if (result.hasChildren(elements.get(0))) {
				List<?> frames = result.getChildren(elements.get(0));
				List<StackTraceFrame> filterResult = frames.stream().map(f -> {
					StackTraceFrame sf = new StackTraceFrame();
					sf.setStack((String) result.getColumnValue(f, 0));
					sf.setHasLocal(result.hasChildren(f));
					// The max-locals retained size is read from column 4 only when the table has
					// 10 columns and the value is present; otherwise 0 is stored.
					sf.setMaxLocalsRetainedSize(includesMaxLocalRetained && result.getColumnValue(f, 4) != null
							? ((Bytes) result.getColumnValue(f, 4)).getValue() : 0L);
					return sf;
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());

				// At most one frame is flagged: the first one, after search filtering, whose text
				// lacks Native Method. The caller passes that flag back to
				// getThreadLocalVaribales.
				filterResult.stream().filter(t -> !t.getStack().contains("Native Method")).findFirst()
						.ifPresent(sf -> sf.setFirstNonNativeFrame(true));
				response.setResults(filterResult);
				response.setTotalSize(filterResult.size());
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Lists the local variables of one stack frame of one thread as heap objects, then filters,
	 * sorts and pages them.
	 */
	@Override
	public Response<LocalVariable> getThreadLocalVaribales(ISnapshot snapshot, int objectId, int stackTraceFrameIndex,
			boolean isFirstNonNativeFrame, PaginationRequest request) {
		Response<LocalVariable> response = new Response<>();
		try {
			Map<String, Object> args = new HashMap<>();
			args.put("objects", Helper.buildHeapObjectArgument(new int[] { objectId }));
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "thread_overview", args);
			List<?> elements = result.getElements();
			// A thread without frames succeeds with a fixed message and no results.
			if (!result.hasChildren(elements.get(0))) {
				response.setMessage("Sorry! Data not available.");
				response.setStatus(Boolean.TRUE);
				return response;
			}
			List<?> frames = result.getChildren(elements.get(0));
			// stackTraceFrameIndex is 1-based. Example: for a thread with 12 frames, index 1 reads
			// frames.get(0) and index 12 the last frame, while index 0 asks for position -1,
			// throws, and ends as a failure response.
			Object frame = frames.get(stackTraceFrameIndex - 1);
			if (result.hasChildren(frame)) {
				List<?> locals = result.getChildren(frame);
				List<LocalVariable> filterResult = locals.stream().map(l -> {
					LocalVariable lv = new LocalVariable();
					int id = result.getContext(l).getObjectId();
					try {
						IObject object = snapshot.getObject(id);
						lv.setObjectId(id);
						lv.setLabel(object.getDisplayName());
						lv.setShallowSize(object.getUsedHeapSize());
						lv.setRetainedSize(object.getRetainedHeapSize());
						lv.setObjectType(Helper.typeOf(object));
						lv.setGCRoot(snapshot.isGCRoot(id));
						lv.setHasOutbound(result.hasChildren(l));
						lv.setPrefix("<local>");
						// Only in the first non-native frame is a local checked for being the
						// monitor this thread is blocked on. A GC root entry with a non-zero
						// context id, the BUSY_MONITOR bit set and a context equal to the thread
						// id turns the prefix into <local, blocked on>.
						if (isFirstNonNativeFrame) {
							GCRootInfo[] gcRootInfos = object.getGCRootInfo();
							if (gcRootInfos != null) {
								for (GCRootInfo gcRootInfo : gcRootInfos) {
									if (gcRootInfo.getContextId() != 0
											&& (gcRootInfo.getType() & GCRootInfo.Type.BUSY_MONITOR) != 0) {
										if (gcRootInfo.getContextId() == objectId) {
											lv.setPrefix("<local, blocked on>");
										}
									}
								}
							}
						}
						// The suffix is computed for every local, whether or not the prefix
						// changed.
						lv.setSuffix(Helper.getSuffix(snapshot, id));
						return lv;
					} catch (Exception e1) {
						throw new AnalysisException(e1.getMessage());
					}
				}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());
				List<LocalVariable> paginationData = filterResult.stream()
						.sorted(LocalVariable.sort(request.getColumn(), request.getOrder())).skip(request.from())
						.limit(request.getPageSize()).collect(Collectors.toList());
				response.setResults(paginationData);
				response.setTotalSize(filterResult.size());
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Scans the unfiltered thread rows for the given id and keeps only the first match. items
	 * therefore holds zero or one thread and the summary totals just that one. An unknown id still
	 * succeeds with an empty list.
	 */
	@Override
	public Response<com.elnoza.model.thread.Thread> getThreadById(ISnapshot snapshot, int objectId) {
		Response<com.elnoza.model.thread.Thread> response = new Response<>();
		try {
			com.elnoza.model.thread.Thread thread = new com.elnoza.model.thread.Thread();
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "thread_overview");
			List<com.elnoza.model.thread.Item> items = new ArrayList<>();
			for (Object obj : result.getElements()) {
				int id = result.getContext(obj).getObjectId();
				if (id != objectId) {
					continue;
				}
				com.elnoza.model.thread.Item item = new com.elnoza.model.thread.Item();
				item.setName((String) result.getColumnValue(obj, 1));
				item.setObject((String) result.getColumnValue(obj, 0));
				item.setObjectId(id);
				item.setRetainedSize(((Bytes) result.getColumnValue(obj, 3)).getValue());
				item.setShallowSize(((Bytes) result.getColumnValue(obj, 2)).getValue());
				item.setContextClassLoader((String) result.getColumnValue(obj, 4));
				boolean includesMaxLocalRetained = result.getColumns().length == 10;
				int daemonColumn = includesMaxLocalRetained ? 6 : 5;
				item.setDaemon((Boolean) result.getColumnValue(obj, daemonColumn));
				item.setHasStack(result.hasChildren(obj));
				items.add(item);
				// Stopping here keeps at most one item even if the id appeared twice.
				break;
			}
			com.elnoza.model.thread.Summary summary = getSummary(items);
			thread.setSummary(summary);
			thread.setItems(items);
			response.setTotalSize(items.size());
			response.setResult(thread);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Returns the object id of the thread whose name and object label both match exactly. It
	 * returns 0 when both arguments are null, when nothing matches, or when anything fails.
	 */
	@Override
	public int getThreadObjectId(ISnapshot snapshot, String threadName, String objectName) {
		int objectId = 0;
		try {
			if (threadName == null && objectName == null) {
				return 0;
			}
			IResultTree result = (IResultTree) Helper.executeCmd(snapshot, "thread_overview");
			List<com.elnoza.model.thread.Item> filterResult = result.getElements().stream().map(row -> {
				com.elnoza.model.thread.Item item = new com.elnoza.model.thread.Item();
				String name = (String) result.getColumnValue(row, 1);
				item.setName(name);
				String objName = (String) result.getColumnValue(row, 0);
				// Non-matching rows leave their id unset. The non-zero filter below removes them,
				// and the search predicate built from threadName filters as well.
				if (name.equals(threadName) && objName.equals(objectName)) {
					item.setObjectId(result.getContext(row).getObjectId());
				}
				return item;
			}).filter(Helper.createSearchPredicate(threadName)).filter(item -> item.getObjectId() != 0)
					.collect(Collectors.toList());
			// On an empty list, get(0) throws and the catch returns 0.
			return filterResult.get(0).getObjectId();
		} catch (Exception e) {
			return objectId;
		}
	}

	@Override
	public Response<ClassReferrerModel> getOutboundClassOfClassReference(ISnapshot snapshot, int objectId) {
		Response<ClassReferrerModel> response = new Response<>();
		try {
			// class_references returns a top row for the queried object, and the first element is
			// turned into the model.
			IResultTree resultTree = queryIOBoundClassOfClassReference(snapshot, objectId, Boolean.TRUE);
			ClassReferrerModel classReferrerModel = getClassReferrer(resultTree, resultTree.getElements().get(0));
			response.setResult(classReferrerModel);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<ClassReferrerModel> getChildrenOutboundClassOfClassReference(ISnapshot snapshot,
			List<Integer> objectIds, PaginationRequest request) {
		Response<ClassReferrerModel> response = new Response<>();
		try {
			// The ids are unboxed into an int array so the query gets all of them under its
			// objects argument.
			int[] ids = objectIds.stream().mapToInt(i -> i).toArray();
			IResultTree resultTree = queryIOBoundClassOfClassReference(snapshot, ids, Boolean.TRUE);
			List<?> children = resultTree.getChildren(resultTree.getElements().get(0));
			// Slicing happens only when there are more children than a page. Example: with page
			// size 10 and 8 children, all 8 are returned.
			List<?> elementsSubList = children.size() > request.getPageSize() ? children.subList(request.from(), request.to(children.size()))
					: children;
			List<ClassReferrerModel> filterResult = elementsSubList.stream().map(c -> {
				ClassReferrerModel model = getClassReferrer(resultTree, c);
				return model;
			}).collect(Collectors.toList());
			response.setResults(filterResult);
			response.setTotalSize(children.size());
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	@Override
	public Response<ClassReferrerModel> getInboundClassOfClassReference(ISnapshot snapshot, int objectId) {
		Response<ClassReferrerModel> response = new Response<>();
		try {
			IResultTree resultTree = queryIOBoundClassOfClassReference(snapshot, objectId, Boolean.FALSE);
			ClassReferrerModel classReferrerModel = getClassReferrer(resultTree, resultTree.getElements().get(0));
			response.setResult(classReferrerModel);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Mirrors the outbound children variant, with the query's inbound flag set.
	 */
	@Override
	public Response<ClassReferrerModel> getChildrenInboundClassOfClassReference(ISnapshot snapshot,
			List<Integer> objectIds, PaginationRequest request) {
		Response<ClassReferrerModel> response = new Response<>();
		try {
			int[] ids = objectIds.stream().mapToInt(i -> i).toArray();
			IResultTree resultTree = queryIOBoundClassOfClassReference(snapshot, ids, Boolean.FALSE);
			List<?> children = resultTree.getChildren(resultTree.getElements().get(0));
			List<?> elementsSubList = children.size() > request.getPageSize() ? children.subList(request.from(), request.to(children.size()))
					: children;
			List<ClassReferrerModel> filterResult = elementsSubList.stream().map(c -> {
				ClassReferrerModel model = getClassReferrer(resultTree, c);
				return model;
			}).collect(Collectors.toList());
			response.setResults(filterResult);
			response.setTotalSize(children.size());
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * The id is resolved by queryMultiplePath2GCRootsTreeByClassId, which expects an instance id.
	 * The top elements of the merged shortest-paths tree are then paged.
	 */
	@Override
	public Response<MergePathToGCRootsTreeNode> getRootsOfMergePathToGCRootsByClassId(ISnapshot snapshot, int classId,
			Group group, PaginationRequest request) {
		Response<MergePathToGCRootsTreeNode> response = new Response<>();
		try {
			IResultTree tree = queryMultiplePath2GCRootsTreeByClassId(snapshot, classId, group);
			return buildMergePathRootsNode(snapshot, tree, tree.getElements(), request, ROOT);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * The id path is followed from the top of a freshly computed tree. When it leads nowhere, the
	 * page is empty with total 0.
	 */
	@Override
	public Response<MergePathToGCRootsTreeNode> getChildrenOfMergePathToGCRootsByClassId(ISnapshot snapshot, int classId,
			List<Integer> objectIdPathInGCPathTree, Group group, PaginationRequest request) {
		Response<MergePathToGCRootsTreeNode> response = new Response<>();
		try {
			IResultTree tree = queryMultiplePath2GCRootsTreeByClassId(snapshot, classId, group);
			Object object = Helper.fetchObjectInResultTree(tree, objectIdPathInGCPathTree);
			List<?> elements = object == null ? Collections.emptyList() : tree.getChildren(object);
			return buildMergePathRootsNode(snapshot, tree, elements, request, CHILD);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Pulls shortest paths from the origin to GC roots one at a time. It drops the first skip of
	 * them, keeps up to count (or all when count is -1), and merges the kept paths into one tree
	 * rooted at the origin. Fields listed in GCRootPathNodeModel.EXCLUDES become a per-class
	 * exclude map for the path computer.
	 */
	@Override
	public Response<GCRootPathModel> getPathToGCRoots(ISnapshot snapshot, int originId, int skip, int count) {
		Response<GCRootPathModel> response = new Response<>();
		try {
			Map<IClass, Set<String>> excludeMap = Helper.convert(snapshot, GCRootPathNodeModel.EXCLUDES);
			IPathsFromGCRootsComputer computer = snapshot.getPathsFromGCRoots(originId, excludeMap);
			List<int[]> paths = new ArrayList<>();
			int index = 0;
			int get = 0;
			int[] current;
			// With count -1 the loop keeps every path after the skipped ones.
			if (count == -1) {
				while ((current = computer.getNextShortestPath()) != null) {
					if (index < skip) {
						index++;
						continue;
					}

					paths.add(current);
				}
			} else {
				// Skipped paths advance index but not get, so get counts kept paths only. Example:
				// skip 2 and count 3 read five paths, discard the first two and keep paths three
				// to five.
				while (get < count && (current = computer.getNextShortestPath()) != null) {
					if (index < skip) {
						index++;
						continue;
					}

					paths.add(current);
					get++;
				}
			}

			// One more path is requested after the loop to tell whether a further page exists.
			boolean hasMore = computer.getNextShortestPath() != null;
			GCRootPathModel gcRootPathModel = new GCRootPathModel();
			gcRootPathModel.setCount(paths.size());
			gcRootPathModel.setHasMore(hasMore);

			GCRootPathNodeModel gcRootPathNodeModel = new GCRootPathNodeModel();
			IObject object = snapshot.getObject(originId);
			gcRootPathNodeModel.setOrigin(true);
			gcRootPathNodeModel.setObjectId(originId);
			gcRootPathNodeModel.setLabel(object.getDisplayName());
			gcRootPathNodeModel.setSuffix(Helper.getSuffix(snapshot, originId));
			gcRootPathNodeModel.setGCRoot(snapshot.isGCRoot(originId));
			gcRootPathNodeModel.setObjectType(Helper.typeOf(object));
			gcRootPathNodeModel.setShallowSize(object.getUsedHeapSize());
			gcRootPathNodeModel.setRetainedSize(object.getRetainedHeapSize());
			gcRootPathModel.setTree(gcRootPathNodeModel);

			// With no kept paths, the tree is just the origin node.
			if (paths.size() == 0) {
				response.setResult(gcRootPathModel);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
				return response;
			}

			// Position 0 is skipped because the tree's root already stands for the origin. A child
			// already present under the current parent is reused, so paths sharing a prefix share
			// nodes. Example: paths [o, a, r1] and [o, a, b, r2] produce one node a with children
			// r1 and b.
			for (int[] path : paths) {
				GCRootPathNodeModel parentNode = gcRootPathNodeModel;
				for (index = 1; index < path.length; index++) {
					int childId = path[index];
					GCRootPathNodeModel childNode = parentNode.getChild(childId);
					if (childNode == null) {
						IObject childObj = snapshot.getObject(childId);
						childNode = new GCRootPathNodeModel();
						childNode.setObjectId(childId);
						// getPrefix takes the referrer first. In these paths each child refers to
						// its parent, so the child id goes first, as the referrer does for inbound
						// lists in getIOBoundsOfObject.
						childNode.setPrefix(Helper.getPrefix(snapshot, childId, parentNode.getObjectId()));
						childNode.setLabel(childObj.getDisplayName());
						childNode.setSuffix(Helper.getSuffix(snapshot, childId));
						childNode.setGCRoot(snapshot.isGCRoot(childId));
						childNode.setObjectType(Helper.typeOf(childObj));
						childNode.setShallowSize(childObj.getUsedHeapSize());
						childNode.setRetainedSize(childObj.getRetainedHeapSize());
						parentNode.addChild(childNode);
					}
					parentNode = childNode;
				}
			}
			response.setResult(gcRootPathModel);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Turns snapshot fields into model Fields, resolving object references to their id and value
	 * text. Any failure, including a failed reference lookup, surfaces as one AnalysisException
	 * carrying the message.
	 */
	private List<Field> buildFields(List<org.eclipse.mat.snapshot.model.Field> fields) {
		List<Field> fieldList = new ArrayList<>();
		try {
			for (org.eclipse.mat.snapshot.model.Field field : fields) {
				Field f = new Field();
				f.setFieldType(field.getType());
				f.setName(field.getName());
				Object value = null;
				value = field.getValue();
				if (value instanceof ObjectReference) {
					try {
						f.setObjectId(((ObjectReference) value).getObjectId());
						f.setValue(Helper.getObjectValue(((ObjectReference) value).getObject()));
					} catch (SnapshotException e) {
						throw new AnalysisException(e);
					}
				} else if (value != null) {
					// A null non-reference value leaves the Field's value unset.
					f.setValue(value.toString());
				}
				fieldList.add(f);
			}
			return fieldList;
		} catch (Exception e) {
			throw new AnalysisException("Failed to build fields - " + e.getMessage());
		}
	}

	/**
	 * Maps ungrouped dominator tree rows, where column 0 is the label, 1 the shallow size, 2 the
	 * retained size and 3 the percentage. Child mode slices the given children and keeps tree
	 * order. Root mode builds every row, filters by search text, sorts and pages.
	 */
	private Response<DefaultDTData> buildDefaultDTData(ISnapshot snapshot, IStructuredResult tree, List<?> elements,
			PaginationRequest paginationRequest, String type) throws SnapshotException {
		Response<DefaultDTData> response = new Response<>();
		try {
			if (CHILD.equalsIgnoreCase(type)) {
				List<?> elementsSubList = elements.size() > paginationRequest.getPageSize()
						? elements.subList(paginationRequest.from(), paginationRequest.to(elements.size()))
						: elements;
				// The rows are mapped on a parallel stream, and collecting to a list still keeps
				// the element order.
				List<DefaultDTData> filteredResult = elementsSubList.parallelStream().map(e -> {
					DefaultDTData di = new DefaultDTData();
					int objectId = tree.getContext(e).getObjectId();
					di.setObjectId(objectId);
					di.setGCRoot(snapshot.isGCRoot(objectId));
					di.setLabel((String) tree.getColumnValue(e, 0));
					// A failed object lookup leaves type, suffix and prefix unset for that row
					// instead of failing the page.
					try {
						di.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
						IObject object = snapshot.getObject(objectId);
						di.setSuffix(Helper.getSuffix(object.getGCRootInfo()));
						di.setPrefix(Helper.getPrefix(snapshot, objectId));
					} catch (SnapshotException e2) {
					}
					di.setPercent((Double) tree.getColumnValue(e, 3));
					di.setRetainedSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					di.setShallowSize(((Bytes) tree.getColumnValue(e, 1)).getValue());
					return di;
				}).collect(Collectors.toList());
				response.setTotalSize(elements.size());
				response.setResults(filteredResult);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			} else {
				List<DefaultDTData> filteredResult = elements.parallelStream().map(e -> {
					DefaultDTData di = new DefaultDTData();
					int objectId = tree.getContext(e).getObjectId();
					di.setObjectId(objectId);
					di.setGCRoot(snapshot.isGCRoot(objectId));
					di.setLabel((String) tree.getColumnValue(e, 0));
					try {
						di.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
						IObject object = snapshot.getObject(objectId);
						di.setSuffix(Helper.getSuffix(object.getGCRootInfo()));
						di.setPrefix(Helper.getPrefix(snapshot, objectId));
					} catch (SnapshotException e2) {
					}
					di.setPercent((Double) tree.getColumnValue(e, 3));
					di.setRetainedSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					di.setShallowSize(((Bytes) tree.getColumnValue(e, 1)).getValue());
					return di;
				}).filter(Helper.createSearchPredicate(paginationRequest.getSearchText()))
						.collect(Collectors.toList());
				List<DefaultDTData> paginationData = filteredResult.parallelStream()
						.sorted(DefaultDTData.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
						.skip(paginationRequest.from()).limit(paginationRequest.getPageSize())
						.collect(Collectors.toList());
				response.setTotalSize(filteredResult.size());
				response.setResults(paginationData);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			// Any failure is rethrown with a prefix naming this builder, and the calling endpoint
			// turns it into a failure response.
			throw new AnalysisException("Failed to build dominator tree default items - " + e.getMessage());
		}
		return response;
	}

	/**
	 * Grouped dominator rows use another column layout than the ungrouped view: 1 is the object
	 * count, 2 the shallow size, 3 the retained size and 4 the percentage. Unlike the ungrouped
	 * builder, a failed type lookup here fails the whole page.
	 */
	private Response<ClassDTData> builClassDTData(ISnapshot snapshot, IStructuredResult tree, List<?> elements,
			PaginationRequest paginationRequest, String type) throws SnapshotException {
		Response<ClassDTData> response = new Response<>();
		try {
			if (CHILD.equalsIgnoreCase(type)) {
				List<?> elementsSubList = elements.size() > paginationRequest.getPageSize()
						? elements.subList(paginationRequest.from(), paginationRequest.to(elements.size()))
						: elements;
				List<ClassDTData> filteredResult = elementsSubList.stream().map(e -> {
					ClassDTData item = new ClassDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setObjectId(objectId);
					item.setLabel((String) tree.getColumnValue(e, 0));
					item.setObjects((Integer) tree.getColumnValue(e, 1));
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setGCRoot(snapshot.isGCRoot(objectId));
					item.setSuffix(null);
					// Class rows get the type of the object behind their context id.
					try {
						item.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
					} catch (SnapshotException se) {
						throw new AnalysisException(se);
					}

					return item;
				}).collect(Collectors.toList());
				response.setTotalSize(elements.size());
				response.setResults(filteredResult);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			} else {
				List<ClassDTData> filteredResult = elements.stream().map(e -> {
					ClassDTData item = new ClassDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setObjectId(objectId);
					item.setLabel((String) tree.getColumnValue(e, 0));
					item.setObjects((Integer) tree.getColumnValue(e, 1));
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setGCRoot(snapshot.isGCRoot(objectId));
					item.setSuffix(null);
					try {
						item.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
					} catch (SnapshotException se) {
						throw new AnalysisException(se);
					}

					return item;
				}).filter(Helper.createSearchPredicate(paginationRequest.getSearchText()))
						.collect(Collectors.toList());
				List<ClassDTData> paginationData = filteredResult.stream()
						.sorted(ClassDTData.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
						.skip(paginationRequest.from()).limit(paginationRequest.getPageSize())
						.collect(Collectors.toList());
				response.setTotalSize(filteredResult.size());
				response.setResults(paginationData);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			throw new AnalysisException("Failed to build dominator tree class items - " + e.getMessage());
		}
		return response;
	}

	/**
	 * Follows the grouped column layout. A class-loader row may have no object count in column 1,
	 * and a null is stored as 0.
	 */
	private Response<ClassLoaderDTData> buildClassLoaderDTData(ISnapshot snapshot, IStructuredResult tree,
			List<?> elements, PaginationRequest paginationRequest, String type) throws SnapshotException {
		Response<ClassLoaderDTData> response = new Response<>();
		try {
			if (CHILD.equalsIgnoreCase(type)) {
				List<?> elementsSubList = elements.size() > paginationRequest.getPageSize()
						? elements.subList(paginationRequest.from(), paginationRequest.to(elements.size()))
						: elements;
				List<ClassLoaderDTData> filteredResult = elementsSubList.stream().map(e -> {
					ClassLoaderDTData item = new ClassLoaderDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setObjectId(objectId);
					try {
						item.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
					} catch (SnapshotException se) {
						throw new AnalysisException(se);
					}
					item.setGCRoot(snapshot.isGCRoot(objectId));
					item.setLabel((String) tree.getColumnValue(e, 0));
					// The count is null-checked before unboxing because loader rows may leave it
					// empty.
					Object value = tree.getColumnValue(e, 1);
					item.setObjects(value != null ? (Integer) value : 0);
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setSuffix(null);
					return item;
				}).collect(Collectors.toList());
				response.setTotalSize(elements.size());
				response.setResults(filteredResult);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			} else {
				List<ClassLoaderDTData> filteredResult = elements.stream().map(e -> {
					ClassLoaderDTData item = new ClassLoaderDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setObjectId(objectId);
					try {
						item.setObjectType(Helper.typeOf(snapshot.getObject(objectId)));
					} catch (SnapshotException se) {
						throw new AnalysisException(se);
					}
					item.setGCRoot(snapshot.isGCRoot(objectId));
					item.setLabel((String) tree.getColumnValue(e, 0));
					Object value = tree.getColumnValue(e, 1);
					item.setObjects(value != null ? (Integer) value : 0);
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setSuffix(null);
					return item;
				}).filter(Helper.createSearchPredicate(paginationRequest.getSearchText()))
						.collect(Collectors.toList());
				List<ClassLoaderDTData> paginationData = filteredResult.stream()
						.sorted(ClassLoaderDTData.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
						.skip(paginationRequest.from()).limit(paginationRequest.getPageSize())
						.collect(Collectors.toList());
				response.setTotalSize(filteredResult.size());
				response.setResults(paginationData);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			throw new AnalysisException("Failed to build dominator tree classloader items - " + e.getMessage());
		}
		return response;
	}

	/**
	 * Package rows take their object id from the label's hashCode rather than from the context
	 * object. getDominatorTreeChildren hashes the label the same way to find a package parent
	 * again, while the GC-root flag still uses the context id.
	 */
	private Response<PackageDTData> buildPackageDTData(ISnapshot snapshot, IStructuredResult tree, List<?> elements,
			PaginationRequest paginationRequest, String type) throws SnapshotException {
		Response<PackageDTData> response = new Response<>();
		try {
			if (CHILD.equalsIgnoreCase(type)) {
				List<?> elementsSubList = elements.size() > paginationRequest.getPageSize()
						? elements.subList(paginationRequest.from(), paginationRequest.to(elements.size()))
						: elements;
				List<PackageDTData> filteredResult = elementsSubList.stream().map(e -> {
					PackageDTData item = new PackageDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setLabel((String) tree.getColumnValue(e, 0));
					item.setObjectId(item.getLabel().hashCode());
					Map<String, ?> subPackages = (Map) Helper.getFieldValueOrNull(e, "subPackages");
					// A missing subPackages field (a class node) or an empty map marks a leaf and
					// gets type 1; otherwise it gets 6.
					item.setObjectType(subPackages == null || subPackages.size() == 0 ? 1 : 6);
					// isGCRoot uses the context object id, not the label hash stored as the row
					// id.
					item.setGCRoot(snapshot.isGCRoot(objectId));
					Object value = tree.getColumnValue(e, 1);
					item.setObjects(value != null ? (Integer) value : 0);
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setSuffix(null);
					return item;
				}).collect(Collectors.toList());
				response.setTotalSize(elements.size());
				response.setResults(filteredResult);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			} else {
				List<PackageDTData> filteredResult = elements.stream().map(e -> {
					PackageDTData item = new PackageDTData();
					int objectId = tree.getContext(e).getObjectId();
					item.setLabel((String) tree.getColumnValue(e, 0));
					item.setObjectId(item.getLabel().hashCode());
					Map<String, ?> subPackages = (Map) Helper.getFieldValueOrNull(e, "subPackages");
					item.setObjectType(subPackages.size() == 0 ? 1 : 6);
					item.setGCRoot(snapshot.isGCRoot(objectId));
					Object value = tree.getColumnValue(e, 1);
					item.setObjects(value != null ? (Integer) value : 0);
					item.setShallowSize(((Bytes) tree.getColumnValue(e, 2)).getValue());
					item.setRetainedSize(((Bytes) tree.getColumnValue(e, 3)).getValue());
					item.setPercent((Double) tree.getColumnValue(e, 4));
					item.setSuffix(null);
					return item;
				}).filter(Helper.createSearchPredicate(paginationRequest.getSearchText()))
						.collect(Collectors.toList());
				List<PackageDTData> paginationData = filteredResult.stream()
						.sorted(PackageDTData.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
						.skip(paginationRequest.from()).limit(paginationRequest.getPageSize())
						.collect(Collectors.toList());
				response.setTotalSize(filteredResult.size());
				response.setResults(paginationData);
				response.setMessage("Successfully retrived data.");
				response.setStatus(Boolean.TRUE);
			}

		} catch (Exception e) {
			throw new AnalysisException("Failed to build dominator tree package items - " + e.getMessage());
		}
		return response;
	}

	/**
	 * Totals object count and shallow size over every histogram record, ignoring search and
	 * paging. The total size is the table's row count.
	 */
	private Summary getUnreachableObjectSummary(UnreachableObjectsHistogram histogram) {
		Summary summary = new Summary();
		summary.setTotalSize(histogram.getRowCount());

		int objects = 0;
		long shallowSize = 0;
		for (Object record : histogram.getRecords()) {
			objects += (int) histogram.getColumnValue(record, 1);
			shallowSize += ((Bytes) histogram.getColumnValue(record, 2)).getValue();
		}
		summary.setObjects(objects);
		summary.setShallowSize(shallowSize);
		return summary;
	}

	/**
	 * Copies the records and sorts them largest shallow size first before filtering, then sorts
	 * again by the request's column. Sorting a sequential stream is stable, so rows tied on the
	 * requested column keep the size order. The filtered count is written into the response as a
	 * side effect.
	 */
	private List<UnreachableObjectData> getUnreachableItems(UnreachableObjectsHistogram histogram,
			PaginationRequest request, Response<UnreachableObject> response) {
		List<?> total = new ArrayList<>(histogram.getRecords());
		total.sort((o1, o2) -> {
			long v2 = ((Bytes) histogram.getColumnValue(o2, 2)).getValue();
			long v1 = ((Bytes) histogram.getColumnValue(o1, 2)).getValue();
			return Long.compare(v2, v1);
		});

		List<UnreachableObjectData> filterResult = total.stream().map(t -> {
			UnreachableObjectData item = new UnreachableObjectData();
			item.setLabel((String) histogram.getColumnValue(t, 0));
			// fetchObjectId turns the row context into an id, covering rows whose context gives no
			// single object.
			item.setObjectId(Helper.fetchObjectId(histogram.getContext(t)));
			item.setObjects((Integer) histogram.getColumnValue(t, 1));
			item.setShallowSize(((Bytes) histogram.getColumnValue(t, 2)).getValue());
			return item;
		}).filter(Helper.createSearchPredicate(request.getSearchText())).collect(Collectors.toList());

		List<UnreachableObjectData> paginationData = filterResult.stream()
				.sorted(UnreachableObjectData.sort(request.getColumn(), request.getOrder())).skip(request.from())
				.limit(request.getPageSize()).collect(Collectors.toList());

		response.setTotalSize(filterResult.size());
		return paginationData;
	}

	/**
	 * Sums defined classes (column 1) and instances (column 2) across the top-level loaders only.
	 * The int casts unbox the column values.
	 */
	private com.elnoza.model.classloaders.Summary getClassLoaderSummary(IResultTree result) {
		com.elnoza.model.classloaders.Summary summary = new com.elnoza.model.classloaders.Summary();
		int definedClasses = 0;
		int numberOfInstances = 0;
		for (Object o : result.getElements()) {
			definedClasses += (int) result.getColumnValue(o, 1);
			numberOfInstances += (int) result.getColumnValue(o, 2);
		}
		summary.setDefinedClasses(definedClasses);
		summary.setNumberOfInstances(numberOfInstances);
		summary.setTotalSize(result.getElements().size());
		return summary;
	}

	/**
	 * Maps every top-level loader and pages with skip and limit. There is no search or sort, so
	 * pages follow the query's element order.
	 */
	private List<Item> getClassLoaders(IResultTree result, PaginationRequest paginationRequest) {
		List<Item> items = result.getElements().stream().map(e -> {
			Item item = new Item();
			item.setObjectId(result.getContext(e).getObjectId());
			item.setPrefix(((IDecorator) result).prefix(e));
			item.setLabel((String) result.getColumnValue(e, 0));
			item.setDefinedClasses((Integer) result.getColumnValue(e, 1));
			item.setNumberOfInstances((Integer) result.getColumnValue(e, 2));
			item.setClassLoader(true);
			return item;
		}).skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		return items;
	}

	/**
	 * Indexes the top-level rows by their context object id. If two rows share an id, the later
	 * row replaces the earlier one.
	 */
	private Map<Integer, Object> getAllClassLoaders(IResultTree result) {
		Map<Integer, Object> classLoaderIds = new HashMap<>();
		for (Object r : result.getElements()) {
			classLoaderIds.put(result.getContext(r).getObjectId(), r);
		}
		return classLoaderIds;
	}

	/**
	 * Refines the OQL table sorted by column 3, the capacity, descending, before both the summary
	 * and the items read it, so pages run from the largest buffers down. A non-table result still
	 * gives a successful response with an empty DirectByteBuffer and no total size.
	 */
	private Response<DirectByteBuffer> getDirectByteBuffer(ISnapshot snapshot, IResult result,
			PaginationRequest paginationRequest) {
		Response<DirectByteBuffer> response = new Response<>();
		DirectByteBuffer dbb = new DirectByteBuffer();
		if (result instanceof IResultTable) {
			IResultTable table = (IResultTable) result;
			RefinedResultBuilder builder = new RefinedResultBuilder(new SnapshotQueryContext(snapshot), table);
			// The sort is set on the builder before build, so every later read of the refined
			// table sees that order.
			builder.setSortOrder(3, Column.SortDirection.DESC);
			RefinedTable refinedTable = (RefinedTable) builder.build();
			com.elnoza.model.directbytebuffer.Summary summary = getSummary(refinedTable);
			dbb.setSummary(summary);
			List<com.elnoza.model.directbytebuffer.Item> items = getItems(refinedTable, paginationRequest);
			dbb.setItems(items);
			// The total counts every refined row, before paging.
			response.setTotalSize(refinedTable.getRows().size());
		}
		response.setResult(dbb);
		response.setMessage("Successfully retrived data.");
		response.setStatus(Boolean.TRUE);
		return response;
	}

	/**
	 * Totals position, limit and capacity over all rows as ints. Example: two buffers with
	 * capacities 1024 and 4096 give a capacity of 5120.
	 */
	private com.elnoza.model.directbytebuffer.Summary getSummary(RefinedTable refinedTable) {
		com.elnoza.model.directbytebuffer.Summary summary = new com.elnoza.model.directbytebuffer.Summary();
		summary.setTotalSize(refinedTable.getRowCount());
		int position = 0;
		int limit = 0;
		int capacity = 0;
		for (int i = 0; i < summary.getTotalSize(); i++) {
			Object row = refinedTable.getRow(i);
			position += (int) refinedTable.getColumnValue(row, 1);
			limit += (int) refinedTable.getColumnValue(row, 2);
			capacity += (int) refinedTable.getColumnValue(row, 3);
		}
		summary.setPosition(position);
		summary.setLimit(limit);
		summary.setCapacity(capacity);
		return summary;
	}

	/**
	 * Maps each row to its context id and columns 0 to 3, then takes one page from the already
	 * sorted rows with skip and limit.
	 */
	private List<com.elnoza.model.directbytebuffer.Item> getItems(RefinedTable refinedTable,
			PaginationRequest paginationRequest) {
		refinedTable.getRowCount();
		List<com.elnoza.model.directbytebuffer.Item> items = refinedTable.getRows().stream().map(r -> {
			com.elnoza.model.directbytebuffer.Item item = new com.elnoza.model.directbytebuffer.Item();
			item.setObjectId(refinedTable.getContext(r).getObjectId());
			item.setLabel((String) refinedTable.getColumnValue(r, 0));
			item.setPosition((Integer) refinedTable.getColumnValue(r, 1));
			item.setLimit((Integer) refinedTable.getColumnValue(r, 2));
			item.setCapacity((Integer) refinedTable.getColumnValue(r, 3));
			return item;
		}).skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());
		return items;
	}

	/**
	 * Sums retained and shallow sizes over the given items. The callers pass either the whole
	 * filtered thread list or the single thread found by id.
	 */
	private com.elnoza.model.thread.Summary getSummary(List<com.elnoza.model.thread.Item> items) {
		com.elnoza.model.thread.Summary summary = new com.elnoza.model.thread.Summary();
		summary.setTotalSize(items.size());
		summary.setRetainedHeap(items.stream().mapToLong(com.elnoza.model.thread.Item::getRetainedSize).sum());
		summary.setShallowHeap(items.stream().mapToLong(com.elnoza.model.thread.Item::getShallowSize).sum());
		return summary;
	}

	/**
	 * Reads referent ids for outbound lists or referrer ids for inbound lists, and maps each one
	 * to a JavaObject. Child mode slices the id list and keeps snapshot order. Root mode builds
	 * every row, filters by search text, sorts and pages, with a total counting the filtered rows.
	 */
	private Response<JavaObject> getIOBoundsOfObject(ISnapshot snapshot, boolean isOutbound, int objectId,
			PaginationRequest paginationRequest, String type) throws SnapshotException {
		Response<JavaObject> response = new Response<>();
		int[] ids = isOutbound ? snapshot.getOutboundReferentIds(objectId) : snapshot.getInboundRefererIds(objectId);
		List<Integer> list = Arrays.stream(ids).boxed().collect(Collectors.toList());
		// Both modes look up every listed object. In root mode that covers the whole id list
		// before paging.
		if (CHILD.equalsIgnoreCase(type)) {
			List<Integer> elementsSubList = list.size() > paginationRequest.
					getPageSize() ? list.subList(paginationRequest.from(), paginationRequest.to(list.size())) : list;
			List<JavaObject> filteredResult = elementsSubList.stream().map(id -> {
				JavaObject javaObject = new JavaObject();
				IObject object = null;
				try {
					object = snapshot.getObject(id);
				} catch (Exception e) {
					throw new AnalysisException(e.getMessage());
				}
				javaObject.setObjectId(id);
				javaObject.setLabel(object.getDisplayName());
				javaObject.setShallowSize(object.getUsedHeapSize());
				javaObject.setRetainedSize(object.getRetainedHeapSize());
				javaObject.setObjectType(Helper.typeOf(object));
				javaObject.setGCRoot(snapshot.isGCRoot(id));
				javaObject.setHasOutbound(true);
				javaObject.setHasInbound(true);
				try {
					// getPrefix always gets the referrer first and the referent second. For
					// outbound lists the inspected object is the referrer; for inbound lists the
					// listed object is.
					javaObject.setPrefix(Helper.getPrefix(snapshot, isOutbound ? objectId : id, isOutbound ? id : objectId));
				} catch (Exception e) {
					javaObject.setPrefix("");
				}
				try {
					javaObject.setSuffix(Helper.getSuffix(snapshot, id));
				} catch (Exception e) {
					javaObject.setSuffix("");
				}

				return javaObject;
			}).collect(Collectors.toList());

			response.setTotalSize(list.size());
			response.setResults(filteredResult);
			response.setStatus(Boolean.TRUE);
			response.setMessage("Successfully retrived data.");
		} else {
			// Root mode maps all ids before filtering, so a failed lookup for any one of them
			// fails the whole request.
			List<JavaObject> filteredResult = list.stream().map(id -> {
				JavaObject javaObject = new JavaObject();
				IObject object = null;
				try {
					object = snapshot.getObject(id);
				} catch (Exception e) {
					throw new AnalysisException(e.getMessage());
				}
				javaObject.setObjectId(id);
				javaObject.setLabel(object.getDisplayName());
				javaObject.setShallowSize(object.getUsedHeapSize());
				javaObject.setRetainedSize(object.getRetainedHeapSize());
				javaObject.setObjectType(Helper.typeOf(object));
				javaObject.setGCRoot(snapshot.isGCRoot(id));
				javaObject.setHasOutbound(true);
				javaObject.setHasInbound(true);
				try {
					javaObject.setPrefix(Helper.getPrefix(snapshot, isOutbound ? objectId : id, isOutbound ? id : objectId));
				} catch (Exception e) {
					javaObject.setPrefix("");
				}
				try {
					javaObject.setSuffix(Helper.getSuffix(snapshot, id));
				} catch (Exception e) {
					javaObject.setSuffix("");
				}
				
				return javaObject;
			}).filter(Helper.createSearchPredicate(paginationRequest.getSearchText())).collect(Collectors.toList());
			List<JavaObject> paginationData = filteredResult.stream()
					.sorted(JavaObject.sort(paginationRequest.getColumn(), paginationRequest.getOrder()))
					.skip(paginationRequest.from()).limit(paginationRequest.getPageSize()).collect(Collectors.toList());

			response.setTotalSize(filteredResult.size());
			response.setResults(paginationData);
			response.setStatus(Boolean.TRUE);
			response.setMessage("Successfully retrived data.");
		}
		return response;
	}

	/**
	 * objectId may be a single Integer or an int[]. Either way the query receives an int array
	 * under objects, and inbound is the negation of isOutbound.
	 */
	private IResultTree queryIOBoundClassOfClassReference(ISnapshot snapshot, Object objectId, Boolean isOutbound)
			throws SnapshotException {
		Map<String, Object> args = new HashMap<>();
		if (objectId instanceof int[])
			args.put("objects", objectId);
		else
			args.put("objects", new int[] { (Integer) objectId });
		args.put("inbound", !isOutbound);
		return (IResultTree) Helper.executeCmd(snapshot, "class_references", args);
	}

	/**
	 * The row's context is cast to IContextObjectSet, so both the representative id and all
	 * grouped object ids are kept.
	 */
	private ClassReferrerModel getClassReferrer(IResultTree resultTree, Object row) {
		ClassReferrerModel classReferrerModel = new ClassReferrerModel();
		classReferrerModel.setLabel((String) resultTree.getColumnValue(row, 0));
		classReferrerModel.setObjects((Integer) resultTree.getColumnValue(row, 1));
		classReferrerModel.setShallowSize(((Bytes) resultTree.getColumnValue(row, 2)).getValue());
		IContextObjectSet context = (IContextObjectSet) resultTree.getContext(row);
		classReferrerModel.setObjectId(context.getObjectId());
		classReferrerModel.setObjectIds(context.getObjectIds());
		// The referrer type is derived from the icon the result tree gives the row through
		// IIconProvider.
		classReferrerModel.setType(Helper.getClassReferrerType(((IIconProvider) resultTree).getIcon(row)));
		return classReferrerModel;
	}

	/**
	 * Resolves the given id as an instance, takes its class, and asks for merged shortest paths
	 * from every instance of that class. An id that isn't an InstanceImpl makes the cast throw,
	 * which the calling endpoint reports as a failure.
	 */
	private IResultTree queryMultiplePath2GCRootsTreeByClassId(ISnapshot snapshot, int objectId, Group group)
			throws Exception {
		InstanceImpl instanceImpl = (InstanceImpl) snapshot.getObject(objectId);
		ClassImpl clazz = (ClassImpl) snapshot.getObject(instanceImpl.getClassId());
		Map<String, Object> args = new HashMap<>();
		// All instance ids of the class are passed, so the tree merges paths of every instance,
		// not just the one given.
		args.put("objects", Helper.buildHeapObjectArgument(clazz.getObjectIds()));
		return (IResultTree) Helper.executeCmd(snapshot, "merge_shortest_paths", args);
	}

	/**
	 * Merged-path rows read the class name from column 0, referenced objects from 1, shallow heap
	 * from 2, referenced shallow heap from 3 and retained heap from 4. A failed object lookup only
	 * leaves the suffix unset. Root pages use no search text or sorting.
	 */
	private Response<MergePathToGCRootsTreeNode> buildMergePathRootsNode(ISnapshot snapshot, IResultTree tree,
			List<?> elements, PaginationRequest request, String type) {
		Response<MergePathToGCRootsTreeNode> response = new Response<>();
		if (CHILD.equalsIgnoreCase(type)) {
			// Child pages are sliced only when there are more elements than a page. Root pages
			// always use skip/limit.
			List<?> elementsSubList = elements.size() > request.getPageSize() ? elements.subList(request.from(), request.to(elements.size()))
					: elements;
			List<MergePathToGCRootsTreeNode> items = elementsSubList.stream().map(e -> {
				MergePathToGCRootsTreeNode item = new MergePathToGCRootsTreeNode();
				int objectId = tree.getContext(e).getObjectId();
				IObject object = null;
				try {
					object = snapshot.getObject(objectId);
					item.setSuffix(Helper.getSuffix(object.getGCRootInfo()));
				} catch (Exception e1) {
				}
				item.setObjectId(tree.getContext(e).getObjectId());
				item.setObjectType(Helper.typeOf(object));
				item.setgCRoot(snapshot.isGCRoot(objectId));
				item.setClassName(tree.getColumnValue(e, 0).toString());
				item.setRefObjects((Integer) tree.getColumnValue(e, 1));
				item.setShallowHeap(((Bytes) tree.getColumnValue(e, 2)).getValue());
				item.setRefShallowHeap(((Bytes) tree.getColumnValue(e, 3)).getValue());
				item.setRetainedHeap(((Bytes) tree.getColumnValue(e, 4)).getValue());
				return item;
			}).collect(Collectors.toList());
			response.setTotalSize(elements.size());
			response.setResults(items);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		} else {
			List<MergePathToGCRootsTreeNode> items = elements.stream().map(e -> {
				MergePathToGCRootsTreeNode item = new MergePathToGCRootsTreeNode();
				int objectId = tree.getContext(e).getObjectId();
				IObject object = null;
				try {
					object = snapshot.getObject(objectId);
					item.setSuffix(Helper.getSuffix(object.getGCRootInfo()));
				} catch (Exception e1) {
				}
				item.setObjectId(tree.getContext(e).getObjectId());
				item.setObjectType(Helper.typeOf(object));
				item.setgCRoot(snapshot.isGCRoot(objectId));
				item.setClassName(tree.getColumnValue(e, 0).toString());
				item.setRefObjects((Integer) tree.getColumnValue(e, 1));
				item.setShallowHeap(((Bytes) tree.getColumnValue(e, 2)).getValue());
				item.setRefShallowHeap(((Bytes) tree.getColumnValue(e, 3)).getValue());
				item.setRetainedHeap(((Bytes) tree.getColumnValue(e, 4)).getValue());
				return item;
			}).skip(request.from()).limit(request.getPageSize()).collect(Collectors.toList());
			response.setTotalSize(elements.size());
			response.setResults(items);
			response.setMessage("Successfully retrived data.");
			response.setStatus(Boolean.TRUE);
			return response;
		}
	}

	/**
	 * True when either list has at least one entry.
	 */
	private boolean isProblemDetected(List<Problem> leakProb, List<Problem> largeObjProb) {
		if (leakProb.size() > 0 || largeObjProb.size() > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * True when the list has at least one entry.
	 */
	private boolean isProblemDetected(List<Problem> leakProb) {
		if (leakProb.size() > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Runs the leak-suspect report and creates one DANGER Problem per child named Problem Suspect.
	 * Children named Hint, which getLeakSuspect turns into records, are not counted here. Any
	 * exception ends the scan and returns the problems collected so far.
	 */
	private List<Problem> getLeakProblems(ISnapshot snapshot) {
		List<Problem> problems = new ArrayList<>();
		try {
			IResult result = Helper.executeCmd(snapshot, Command.LEAK_SUSPECT.getCommand());
			if (result instanceof SectionSpec) {
				SectionSpec sectionSpec = (SectionSpec) result;
				List<Spec> specs = sectionSpec.getChildren();
				for (int i = 0; i < specs.size(); i++) {
					QuerySpec spec = (QuerySpec) specs.get(i);
					String name = spec.getName();
					if (name == null || name.isEmpty()) {
						continue;
					}

					Problem problem = new Problem();
					// Problems are added only for suspect children; the Problem created just above
					// is dropped for all others.
					if (name.startsWith("Problem Suspect")) {
						CompositeResult cr = (CompositeResult) spec.getResult();
						List<CompositeResult.Entry> entries = cr.getResultEntries();
						// The description cleanup matches getLeakSuspect: cut at the keywords
						// marker, then replace a found thread name with a link. The last matching
						// entry sets the description.
						for (CompositeResult.Entry entry : entries) {
							String entryName = entry.getName();
							if (entryName == null || entryName.isEmpty()) {
								continue;
							}

							if (!entryName.startsWith("Description") && !entryName.startsWith("Overview")) {
								continue;
							}
							TextResult desText = (TextResult) entry.getResult();
							String description = desText.getText();
							int keyWordIndex = desText.getText().indexOf(EXLCUDE_LEAK_SUSPECT_DESC);
							if (keyWordIndex != -1) {
								description = desText.getText().substring(0, keyWordIndex);
							}

							int threadWordIndex = desText.getText().indexOf(THREAD);
							if (threadWordIndex != -1) {
								String threadName = Helper.extractThreadName(description);
								if (threadName != null) {
									int objectId = Helper.getThreadId(snapshot, threadName);
									String hyperlink = "./heap-report-thread-stacktrace.jsp?id=" + objectId;
									description = Helper.replaceHyperLink(description, hyperlink);
								}
							}
							problem.setDescription(description);
						}
						problem.setSeverity(Severity.DANGER);
						problem.setType(Command.LEAK_SUSPECT.toString());
						problems.add(problem);
					}
				}
			}
		} catch (Exception e) {
		}
		return problems;
	}

	/**
	 * Handles each large-object slice whose value reaches thresholdInByte, copying its description
	 * into a DANGER problem. Smaller slices are skipped, and any error returns the list built so
	 * far.
	 */
	private List<Problem> getLargeObjectProblems(ISnapshot snapshot, long thresholdInByte) {
		List<Problem> largeObjectProblems = new ArrayList<>();
		try {
			IResultPie result = (IResultPie) Helper.executeCmd(snapshot, Command.LARGE_OBJECT.getCommand());
			List<? extends IResultPie.Slice> loSlices = result.getSlices();
			Problem problem = new Problem();
			for (IResultPie.Slice slice : loSlices) {
				slice.getLabel();
				long value = (long) slice.getValue();
				if (value < thresholdInByte) {
					continue;
				}
				String desc = slice.getDescription();
				problem.setDescription(desc);
				problem.setSeverity(Severity.DANGER);
				problem.setType(Command.LARGE_OBJECT.toString());
				largeObjectProblems.add(problem);
			}
		} catch (Exception e) {
		}
		return largeObjectProblems;
	}

	/**
	 * Runs the action and rethrows any Throwable, checked or not, wrapped in an AnalysisException.
	 */
	private static <V> V execute(ValueAction<V> action) {
		try {
			return action.run();
		} catch (final Throwable t) {
			throw new AnalysisException(t);
		}
	}

	/**
	 * Adapts a void action to the value form by returning null.
	 */
	private void execute(VoidAction action) {
		execute(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Action shapes for the execute helpers. Unlike Supplier and Runnable, they may throw checked
	 * exceptions.
	 */
	interface ValueAction<V> {
		V run() throws Exception;
	}

	/**
	 * Void counterpart of ValueAction, also allowed to throw checked exceptions.
	 */
	interface VoidAction {
		void run() throws Exception;
	}
}
