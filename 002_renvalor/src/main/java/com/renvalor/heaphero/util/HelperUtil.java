/*
 * Turns the statistics of one parsed heap (HeapStats) into display strings and row objects for a
 * report, such as byte sizes, US-grouped counts, percentages and histogram lists for duplicates,
 * inefficient containers, object headers, boxed numbers and finalization trees. Percentages, row
 * filtering and top-N selection come from the ReportGenerator passed in with the stats, chiefly
 * its formatter f and its minReportedSize threshold. Most methods catch any failure, log it and
 * return "n/a", false or an empty list, so one broken statistic does not stop the rest. Two pieces
 * of state link calls: computeWastedMemory fills the wasted-memory totals read by their getters,
 * and each isXReferencesHistogram call caches reference chains that the matching buildX method
 * reads back, so the check must run first. Separate helpers convert the first row of a paginated
 * JSON response into typed entity objects through Gson.
 */
package com.renvalor.heaphero.util;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateTypeHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.entity.superpower.iitems.InefficientItem;
import com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram;
import com.renvalor.heaphero.entity.superpower.objectfinalization.ObjectWaitingForFinalization;
import com.renvalor.heaphero.entity.superpower.objectheader.ObjectHeader;
import com.renvalor.heaphero.entity.superpower.objectheader.TopObjectHeader;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.heaphero.reporter.InefficientTypeHelper;
import com.renvalor.heaphero.reporter.OnewayReferenceChainHTMLBuilder;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are stateful, holding one heap's stats and generator plus cached results, so a new
 * instance is needed per heap rather than a shared one.
 */
public class HelperUtil {
	/**
	 * Every caught failure below is written here at error level with ExceptionUtil details instead
	 * of being rethrown.
	 */
	protected static final Logger s_logger = LogManager.getLogger(SuperPowerParser.class);

	/**
	 * Written by computeWastedMemory and read by getWastedMemoryPercentage; it stays 0 until a
	 * computation gets as far as the percentage step.
	 */
	private double wastedMemoryPercentage = 0;
	/**
	 * Formatted byte total written by computeWastedMemory; getWastedMemorySize returns null until
	 * that method has succeeded once.
	 */
	private String wastedMemorySize = null;
	/**
	 * Cache of masked reference chains keyed by problem type, filled only by isReferencesHistogram
	 * and read by buildReferencesHistogram, so the check must run before the build for the same
	 * type; a later check for the same type replaces the entry.
	 */
	private Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<ProblemType, List<ReferenceChain>>();
	/**
	 * Source of every figure; with the no-arg constructor it and generator stay null, and the
	 * methods that use them then fall back to their failure values or throw.
	 */
	private HeapStats hs;
	private ReportGenerator generator;

	private static final String NO_REC = "No major recommendations.";
	private static final String XMX_CONFIGURED = "Maximum heap size (-Xmx) is configured properly for your working"
			+ " set.";

	/**
	 * Leaves hs and generator null, which suits only the methods that take their data as
	 * parameters, such as the pagination converters and the overloads that accept a HeapStats or
	 * BadContainerStats.
	 */
	public HelperUtil() {

	}

	public HelperUtil(HeapStats hs, ReportGenerator generator) {
		this.hs = hs;
		this.generator = generator;
	}

	/*
	 * Summary Section
	 * 
	 */

