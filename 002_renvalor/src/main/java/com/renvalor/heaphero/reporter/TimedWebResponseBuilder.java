/*
 * Builds each part of one heap's report through a HelperUtil and a ReportGenerator that share the
 * same HeapStats. Each part is wrapped in timed, so a part that throws is logged and left null
 * while the rest are still built. The wasted-memory list from the first step decides which
 * problems are reported. The API answer reuses the counts filled in by that first step.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.framework.entity.Severity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the web report (and the API answer) of one heap from its statistics, logging how long
 * each part takes.
 */
public class TimedWebResponseBuilder {
	private static final Logger s_logger = LogManager.getLogger(TimedWebResponseBuilder.class);

	/** A kind of wasted memory taking at least this share of the heap is reported as a problem. */
	public static final double WASTE_PROBLEM_PERCENT = 10;
	/** How many of the largest classes the API answer lists. */
	public static final int LARGE_OBJECTS = 10;

	/**
	 * Fills the report, adds a warning to rcaReport for each kind of wasted memory that reaches
	 * WASTE_PROBLEM_PERCENT of the heap, and fills apiResponse (when given) with the heap's figures
	 * and its largest classes; a class whose objects take more than
	 * HDGetReportDataServlet.LARGE_OBJECT_THRESHOLD bytes carries a problem.
	 */
	public static void buildResponse(HeapStats hs, ProblemPrinter rcaReport, HttpServletRequest request,
			ReportResponse reportResponse, HeapHeroJSONResponse apiResponse) {
		// A HeapStats without flags gets Flags("2.0", true). The generator's formatter f gives the
		// percentages used below.
		ReportGenerator generator = new ReportGenerator(hs, hs.flags != null ? hs.flags : new Flags("2.0", true));
		HelperUtil helper = new HelperUtil(hs, generator);
		ReportResponse.HeapStatsResponse stats = reportResponse.heapStatsResponse;
		// The four counts are set inside this block. If one throws, the later counts are not set
		// here and wasted is null.
		List<AComparableObjectLong<ProblemType>> wasted = timed("heap statistics", () -> {
			stats.totalSize = helper.heapSize();
			stats.totalCount = helper.objectCount();
			stats.classCount = helper.classCount();
			stats.threadCount = helper.threadCount();
			return helper.computeWastedMemory();
		});
		// These two calls are outside timed, so an exception from them reaches the caller and the
		// parts below are not built.
		stats.wastedMemorySize = helper.getWastedMemorySize();
		stats.wastedMemoryPercentage = helper.getWastedMemoryPercentage();
		// Each histogram is null when its builder throws, so readers of the report must accept
		// null parts.
		reportResponse.duplicateStrings = timed("duplicate strings", helper::getTopDuplicateStringHistogram);
		reportResponse.duplicateObjects = timed("duplicate objects", helper::getTopDuplicateObjectHistogram);
		reportResponse.duplicatePrimitiveArrays = timed("duplicate primitive arrays", helper::getTopDuplicateHistogram);
		reportResponse.inefficientCollections = timed("inefficient collections", helper::getTopInefficientHistogram);
		reportResponse.inefficientObjectArrays = timed("inefficient object arrays", helper::getTopInefficientObjectArrayHistogram);
		reportResponse.inefficientPrimitiveArrays = timed("inefficient primitive arrays",
				helper::getTopInefficientPrimitiveArrayHistogram);
		reportResponse.boxedNumbers = timed("boxed numbers", helper::getTopBoxedNumberHistogram);
		reportResponse.objectHeaders = timed("object headers", helper::getTopObjectHeaderHistogram);
		reportResponse.heapSettings = timed("heap settings", helper::buildHeapSettings);
		// A new list on every call, so problems from an earlier build of the same response are
		// replaced.
		reportResponse.problems = new ArrayList<>();
		// A null wasted list, which happens when the heap statistics part failed, counts as empty
		// and adds no problems.
		for (AComparableObjectLong<ProblemType> segment : wasted != null ? wasted : new ArrayList<AComparableObjectLong<ProblemType>>()) {
			// A segment at 12.5% is reported, while one at 9.9% is not. In the text, the problem
			// type's constant name is lowercased and its underscores become spaces, so A_B reads
			// "a b".
			double percent = generator.f.percentDouble(segment.getValue());
			if (percent >= WASTE_PROBLEM_PERCENT) {
				String text = generator.f.percentText(segment.getValue()) + " of the heap ("
						+ BytesFormatter.toStringInputInBytes(segment.getValue()) + ") is wasted by "
						+ segment.getObject().name().toLowerCase().replace('_', ' ') + ".";
				reportResponse.problems.add(text);
				if (rcaReport != null) {
					// The same sentence fills all five descriptions of the warning.
					rcaReport.addProblemCount(rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.HEAP, text, text, text,
							text, text));
				}
			}
		}
		// The largest classes are computed only when an API answer is wanted. The counts copied
		// here are null or unset if the heap statistics part failed.
		if (apiResponse != null) {
			apiResponse.setTotalSize(stats.totalSize);
			apiResponse.setTotalCount(stats.totalCount);
			apiResponse.setClassCount(stats.classCount);
			apiResponse.setLargeObjects(largeObjects(hs, generator));
		}
	}

	private static List<ObjectType> largeObjects(HeapStats hs, ReportGenerator generator) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		List<ObjectType> largeObjects = new ArrayList<>();
		// Classes come in the order sortedByClassStatsMetrics gives for totalSize.
		for (ClassStats cs : hs.objHistogram().sortedByClassStatsMetrics(0, c -> c.totalSize)) {
			// Keeps at most LARGE_OBJECTS entries. A heap with fewer classes gives a shorter list.
			if (largeObjects.size() == LARGE_OBJECTS) {
				break;
			}
			ObjectType type = new ObjectType();
			type.setClassName(cs.clazz.humanFriendlyName);
			type.setSize(BytesFormatter.toStringInputInBytes(cs.totalSize));
			type.setPercentage(generator.f.percentText(cs.totalSize));
			type.setObjects(nf.format(cs.numInstances));
			// The comparison is strict, so a class exactly at the threshold carries no problem.
			if (cs.totalSize > HDGetReportDataServlet.LARGE_OBJECT_THRESHOLD) {
				type.setProblem("Objects of " + cs.clazz.humanFriendlyName + " take " + type.getSize() + " ("
						+ type.getPercentage() + " of the heap).");
			}
			largeObjects.add(type);
		}
		return largeObjects;
	}

	/**
	 * Catches Exception but not Error and returns null for a failed part. The finally block logs
	 * the elapsed time whether the part succeeded or failed, for example "Built boxed numbers in
	 * 42 ms".
	 */
	private static <T> T timed(String part, Supplier<T> builder) {
		long start = System.currentTimeMillis();
		try {
			return builder.get();
		} catch (Exception e) {
			s_logger.error("Failed to build " + part + " - " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			s_logger.info("Built " + part + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