	public String heapSize() {
		// A null hs or a failing size lookup is caught and reported as "n/a" instead of a size.
		try {
			return BytesFormatter.toStringInputInBytes(hs.totalObjSize());
		} catch (Exception e) {
			s_logger.error("Failed to heapSize(): " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String objectCount() {
		try {
			// Locale.US grouping fixes the separator regardless of the server locale, so 1234567
			// objects become "1,234,567".
			return NumberFormat.getNumberInstance(Locale.US).format(hs.numAllObjs());
		} catch (Exception e) {
			s_logger.error("Failed to objectCount(): " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String classCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.numClasses());
		} catch (Exception e) {
			s_logger.error("Failed to classCount(): " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String threadCount() {
		try {
			// The thread count is the number of entries in the heap's thread stack table.
			int count = hs.heap.threadStacksTable.size();
			// Zero entries are shown as "n/a" rather than "0", treating an empty table as unknown.
			if (count == 0)
				return "n/a";

			return (NumberFormat.getNumberInstance(Locale.US)).format(count);
		} catch (Exception e) {
			s_logger.error("Failed to threadCount(): " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/**
	 * Sums the overhead of every problem category whose statistics exist, builds one segment per
	 * category with its byte figure, sorts the segments by AComparableObjectLong's ordering, and
	 * stores the total as a percentage and as a formatted size for the two getters; the list is
	 * returned even when a step fails.
	 */
	public List<AComparableObjectLong<ProblemType>> computeWastedMemory() {
		long totalWastedSize = 0;
		List<AComparableObjectLong<ProblemType>> wastedMemorySegments = new ArrayList<AComparableObjectLong<ProblemType>>();

		try {
			// Each category is added only when its statistics object is non-null, so a category
			// that was never computed adds no segment and nothing to the total.
			if (hs.dupStrings != null) {
				totalWastedSize = totalWastedSize + hs.dupStrings.dupStringsOvhd;
				wastedMemorySegments.add(
						new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_STRINGS, hs.dupStrings.dupStringsOvhd));
			}
			if (hs.dupPrimitiveArrays != null) {
				totalWastedSize = totalWastedSize + hs.dupPrimitiveArrays.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS,
						hs.dupPrimitiveArrays.dupObjsOvhd));
			}
			if (hs.dupOtherObjects != null) {
				totalWastedSize = totalWastedSize + hs.dupOtherObjects.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_OBJECTS,
						hs.dupOtherObjects.dupObjsOvhd));
			}

			if (hs.badCollections() != null) {
				totalWastedSize = totalWastedSize + hs.badCollections().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_COLLECTIONS,
						hs.badCollections().ovhd));
			}

			if (hs.badPrimitiveArrays() != null) {
				totalWastedSize = totalWastedSize + hs.badPrimitiveArrays().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS,
						hs.badPrimitiveArrays().ovhd));
			}

			if (hs.badObjArrays() != null) {
				totalWastedSize = totalWastedSize + hs.badObjArrays().ovhd;
				wastedMemorySegments
				.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_OBJ_ARRAYS, hs.badObjArrays().ovhd));
			}

			if (hs.boxedNumbers() != null) {
				totalWastedSize = totalWastedSize + hs.boxedNumbers().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.BOXED_NUMBERS, hs.boxedNumbers().ovhd));
			}

			// Waiting Finalization
			if (hs.unfinalizedObjRoots != null && hs.unfinalizedObjRoots.size() > 0) {
				// Only the first unfinalized root's retained memory across all generations is
				// counted; further roots in the list add nothing to the total.
				totalWastedSize = totalWastedSize + hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens();
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.WAITING_FINALIZATION,
						hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens()));
			}
			// Sorting happens after all segments are added so the order covers every category,
			// including finalization.
			Collections.sort(wastedMemorySegments);
			// The percentage comes from generator.f, so a null generator fails here after the list
			// is already built; the list is still returned but the stored total fields keep their
			// earlier values.
			wastedMemoryPercentage = generator.f.percentDouble(totalWastedSize);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(totalWastedSize);
		} catch (Exception e) {
			// On failure the segments added before the error remain in the returned list.
			s_logger.error("Failed to computeWastedMemory(): " + ExceptionUtil.getDetails(e));
		}

		return wastedMemorySegments;
	}

	public String getWastedMemoryPercentage() {
		// Rounds half up to a whole number, so 12.5 becomes "13%" and 12.49 becomes "12%"; before
		// computeWastedMemory runs this yields "0%".
		return Math.round(this.wastedMemoryPercentage) + "%";
	}

	public String getWastedMemorySize() {
		// Null until computeWastedMemory has reached the size step.
		return this.wastedMemorySize;
	}

	/*
	 * Dup Strings Section
	 * 
	 */

	public boolean isDuplicateStringsDetected(HeapStats hs) {
		try {
			// Reads the HeapStats passed in, not the field, so it works on an instance built with
			// the no-arg constructor; a null dupStrings lands in the catch and yields false.
			return hs.dupStrings.dupStringsOvhd > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String totalStrings(HeapStats hs) {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nStrings);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalStrings: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String uniqueStrings(HeapStats hs) {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nUniqueStringValues);
		} catch (Exception e) {
			s_logger.error("Failed to compute uniqueStrings: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Duplicate String Histogram
	 * 
	 */
	public boolean hasTopDuplicateStringsHistogram() {
		try {
			// True only when the duplicate string list exists and has entries; a null list is
			// caught and yields false.
			return !hs.dupStrings.dupStrings.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicateStringsHistogram(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public List<TopDuplicateHistogram> getTopDuplicateStringHistogram() {
		List<DupStringStats.DupString> topDupStrings = new ArrayList<DupStringStats.DupString>();
		// The generator copies its chosen subset of the full duplicate list into topDupStrings,
		// which starts empty and is the only list mapped below.
		generator.filterTopDupObjects(hs.dupStrings.dupStrings, topDupStrings);
		Heap heap = hs.heap;
		StringReader stringReader = heap.stringReader;
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

		// Unlike its sibling histogram builders this method has no try block, so any failure while
		// reading or formatting a string reaches the caller.
		List<TopDuplicateHistogram> duplicationStrHistogram = topDupStrings.stream().map(tds -> {
			TopDuplicateHistogram dupStrHisto = new TopDuplicateHistogram();
			// Each row looks up the string object by its object table index, reads its value,
			// escapes it with the argument 140 and then strips one leading and one trailing double
			// quote, so a result of "abc" in quotes ends up as abc.
			String name = MiscUtils.escapeSpecialsAndAddQuotes(
					stringReader.readString((JObject) heap.getObjectForObjTableIdx(tds.objIdxInObjTable)), 140)
					.replaceAll("^\"|\"$", "");
			// The displayed name is the output of TextUtil.getMaskData, not the raw string value.
			String maskName = TextUtil.getMaskData("", name);
			String size = BytesFormatter.toStringInputInBytes(tds.ovhd);
			// Size and percentage both use the duplicate overhead, not the total bytes of all
			// copies.
			String percentage = generator.f.percentText(tds.ovhd);
			String objects = nf.format(tds.nInstances);
			dupStrHisto.setName(maskName);
			dupStrHisto.setSize(size);
			dupStrHisto.setPercentage(percentage);
			dupStrHisto.setObjects(objects);

			return dupStrHisto;
		}).collect(Collectors.toList());

		return duplicationStrHistogram;
	}

	/*
	 * Duplicate String References Histogram
	 * 
	 * 
	 */

	public boolean isDuplicateStringsReferencesHistogram() {
		// Calling this has a side effect: on success it caches the masked chains that
		// buildDuplicateStringsReferencesHistogram returns.
		return isReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
	}

	public List<ReferenceChain> buildDuplicateStringsReferencesHistogram() {
		// Returns the cache filled by isDuplicateStringsReferencesHistogram, so it is null if that
		// check has not succeeded for this problem type.
		return buildReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
	}

	/*
	 * Duplicate Objects
	 * 
	 */

	public boolean isDuplicateObjectsDetected() {
		try {
			DupObjStats doo = hs.dupOtherObjects;
			// A missing statistics object means duplicate objects were not computed, reported as
			// not detected.
			if (doo == null) {
				return Boolean.FALSE;
			}
			long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;
			return ovhdVal > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String duplicateObjectsCount() {
		try {
			DupObjStats doo = hs.dupOtherObjects;
			// Duplicates are all instances minus the unique ones, so 1,200 objects with 200
			// distinct values give 1,000.
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		} catch (Exception e) {
			s_logger.error("Failed to compute duplicateObjectsCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Dup Object Histogram
	 * 
	 */
	public boolean hasTopDuplicateObjectHistogram() {
		try {
			// False both when the duplicate list is empty and when it or its owner is null, the
			// latter via the catch.
			return !hs.dupOtherObjects.dupObjs.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicateObjectHistogram(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public List<TopDuplicateHistogram> getTopDuplicateObjectHistogram() {
		try {
			List<DupObject> topDupObjs = new ArrayList<DupObject>();
			// Same selection step as for strings, applied to the non-string, non-array duplicate
			// objects.
			generator.filterTopDupObjects(hs.dupOtherObjects.dupObjs, topDupObjs);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<TopDuplicateHistogram> topDupObjHistoList = topDupObjs.stream().map(tdo -> {
				TopDuplicateHistogram topDuplicateObjectHistogram = new TopDuplicateHistogram();
				// The row name is the object's valueAsString output passed through the formatter's
				// objectAsString.
				String name = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(tdo.objIdxInObjTable).valueAsString());
				topDuplicateObjectHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(tdo.ovhd);
				topDuplicateObjectHistogram.setSize(size);
				String percentage = generator.f.percentText(tdo.ovhd);
				topDuplicateObjectHistogram.setPercentage(percentage);
				String objects = nf.format(tdo.nInstances);
				topDuplicateObjectHistogram.setObjects(objects);

				return topDuplicateObjectHistogram;
			}).collect(Collectors.toList());

			return topDupObjHistoList;
		} catch (Exception e) {
			s_logger.error("Failed to get the top duplicate objects - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopDuplicateHistogram>(0);
	}

	/*
	 * Duplicate Object Type Histogram
	 * 
	 */
	public List<DuplicateTypeHistogram> getDuplicateObjectTypeHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			// One row per duplicated class, listed in the order the stats object holds them; no
			// threshold filter is applied here.
			List<DupObjStats.DupObjType> types = hs.dupOtherObjects.dupObjTypes;
			List<DuplicateTypeHistogram> dupObjTypeHistoList = types.stream().map(type -> {
				DuplicateTypeHistogram duplicateObjectTypeHisto = new DuplicateTypeHistogram();
				String name = type.objClazz.humanFriendlyName;
				duplicateObjectTypeHisto.setName(name);
				String size = BytesFormatter.toStringInputInBytes(type.ovhd);
				duplicateObjectTypeHisto.setSize(size);
				String percentage = generator.f.percentText(type.ovhd);
				duplicateObjectTypeHisto.setPercentage(percentage);
				// Per-type duplicate count uses the same all-minus-unique rule as the totals, for
				// example 50 instances with 5 unique give 45.
				String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
				duplicateObjectTypeHisto.setDuplicateCount(duplicateCount);

				return duplicateObjectTypeHisto;
			}).collect(Collectors.toList());

			return dupObjTypeHistoList;
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate object types - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<DuplicateTypeHistogram>(0);
	}

	/*
	 * Duplicate Object References Histogram
	 * 
	 */
	public boolean isDuplicateObjectsReferencesHistogram() {
		// Must run before buildWhoIsHoldingDuplicateObjectsHistogram, which only reads what this
		// call cached.
		return isReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
	}

	public List<ReferenceChain> buildWhoIsHoldingDuplicateObjectsHistogram() {
		return buildReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
	}

	/*
	 * Duplicate Primitive Array
	 * 
	 */

	public boolean isDuplicatePrimitiveArraysDetected() {
		try {
			DupObjStats doo = hs.dupPrimitiveArrays;
			if (doo == null) {
				return Boolean.FALSE;
			}
			// The null case has already returned above, so this reduces to checking for positive
			// overhead.
			long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;
			return ovhdVal > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String duplicatePrimitiveArraysCount() {
		try {
			DupObjStats doo = hs.dupPrimitiveArrays;
			// Same all-minus-unique count as for other objects, applied to primitive arrays.
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		} catch (Exception e) {
			s_logger.error("Failed to compute duplicatePrimitiveArraysCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Dup Primitive Array Histogram
	 * 
	 */
	public boolean hasTopDuplicatePrimitiveArrayHistogram() {
		try {
			// Null statistics or a null list yield false through the catch.
			return !hs.dupPrimitiveArrays.dupObjs.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicatePrimitiveArrayHistogram(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public List<TopDuplicateHistogram> getTopDuplicateHistogram() {
		try {
			List<DupObject> topDupObjs = new ArrayList<DupObject>();
			// Primitive array duplicates go through the same generator selection as object
			// duplicates.
			generator.filterTopDupObjects(hs.dupPrimitiveArrays.dupObjs, topDupObjs);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<TopDuplicateHistogram> topDuplicatePrimitiveArrays = topDupObjs.stream().map(array -> {
				TopDuplicateHistogram topDuplicatePrimitiveArrayHistogram = new TopDuplicateHistogram();
				// Array contents are named through the same valueAsString and objectAsString path
				// as duplicate objects.
				String name = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(array.objIdxInObjTable).valueAsString());
				topDuplicatePrimitiveArrayHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(array.ovhd);
				topDuplicatePrimitiveArrayHistogram.setSize(size);
				String percentage = generator.f.percentText(array.ovhd);
				topDuplicatePrimitiveArrayHistogram.setPercentage(percentage);
				String objects = nf.format(array.nInstances);
				topDuplicatePrimitiveArrayHistogram.setObjects(objects);

				return topDuplicatePrimitiveArrayHistogram;
			}).collect(Collectors.toList());

			return topDuplicatePrimitiveArrays;
		} catch (Exception e) {
			s_logger.error("Failed to get top duplicate primitive array - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopDuplicateHistogram>(0);
	}

	/*
	 * Duplicate Primitive Array Type Histogram
	 * 
	 */
	public List<DuplicateTypeHistogram> getDuplicatePrimitiveArrayTypeHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			// Groups duplicate primitive arrays by array class, one row per class.
			List<DupObjStats.DupObjType> types = hs.dupPrimitiveArrays.dupObjTypes;
			List<DuplicateTypeHistogram> duplicateTypeHistograms = types.stream().map(type -> {
				DuplicateTypeHistogram duplicateTypeHistogram = new DuplicateTypeHistogram();
				String name = type.objClazz.humanFriendlyName;
				duplicateTypeHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(type.ovhd);
				duplicateTypeHistogram.setSize(size);
				String percentage = generator.f.percentText(type.ovhd);
				duplicateTypeHistogram.setPercentage(percentage);
				String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
				duplicateTypeHistogram.setDuplicateCount(duplicateCount);

				return duplicateTypeHistogram;
			}).collect(Collectors.toList());

			return duplicateTypeHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get the type of duplicate primitive array - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<DuplicateTypeHistogram>(0);
	}

	/*
	 * Duplicate Primitive Arrays References Histogram
	 * 
	 */
	public boolean isDuplicatePrimitiveArraysReferencesHistogram() {
		// Caches the primitive-array chains for
		// buildWhoIsHoldingDuplicatePrimitiveArraysHistogram.
		return isReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
	}

	public List<ReferenceChain> buildWhoIsHoldingDuplicatePrimitiveArraysHistogram() {
		return buildReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
	}

	/*
	 * Inefficient Collections
	 * 
	 */
	public boolean isIneffficiencyDetected(BadContainerStats bcStats) {
		try {
			// Works on whichever container statistics are passed in, so one check serves
			// collections and both array kinds; a null argument yields false.
			return bcStats.nBadObjs > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isIneffficiencyDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String totalCollectionsCount() {
		try {
			// Total collections examined, formatted with US grouping; nBadObjs below gives the
			// inefficient subset.
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalCollectionsCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String ineffficientCollectionsCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientCollectionsCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Inefficient Histogram
	 * 
	 */
	public boolean hasTopHistogram(BadContainerStats stats) {
		try {
			// Uses the same minReportedSize threshold as the histogram builders, so true here
			// means those builders have at least one row to show.
			BadContainerStats.BadContainerRec[] topBCs = stats.topBadContainers(generator.minReportedSize);
			if (topBCs.length <= 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute isHistogram: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public List<TopInefficientHistogram> getTopInefficientHistogram() {
		try {
			// Arrays.asList gives a fixed-size view of the array returned for records at or above
			// the threshold.
			List<BadContainerStats.BadContainerRec> topBCs = Arrays.asList(hs.badCollections().topBadContainers(generator.minReportedSize));

			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				// A rounded share of "0%" is replaced by "< 0.1%" so a real but tiny share is not
				// shown as zero.
				String unitPercentage = generator.getPercent(topBC);
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				StringBuilder nameBuilder = new StringBuilder();
				// Names read as the share, " of ", the class name and the kind summary, for
				// example "< 0.1% of " followed by the class name and the summary text.
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
				.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());
				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);

				return topInefficientHistogram;
			}).collect(Collectors.toList());

			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get the inefficient collection - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopInefficientHistogram>(0);
	}

	/*
	 * Inefficient Collection References Histogram
	 * 
	 */
	public boolean isInefficientCollectionReferencesHistogram() {
		// Caches collection chains for buildWhoIsHoldingInefficientCollectionHistogram.
		return isReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientCollectionHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
	}

	/*
	 * Inefficient Object Arrays
	 * 
	 */

	public String totalObjectArraysCount() {
		try {
			// Same counting as for collections, taken from the object array statistics.
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String ineffficientObjectArraysCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Inefficient Object Array Histogram
	 * 
	 */

	public List<TopInefficientHistogram> getTopInefficientObjectArrayHistogram() {
		try {
			// Same row building as getTopInefficientHistogram, applied to object array statistics.
			List<BadContainerStats.BadContainerRec> topBCs = Arrays.asList(hs.badObjArrays().topBadContainers(generator.minReportedSize));
			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				String unitPercentage = generator.getPercent(topBC);
				// Same substitution of "< 0.1%" for a rounded "0%" share.
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;

				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
				.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());

				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);

				return topInefficientHistogram;
			}).collect(Collectors.toList());

			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopInefficientHistogram>(0);
	}

	/*
	 * Inefficient Object Arrays References Histogram
	 * 
	 */

	public boolean isInefficientObjectArraysReferencesHistogram() {
		// Caches object array chains for buildWhoIsHoldingInefficientObjectArrayHistogram.
		return isReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientObjectArrayHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
	}

	/*
	 * Inefficient Primitive Arrays
	 * 
	 */
	public String totalPrimitiveArraysCount() {
		try {
			// Counts come from the primitive array statistics; the logged message text is shared
			// with the object array method.
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String ineffficientPrimitiveArraysCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Inefficient Primitive Array Histogram
	 * 
	 */

	public List<TopInefficientHistogram> getTopInefficientPrimitiveArrayHistogram() {
		try {
			// Same row building again, over primitive array statistics.
			List<BadContainerStats.BadContainerRec> topBCs = Arrays.asList(hs.badPrimitiveArrays().topBadContainers(generator.minReportedSize));
			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				String unitPercentage = generator.getPercent(topBC);
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;

				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
				.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());

				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);

				return topInefficientHistogram;
			}).collect(Collectors.toList());

			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient primitive array - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopInefficientHistogram>(0);
	}

	/*
	 * Inefficient Primitive Arrays Histogram
	 * 
	 */
	public boolean isInefficientPrimitiveArraysReferencesHistogram() {
		// Caches primitive array chains for buildWhoIsHoldingInefficientPrimitiveArrayHistogram.
		return isReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientPrimitiveArrayHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
	}

	/*
	 * Object Header
	 * 
	 */
	public boolean isObjectHeadersDetected() {
		try {
			// The fixed per-object overhead is one size applied to every object, so a positive
			// value counts as detected.
			return hs.fixedPerObjectOvhd() > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isObjectHeadersDetected(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String objectHeaderSize() {
		try {
			// Formats the overhead of a single object, not the total across the heap.
			return BytesFormatter.toStringInputInBytes(hs.fixedPerObjectOvhd());
		} catch (Exception e) {
			s_logger.error("Failed to compute ObjectHeaderSize: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public String totalSizeOfObjectHeaders() {
		try {
			int perObjOvhd = hs.fixedPerObjectOvhd();
			// The total is per-object overhead times the number of objects, for example 16 bytes
			// times 1,000,000 objects is 16,000,000 bytes, followed by its share in parentheses.
			long totalOvhd = perObjOvhd * hs.numAllObjs();
			String percentageText = generator.f.percentText(totalOvhd);
			String size = BytesFormatter.toStringInputInBytes(totalOvhd);

			return size + " (" + percentageText + ") ";
		} catch (Exception e) {
			s_logger.error("Failed to compute totalSizeOfObjectHeaders: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	public List<TopObjectHeader> getTopObjectHeaderHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			int perObjOvhd = hs.fixedPerObjectOvhd();
			// Classes are ranked by instance count times per-object overhead; the cast to long
			// before multiplying keeps large instance counts from overflowing int arithmetic.
			List<ClassStats> classesByHeaderSize = hs.objHistogram().sortedByClassStatsMetrics(generator.minReportedSize,
					cs -> ((long) cs.numInstances) * perObjOvhd);

			List<TopObjectHeader> objectHeaders = classesByHeaderSize.stream().map(header -> {
				TopObjectHeader topObjectHeader = new TopObjectHeader();
				String name = header.clazz.humanFriendlyName;
				topObjectHeader.setName(name);
				// Recomputes the same long product used for sorting so the shown size matches the
				// ranking metric.
				long perClassOvhd = ((long) header.numInstances) * perObjOvhd;
				String size = BytesFormatter.toStringInputInBytes(perClassOvhd);
				topObjectHeader.setSize(size);
				String percentage = generator.f.percentText(perClassOvhd);
				topObjectHeader.setPercentage(percentage);
				String objects = nf.format(header.numInstances);
				topObjectHeader.setObjects(objects);
				// Average object size comes from ClassStats and is formatted with US grouping.
				String avgObjSize = nf.format(header.avgObjSize());
				topObjectHeader.setAvgObjectSize(avgObjSize);

				return topObjectHeader;
			}).collect(Collectors.toList());

			return objectHeaders;
		} catch (Exception e) {
			s_logger.error("Failed to get top object headers - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopObjectHeader>(0);
	}

	/*
	 * Boxed Numbers
	 * 
	 */
	public boolean isBoxedStatsDetected() {
		try {
			// Boxed numbers count as detected only when their overhead reaches minReportedSize;
			// failures fall through to false after logging.
			if (hs.boxedNumbers().ovhd >= generator.minReportedSize) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isBoxedStatsAvailable(): " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	public String totalBoxedObjects() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.boxedNumbers().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalBoxedObjects: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/*
	 * Top Boxed Histogram
	 * 
	 */
	public boolean isBoxedHistogram() {
		try {
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			// Below the threshold the histogram is hidden even if types exist.
			if (boxedNumberStats.ovhd < generator.minReportedSize) {
				return Boolean.FALSE;
			}
			// At or above the threshold a histogram also needs at least one boxed type, otherwise
			// false.
			if (boxedNumberStats.boxedNumByType.size() > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	public List<TopBoxedNumberHistogram> getTopBoxedNumberHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			List<TopBoxedNumberHistogram> topBoxedNumberHistograms = boxedNumberStats.boxedNumByType.stream()
					.filter(bNum -> bNum.ovhd >= generator.minReportedSize).map(bn -> {
						TopBoxedNumberHistogram topBoxedNumberHistogram = new TopBoxedNumberHistogram();
						String name = bn.clazz.humanFriendlyName;
						topBoxedNumberHistogram.setName(name);
						String size = BytesFormatter.toStringInputInBytes(bn.ovhd);
						topBoxedNumberHistogram.setSize(size);
						String percentage = generator.f.percentText(bn.ovhd);
						topBoxedNumberHistogram.setPercentage(percentage);
						String objects = nf.format(bn.numInstances);
						topBoxedNumberHistogram.setObjects(objects);

						return topBoxedNumberHistogram;
					}).collect(Collectors.toList());

			return topBoxedNumberHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get top boxed histogram - " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<TopBoxedNumberHistogram>(0);
	}

	/*
	 * Boxed Number References Histogram
	 * 
	 */
	public boolean isBoxedReferencesHistogram() {
		// Caches boxed number chains for buildWhoIsHoldingBoxedNumbersHistogram.
		return isReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
	}

	public List<ReferenceChain> buildWhoIsHoldingBoxedNumbersHistogram() {
		return buildReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
	}

	/*
	 * Finalization
	 * 
	 */

	public boolean isFinalizationDetected() {
		try {
			// Any positive retained memory of objects awaiting finalization counts as detected.
			return hs.unfinalizedObjsRetainedMemory > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public String getStacktrace(HeapGCRoot firstHeapRoot) {
		String stackTrace = null;
		// A null root, or a root of any kind other than a Java local variable, yields null because
		// only JavaLocal roots carry a stack trace here.
		if (firstHeapRoot != null) {
			if (firstHeapRoot instanceof HeapGCRoot.JavaLocal) {
				HeapGCRoot.JavaLocal jlRoot = (HeapGCRoot.JavaLocal) firstHeapRoot;
				stackTrace = jlRoot.getStackTraceAsSingleString(hs.heap, generator.f);
			}
		}

		return stackTrace;
	}

	public List<ObjectWaitingForFinalization> getReferenceTree(ObjTreeNode root,
			List<ObjectWaitingForFinalization> refList, Function<ObjTreeNode, Long> getRetainedMem) {
		// Recursively appends one ObjectWaitingForFinalization per child of root to refList,
		// children ordered by retained memory from largest to smallest as measured by
		// getRetainedMem, and returns the same list it was given; a childless root returns refList
		// unchanged.
		ObjTreeNode[] origChildren = root.getChildren();
		int nTotalChildren = origChildren.length;
		if (nTotalChildren == 0)
			return refList;

		// skip trailing null slots of the children array
		for (; origChildren[nTotalChildren - 1] == null; --nTotalChildren)
			;
		// Copying into a new array keeps the sort below from reordering the node's own children
		// array.
		ObjTreeNode[] children = new ObjTreeNode[nTotalChildren];
		System.arraycopy(origChildren, 0, children, 0, nTotalChildren);

		// order tree nodes by retained size in descending order 
		Arrays.sort(children,
			(c1, c2) -> (Long.signum(getRetainedMem.apply(c2) - getRetainedMem.apply(c1))));

		// Depth-first: each child's sub-list is filled by the recursive call before its reference
		// count is read.
		for (ObjTreeNode node : children) {
			List<ObjectWaitingForFinalization> child = new ArrayList<>();
			ObjectWaitingForFinalization obj = new ObjectWaitingForFinalization();
			obj.setReferences(child);
			obj.setName(node.getNameAndNums(hs.heap, generator.f));
			// This flag looks at the raw children array length, so it can be true for a node whose
			// array holds only trailing null slots.
			obj.setHasChildren(node.getChildren() != null && node.getChildren().length > 0);
			getReferenceTree(node, child, getRetainedMem);
			// The count is the number of direct child entries built by the recursion, not the
			// number of all descendants.
			obj.setTotalReferences(child.size());
			refList.add(obj);
		}
		
		return refList;
	}
	

	public boolean isReferencesHistogram(ProblemKind pk, ProblemType pt) {
		try {
			// Clusters come from HeapStats for this problem kind using the generator's memory
			// figures and formatter; none means nothing to show.
			List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(pk, generator.memNums, generator.f);
			if (clusters == null || clusters.length <= 0) {
				return Boolean.FALSE;
			}

			// Clusters are turned into display chains labelled with the problem type; an empty
			// result also means no histogram.
			List<ReferenceChain> referenceChains = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters,
					pt);

			if (referenceChains == null || referenceChains.size() == 0) {
				return Boolean.FALSE;
			}
			// mask every data row except the first one
			for (ReferenceChain rc : referenceChains) {
				// Each chain's data rows are rebuilt into a new list and swapped in below, so the
				// caller sees the altered rows through the same chain object.
				List<String[]> actualDataList = rc.actualData;

				if (actualDataList != null && actualDataList.size() > 0) {
					List<String[]> newActualDataList = new ArrayList<>(actualDataList.size());
					int outerCount = 0;
					for (String[] actualDataArray : actualDataList) {
						// Null or empty rows are dropped entirely, and the first kept row is the
						// first non-empty one, not necessarily index 0.
						if (actualDataArray != null && actualDataArray.length > 0) {
							if (outerCount == 0) {
								newActualDataList.add(actualDataArray);
								outerCount++;
							} else {
								// Later rows are copied cell by cell through getMaskData at the
								// same positions; null cells stay null so column alignment is
								// kept.
								String[] newActualDataArray = new String[actualDataArray.length];
								int count = 0;
								for (String actualData : actualDataArray) {
									if (actualData != null) {
										String value = TextUtil.getMaskData("", actualData);
										newActualDataArray[count] = value;
									}
									count++;
								}
								newActualDataList.add(newActualDataArray);
							}
						}
					}
					rc.actualData = newActualDataList;
				}
			}
			// Stores the chains only after all rows are rebuilt; a failure before this point
			// leaves any earlier entry for this type in place.
			summariesMap.put(pt, referenceChains);

			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to isReferencesHistogram(): " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	public List<ReferenceChain> buildReferencesHistogram(ProblemKind pk, ProblemType pt) {
		try {
			// Reads only the cache; it never computes chains, so without a prior successful
			// isReferencesHistogram call for this type it returns null.
			return summariesMap.get(pt);
		} catch (Exception e) {
			s_logger.error("Failed to buildInefficientCollectionReferencesHistogram(): " + ExceptionUtil.getDetails(e));
		}

		// Reached only after an exception in the lookup above, in which case an empty list is
		// returned.
		s_logger.error("Reference Histogram completed: " + pk);

		return new ArrayList<ReferenceChain>(0);
	}


	/**
	 * build heap settings
	 */
	public String buildHeapSettings() {
		// A fresh buffer is installed first so the output read below holds only the heap
		// configuration text, not anything printed earlier.
		generator.b = new FormattedOutputBuffer();
		generator.printHeapConfigStats();
		String superPowerRec = generator.b.getOutput();
		// If the printed text includes the sentence that the maximum heap size fits the working
		// set, the whole text is replaced by the single no-recommendations line.
		if (superPowerRec.contains(XMX_CONFIGURED)) {
			return NO_REC;
		}
		return superPowerRec;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Statistics getStatisticsItems(PaginationResponse paginationResponse) {
		Statistics statistics = null;
		try {		
			// The double cast assumes each element is a Gson LinkedTreeMap, the map type Gson
			// builds for JSON objects read without a target class.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			// Only the first row is converted; an empty or null data list throws and leads to a
			// null result through the catch.
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			// Round-tripping the map through a JSON tree lets Gson bind its keys to Statistics
			// fields by name.
			statistics = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), Statistics.class);
		} catch (Exception e) {
			 s_logger.error("Failed to cast PaginationResponse to Statistics - " + ExceptionUtil.getDetails(e));
		}
		
		
		// Null when conversion failed, so callers must handle a missing result.
		return statistics;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DuplicateItem getDuplicateItems(PaginationResponse paginationResponse) {
		DuplicateItem duplicateItems = null;
		try {		
			// Same first-row conversion as getStatisticsItems, targeting DuplicateItem.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			duplicateItems = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), DuplicateItem.class);
		} catch (Exception e) {
			 s_logger.error("Failed to cast PaginationResponse to DuplicateItem - " + ExceptionUtil.getDetails(e));
		}
		
		
		// Null when the data was empty or could not be bound.
		return duplicateItems;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public InefficientItem getInefficientItems(PaginationResponse paginationResponse) {
		InefficientItem inefficientItem = null;
		try {		
			// Same first-row conversion, targeting InefficientItem.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			inefficientItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), InefficientItem.class);
		} catch (Exception e) {
			 s_logger.error("Failed to cast PaginationResponse to InefficientItem - " + ExceptionUtil.getDetails(e));
		}
		
		
		return inefficientItem;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ObjectHeader getObjectHeaderItem(PaginationResponse paginationResponse) {
		ObjectHeader objectHeaderItem = null;
		try {		
			// Same first-row conversion, targeting ObjectHeader.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			objectHeaderItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), ObjectHeader.class);
		} catch (Exception e) {
			 s_logger.error("Failed to cast PaginationResponse to ObjectHeader - " + ExceptionUtil.getDetails(e));
		}
		
		
		return objectHeaderItem;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public BoxedNumber getBoxedNumberItems(PaginationResponse paginationResponse) {
		BoxedNumber boxedNumberItem = null;
		try {		
			// Same first-row conversion, targeting BoxedNumber; null on any failure.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			boxedNumberItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), BoxedNumber.class);
		} catch (Exception e) {
			 s_logger.error("Failed to cast PaginationResponse to BoxedNumber - " + ExceptionUtil.getDetails(e));
		}
		
		
		return boxedNumberItem;
	}
}
