/*
 * Runs the external heap-dump analyser through SuperPowerInvoker and turns the HeapStats it yields
 * into a SuperPowerResponse, with one PaginationResponse per report section. asyncParser either
 * hands the work to a new thread running SuperPowerAsyncParserProcessor or runs it on the caller's
 * thread. parse invokes the analyser, builds a second instance bound to the resulting HeapStats,
 * and fills the sections in a fixed order, releasing the analyser's resources in a finally block.
 * The section builders share hs, generator and helper, which only the HeapStats constructor sets.
 * Statistics and duplicate-string failures propagate out of parse's stage sequence, while every
 * later section records its own failure and lets the sequence continue.
 */
package com.renvalor.heaphero.parser;

import com.elnoza.exception.AnalysisException;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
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
import com.renvalor.heaphero.reporter.Re;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class invokes the SuperPower parser.
 * Then it builds each section of the parsed report.
 */
public class SuperPowerParser {

    protected static final Logger s_logger = LogManager.getLogger(SuperPowerParser.class);

    /**
     * Returned by parse when the invoker fails with a Throwable that is not an Exception, such as
     * an Error.
     */
    public static final String FAILED_MSG = "Sorry! Failed to parse heap dump.";
    /**
     * Default message for a DumpCorruptedException; parse swaps it for a longer text when the
     * exception message mentions an invalid version.
     */
    public static final String UNSUPPORTED_HD = "Unsupported heap dump format.";

    /**
     * Built in the HeapStats constructor; its field f turns an overhead byte count into percentage
     * text for each section's wasted-memory figure.
     */
    private ReportGenerator generator;
    /**
     * Analysis results read by every section builder, both directly (overhead fields,
     * unfinalizedObjRoots, the bad* groups) and through helper.
     */
    private HeapStats hs;

    /**
     * Stays null on instances made with the no-argument constructor, so section builders work only
     * on instances made with a HeapStats, which is what parse creates.
     */
    private HelperUtil helper = null;

    /**
     * Leaves hs, generator and helper null; asyncParser and parse still work because neither reads
     * these fields.
     */
    public SuperPowerParser() {
        // dummy constructor
    }

    public SuperPowerParser(HeapStats hs) {
        this.hs = hs;

        // Falls back to a Flags built from fixed arguments when the analysis carried none, so
        // ReportGenerator always receives a non-null Flags.
        Flags flags = (hs.flags != null)? hs.flags : new Flags("2.0", true);
        this.generator = new ReportGenerator(hs, flags);

        // helper is created after generator because it is handed the generator as well as the
        // HeapStats.
        this.helper = new HelperUtil(this.hs, this.generator);
    }

    /**
     * Chooses between background and inline parsing of the uploaded dump; the returned response
     * only ever carries a status, never report sections or a message.
     */
    public SuperPowerResponse asyncParser(HDMetaData metaData, HttpServletRequest request) {

        SuperPowerResponse superPowerResponse = new SuperPowerResponse();

        SuperPowerAsyncParserProcessor asyncProcessor = new SuperPowerAsyncParserProcessor(metaData, request);

        // Runs inline whenever the test context is active or the request asks for a synchronous
        // call; otherwise the work moves to a background thread.
        if (!TContext.isTest() && !YCReceiverServletHeap.isSynchCall(request)) {

            s_logger.info("Starting a new thread to parse HD using SuperPower...");
            // The thread is neither kept nor joined, so whatever doWork produces or throws there
            // never reaches the response returned below.
            Thread t = new Thread(asyncProcessor);
            t.start();

            // TRUE here means only that the thread was started, not that the dump was parsed.
            superPowerResponse.setStatus(Boolean.TRUE);

            return superPowerResponse;
        }

        try {
            s_logger.info("Parsing HD using SuperPower synschronously...");
            // Runs the same processor on the caller's thread, so the status below reflects whether
            // doWork finished without throwing.
            asyncProcessor.doWork();

            superPowerResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {

            // Any Exception from doWork yields status FALSE with no message set.
            superPowerResponse.setStatus(Boolean.FALSE);
        }

        return superPowerResponse;
    }

    /*
     * Method to extract Heap Dump parsed data using the SuperPower parser.
     * Each section of the parsed report is built by its own method.
     */
    public SuperPowerResponse parse(HDMetaData metadata) {

        // Both start as null so the finally block can hand haResult to cleanupResources even when
        // the invoker throws before assigning it.
        SuperPowerResponse superPowerResponse = null;
        Pair<Heap,HeapStats> haResult = null;

        try {
            try {
                superPowerResponse = new SuperPowerResponse();
                // Blocking call that analyses the dump; the returned pair holds the HeapStats that
                // every later stage reads and that cleanupResources releases.
                haResult = SuperPowerInvoker.invoke(metadata);
            } catch (Exception e) {
                s_logger.info("Failed to invoke SuperPower parser - " + ExceptionUtil.getDetails(e));
                // Rethrowing an Exception sends it to the outer handlers, so a
                // DumpCorruptedException gets its own message and any other Exception gets the
                // generic failure text.
                throw e;
            } catch (Throwable ex) {
                // errors (not exceptions) from the invoker end parsing here
                s_logger.info("Failed to invoke SuperPower parser - " + ExceptionUtil.getDetails(ex));
                // The early return here still passes through the outer finally, so cleanup also
                // runs for errors that are not Exceptions.
                superPowerResponse.setMessage(FAILED_MSG);
                superPowerResponse.setStatus(Boolean.FALSE);

                return superPowerResponse;
            }

            // A fresh instance is needed because this one may come from the no-argument
            // constructor; the new instance binds hs, generator and helper to the analysed
            // HeapStats.
            SuperPowerParser superPowerParser = new SuperPowerParser(haResult.el1);

            // stage 1 - summary
            PaginationResponse statistics = superPowerParser.getHeapStatistics();
            // Stages run one after another on the same instance; if the statistics or
            // duplicate-string stage throws, none of the later setters run and the response is
            // filled only up to that point.
            superPowerResponse.setStatistics(statistics);

            // stage 1 - duplicate strings
            PaginationResponse dupString = superPowerParser.getDuplicateString();
            superPowerResponse.setDuplicateString(dupString);

            // stage 2 - duplicate object
            PaginationResponse duplicateObject = superPowerParser.getDuplicateObject();
            superPowerResponse.setDuplicateObject(duplicateObject);

            // stage 3 - duplicate primitive array
            PaginationResponse duplicatePrimitiveArray = superPowerParser.getDuplicatePrimitiveArray();
            superPowerResponse.setDuplicatePrimitiveArray(duplicatePrimitiveArray);

            // stage 4 - inefficient collection
            PaginationResponse inefficientCollection = superPowerParser.getInefficientCollection();
            superPowerResponse.setInefficientCollection(inefficientCollection);

            // stage 5 - inefficient object array
            PaginationResponse inefficientObjectArray = superPowerParser.getInefficientObjectArray();
            superPowerResponse.setInefficientObjectArray(inefficientObjectArray);

            // stage 6 - inefficient primitive array
            PaginationResponse inefficientPrimitiveArray = superPowerParser.getInefficientPrimitiveArray();
            superPowerResponse.setInefficientPrimitiveArray(inefficientPrimitiveArray);

            // stage 7 - object header
            PaginationResponse objectHeader = superPowerParser.getObjectHeader();
            superPowerResponse.setObjectHeader(objectHeader);

            // stage 8 - boxed number
            PaginationResponse boxedNumber = superPowerParser.getBoxedNumber();
            superPowerResponse.setBoxedNumber(boxedNumber);

            // stage 9 - object waiting for finalization
            PaginationResponse objWaitingForFinalization  = superPowerParser.getFinalization();
            superPowerResponse.setObjectWaitingForFinalization(objWaitingForFinalization);

            // stage 10 - heap settings
            PaginationResponse heapSettings  = superPowerParser.getHeapSettings();
            superPowerResponse.setHeapSetting(heapSettings);

            // Reached only if every stage returned, including stages that only flagged their own
            // section as failed.
            superPowerResponse.setStatus(Boolean.TRUE);

        } catch (DumpCorruptedException dce) {
            // Caught before the general Exception handler, so a corrupted or unsupported dump is
            // reported with UNSUPPORTED_HD rather than the generic text.
            s_logger.error("Failed to parse HD using SuperPower - " + ExceptionUtil.getDetails(dce));
            superPowerResponse.setStatus(Boolean.FALSE);
            superPowerResponse.setMessage(UNSUPPORTED_HD);

            // Only a message containing "invalid version" gets the extended explanation; every
            // other corruption keeps UNSUPPORTED_HD.
            if (dce.getMessage().contains("invalid version")) {
                StringBuilder message = new StringBuilder();

                // The text carries HTML strong tags, so it is meant to be shown as HTML; the
                // exception message is placed between the explanation and the conversion hint.
                message.append("Sorry! Failed to parse heap dump using SuperPower parser. It looks like you have uploaded invalid HPROF file.")
                        .append("Please check the details below:").append("\n")
                        .append(dce.getMessage()).append("\n")
                        .append("Hint: If the HPROF file was captured from Android then you will need to convert file from Android OS to standard HPROF format. " +
                                "You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>.");

                superPowerResponse.setMessage(message.toString());
            }

            return superPowerResponse;

        } catch (Exception e) {

            // Also catches an unchecked exception thrown by a stage, which replaces any sections
            // already set with a failure status and a generic message.
            s_logger.error("Failed to parse HD using SuperPower - " + ExceptionUtil.getDetails(e));
            superPowerResponse.setMessage("Sorry! Failed to parse heap dump using SuperPower parser.");
            superPowerResponse.setStatus(Boolean.FALSE);

            return superPowerResponse;

        } finally {
            // Runs on every exit path: success, the early return for non-Exception errors, and
            // both catch blocks.
            SuperPowerInvoker.cleanupResources(haResult);
            haResult = null;
        }

        // Reached only when the try block completes normally, returning the fully staged response.
        return superPowerResponse;
    }

    // stage 1
    private PaginationResponse getHeapStatistics() {

        // Builds the summary section; its data list always holds exactly one Statistics object.
        PaginationResponse paginationResponse = new PaginationResponse();
        Statistics statistics = new Statistics();
        try {
            // Wasted memory split into one entry per problem type, keyed by ProblemType with a
            // long value.
            List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments = helper.computeWastedMemory();
            statistics.setWastedMemoryBySegments(wastedMemoryBySegments);

            String totalSize = helper.heapSize();
            statistics.setTotalSize(totalSize);

            String objectCount = helper.objectCount();
            statistics.setObjectCount(objectCount);

            String classCount = helper.classCount();
            statistics.setClassCount(classCount);

            String threadCount = helper.threadCount();
            statistics.setThreadCount(threadCount);

            String wastedMemorySize = helper.getWastedMemorySize();
            statistics.setTotalWastedMemorySize(wastedMemorySize);

            String wastedMemoryPercentage = helper.getWastedMemoryPercentage();
            statistics.setTotalWastedMemoryPercentage(wastedMemoryPercentage);

            // All helper values are already formatted strings, so this stage does no arithmetic
            // itself.
            paginationResponse.setStatus(Boolean.TRUE);

        } catch (Exception e) {
            // These settings are lost, because the throw below means this response object is never
            // returned.
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());

            // Unlike later sections, a failure here propagates out of the stage sequence, since
            // parse has no per-stage catch.
            throw new AnalysisException(ExceptionUtil.getDetails(e));
        }

        // Only reached on success; the single-element list matches the shape used by the other
        // sections.
        paginationResponse.setData(Arrays.asList(statistics));
        return paginationResponse;
    }

    // stage 1
    private PaginationResponse getDuplicateString() {

        // An undetected case still returns one DuplicateItem, left with its default fields and
        // with detected never set, so callers always find one element in the data list.
        PaginationResponse paginationResponse = new PaginationResponse();
        DuplicateItem dupStr = new DuplicateItem();

        try {
            // hs is passed explicitly here, while the later duplicate sections let helper use its
            // own HeapStats.
            boolean isDetected = helper.isDuplicateStringsDetected(hs);
            if (!isDetected) {
                s_logger.info("No duplicate string available");

                // Not detecting duplicates counts as a successful stage, not a failure.
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(dupStr));

                return paginationResponse;
            }

            // From here on isDetected is true, so setDetected always stores true.
            dupStr.setDetected(isDetected);
            String totalCount = helper.totalStrings(hs);
            String uniqueCount = helper.uniqueStrings(hs);
            // The same overhead byte count feeds both the size text and the percentage text, so
            // the two figures describe the same amount of memory.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupStrings.dupStringsOvhd);
            String wastedMemoryPercentage = this.generator.f.percentText(hs.dupStrings.dupStringsOvhd);

            dupStr.setTotalCount(totalCount);
            dupStr.setUniqueCount(uniqueCount);
            dupStr.setWastedMemorySize(wastedMemorySize);
            dupStr.setWastedMemoryPercentage(wastedMemoryPercentage);

            // The top histogram is fetched only when helper reports one, and its count field
            // always equals the list size.
            boolean hasTopDuplicateStringHistogram = helper.hasTopDuplicateStringsHistogram();
            dupStr.setHasTopDuplicateHistogram(hasTopDuplicateStringHistogram);

            if (hasTopDuplicateStringHistogram) {
                List<TopDuplicateHistogram> topDuplicateStringList = helper.getTopDuplicateStringHistogram();

                dupStr.setTopDuplicateHistogram(topDuplicateStringList);
                dupStr.setTotalTopDuplicateHistograms(topDuplicateStringList.size());
            }

            // The who-is-holding reference chains follow the same rule: they are built only when
            // the flag is true, and the total equals the list size.
            boolean hasReferencesHistogram = helper.isDuplicateStringsReferencesHistogram();
            dupStr.setHasReferencesHistogram(hasReferencesHistogram);

            if (hasReferencesHistogram) {

                List<ReferenceChain> whoIsHoldingDuplicateStringList = helper.buildDuplicateStringsReferencesHistogram();

                dupStr.setWhoIsHolding(whoIsHoldingDuplicateStringList);
                dupStr.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateStringList.size());
            }

            // Fix recommendations come from Re, keyed by the ProblemType for this section.
            dupStr.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_STRINGS));

            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            // As in the statistics stage, this status and error are never seen, because the
            // exception below replaces the return value.
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());

            throw new AnalysisException(ExceptionUtil.getDetails(e));
        }

        // On success the item holds every field gathered above.
        paginationResponse.setData(Arrays.asList(dupStr));
        return paginationResponse;
    }

    /**
     * Builds the duplicate-object section; failures stay inside this section instead of ending the
     * whole parse.
     */
    private PaginationResponse getDuplicateObject() {
        PaginationResponse paginationResponse = new PaginationResponse();
        DuplicateItem duplicateObject = new DuplicateItem();

        try {
            // Same flow as the duplicate-string section, but without a unique count and with an
            // extra per-type histogram.
            boolean isDetected = helper.isDuplicateObjectsDetected();
            if (!isDetected) {
                // The undetected case still succeeds, with one default DuplicateItem.
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(duplicateObject));

                return paginationResponse;
            }

            duplicateObject.setDetected(isDetected);

            // The overhead figure comes from hs.dupOtherObjects, separate from the string and
            // primitive-array duplicates.
            String totalCount = helper.duplicateObjectsCount();
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupOtherObjects.dupObjsOvhd);
            String wastedMemoryPercentage = this.generator.f.percentText(hs.dupOtherObjects.dupObjsOvhd);

            duplicateObject.setTotalCount(totalCount);
            duplicateObject.setWastedMemorySize(wastedMemorySize);
            duplicateObject.setWastedMemoryPercentage(wastedMemoryPercentage);

            boolean hasTopDuplicateObjectHistogram = helper.hasTopDuplicateObjectHistogram();
            duplicateObject.setHasTopDuplicateHistogram(hasTopDuplicateObjectHistogram);

            if (hasTopDuplicateObjectHistogram) {
                List<TopDuplicateHistogram> topDupObjHistogramList = helper.getTopDuplicateObjectHistogram();

                duplicateObject.setTopDuplicateHistogram(topDupObjHistogramList);
                duplicateObject.setTotalTopDuplicateHistograms(topDupObjHistogramList.size());
            }

            // The per-type histogram has no guard flag and is always fetched once duplicates are
            // detected.
            List<DuplicateTypeHistogram> duplicateObjectTypeHistogramList = helper.getDuplicateObjectTypeHistogram();

            duplicateObject.setDuplicateTypeHistogram(duplicateObjectTypeHistogramList);
            duplicateObject.setTotalDuplicateTypes(duplicateObjectTypeHistogramList.size());

            boolean hasReferencesHistogram = helper.isDuplicateObjectsReferencesHistogram();
            duplicateObject.setHasReferencesHistogram(hasReferencesHistogram);

            if (hasReferencesHistogram) {
                List<ReferenceChain> whoIsHoldingDuplicateObjectList = helper.buildWhoIsHoldingDuplicateObjectsHistogram();

                duplicateObject.setWhoIsHolding(whoIsHoldingDuplicateObjectList);
                duplicateObject.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateObjectList.size());
            }

            // Reached only after every field above is set; an exception earlier skips the
            // recommendations.
            duplicateObject.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_OBJECTS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            // Logged and recorded on the response, then execution falls through to setData, so a
            // partly filled item is still returned with status FALSE.
            s_logger.error("Failed to get duplicate object - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Shared end point for both success and failure paths.
        paginationResponse.setData(Arrays.asList(duplicateObject));
        return paginationResponse;
    }

    /**
     * Builds the duplicate primitive-array section with the same structure and error handling as
     * the duplicate-object section.
     */
    private PaginationResponse getDuplicatePrimitiveArray() {
        PaginationResponse paginationResponse = new PaginationResponse();
        DuplicateItem duplicatePrimitiveArray = new DuplicateItem();
        try {
            // Detection, count and overhead all come from the primitive-array duplicate data,
            // hs.dupPrimitiveArrays.
            boolean isDetected = helper.isDuplicatePrimitiveArraysDetected();
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(duplicatePrimitiveArray));

                return paginationResponse;
            }

            duplicatePrimitiveArray.setDetected(isDetected);
            String totalCount = helper.duplicatePrimitiveArraysCount();
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupPrimitiveArrays.dupObjsOvhd);
            String wastedMemoryPercentage = this.generator.f.percentText(hs.dupPrimitiveArrays.dupObjsOvhd);

            duplicatePrimitiveArray.setTotalCount(totalCount);
            duplicatePrimitiveArray.setWastedMemorySize(wastedMemorySize);
            duplicatePrimitiveArray.setWastedMemoryPercentage(wastedMemoryPercentage);

            boolean hasTopDuplicatePrimitiveArrayHistogram = helper.hasTopDuplicatePrimitiveArrayHistogram();
            duplicatePrimitiveArray.setHasTopDuplicateHistogram(hasTopDuplicatePrimitiveArrayHistogram);

            if (hasTopDuplicatePrimitiveArrayHistogram) {
                // This top-histogram getter carries no primitive-array qualifier in its name, yet
                // its result is stored as this section's top list.
                List<TopDuplicateHistogram> topDuplicateHistogram = helper.getTopDuplicateHistogram();

                duplicatePrimitiveArray.setTopDuplicateHistogram(topDuplicateHistogram);
                duplicatePrimitiveArray.setTotalTopDuplicateHistograms(topDuplicateHistogram.size());
            }

            // Like the object variant, the type histogram is fetched without a guard flag whenever
            // duplicates are detected.
            List<DuplicateTypeHistogram> duplicateTypeHistogram = helper.getDuplicatePrimitiveArrayTypeHistogram();

            duplicatePrimitiveArray.setDuplicateTypeHistogram(duplicateTypeHistogram);
            duplicatePrimitiveArray.setTotalDuplicateTypes(duplicateTypeHistogram.size());

            boolean hasReferencesHistogram = helper.isDuplicatePrimitiveArraysReferencesHistogram();
            duplicatePrimitiveArray.setHasReferencesHistogram(hasReferencesHistogram);

            if (hasReferencesHistogram) {
                List<ReferenceChain> whoIsHoldingDuplicateObjectList = helper.buildWhoIsHoldingDuplicatePrimitiveArraysHistogram();

                duplicatePrimitiveArray.setWhoIsHolding(whoIsHoldingDuplicateObjectList);
                duplicatePrimitiveArray.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateObjectList.size());
            }

            duplicatePrimitiveArray.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get duplicate primitive array - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Returns the item even when the catch ran, so fields set before the failure remain
        // visible.
        paginationResponse.setData(Arrays.asList(duplicatePrimitiveArray));
        return paginationResponse;
    }

    /**
     * Builds the inefficient-collection section from the group returned by hs.badCollections().
     */
    private PaginationResponse getInefficientCollection() {
        PaginationResponse paginationResponse = new PaginationResponse();
        InefficientItem inefficientItem = new InefficientItem();
        try {
            // The same detection check serves all three inefficiency sections; only the group
            // passed in differs.
            boolean isDetected = helper.isIneffficiencyDetected(hs.badCollections());
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(inefficientItem));

                return paginationResponse;
            }

            inefficientItem.setDetected(isDetected);

            String totalCount = helper.totalCollectionsCount();
            inefficientItem.setTotalCount(totalCount);

            String inefficientCount = helper.ineffficientCollectionsCount();
            inefficientItem.setInefficientCount(inefficientCount);

            // The overhead (ovhd) of the bad-collections group feeds both the size text and the
            // percentage text.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badCollections().ovhd);
            inefficientItem.setWastedMemorySize(wastedMemorySize);

            String wastedMemoryPercentage = this.generator.f.percentText(hs.badCollections().ovhd);
            inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

            // The top-histogram flag is derived from the same group passed to the detection check.
            boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badCollections());
            inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
            if (hasTopInefficientHistogram) {
                List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientHistogram();
                inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
                inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
            }

            boolean hasReferencesHistogram = helper.isInefficientCollectionReferencesHistogram();
            inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
            if (hasReferencesHistogram) {
                List<ReferenceChain> whoIsHoldingInefficientCollectionList = helper.buildWhoIsHoldingInefficientCollectionHistogram();

                inefficientItem.setWhoIsHolding(whoIsHoldingInefficientCollectionList);
                inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientCollectionList.size());
            }

            inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_COLLECTIONS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get inefficient collection - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Single exit for success and caught failures, keeping one InefficientItem in the data
        // list.
        paginationResponse.setData(Arrays.asList(inefficientItem));
        return paginationResponse;
    }

    /**
     * Builds the inefficient object-array section; it mirrors the collection section but reads
     * hs.badObjArrays() and the object-array helpers.
     */
    private PaginationResponse getInefficientObjectArray() {
        PaginationResponse paginationResponse = new PaginationResponse();
        InefficientItem inefficientItem = new InefficientItem();
        try {
            // An undetected case returns a default InefficientItem with status TRUE.
            boolean isDetected = helper.isIneffficiencyDetected(hs.badObjArrays());
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(inefficientItem));

                return paginationResponse;
            }

            inefficientItem.setDetected(isDetected);

            String totalCount = helper.totalObjectArraysCount();
            inefficientItem.setTotalCount(totalCount);

            String inefficientCount = helper.ineffficientObjectArraysCount();
            inefficientItem.setInefficientCount(inefficientCount);

            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badObjArrays().ovhd);
            inefficientItem.setWastedMemorySize(wastedMemorySize);

            String wastedMemoryPercentage = this.generator.f.percentText(hs.badObjArrays().ovhd);
            inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

            boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badObjArrays());
            inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
            if (hasTopInefficientHistogram) {
                // The object-array top histogram is fetched only when helper.hasTopHistogram is
                // true for this group.
                List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientObjectArrayHistogram();

                inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
                inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
            }

            boolean hasReferencesHistogram = helper.isInefficientObjectArraysReferencesHistogram();
            inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
            if (hasReferencesHistogram) {
                List<ReferenceChain> whoIsHoldingInefficientObjectArrayList = helper.buildWhoIsHoldingInefficientObjectArrayHistogram();

                inefficientItem.setWhoIsHolding(whoIsHoldingInefficientObjectArrayList);
                inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientObjectArrayList.size());
            }

            inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_OBJ_ARRAYS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Partial data survives a failure, because setData runs after the catch as well.
        paginationResponse.setData(Arrays.asList(inefficientItem));
        return paginationResponse;
    }

    /**
     * Builds the inefficient primitive-array section from hs.badPrimitiveArrays(), in the same
     * steps as the other two inefficiency sections.
     */
    private PaginationResponse getInefficientPrimitiveArray() {
        PaginationResponse paginationResponse = new PaginationResponse();
        InefficientItem inefficientItem = new InefficientItem();
        try {
            // Detection is judged on the primitive-array group alone.
            boolean isDetected = helper.isIneffficiencyDetected(hs.badPrimitiveArrays());
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(inefficientItem));

                return paginationResponse;
            }

            inefficientItem.setDetected(isDetected);

            String totalCount = helper.totalPrimitiveArraysCount();
            inefficientItem.setTotalCount(totalCount);

            String inefficientCount = helper.ineffficientPrimitiveArraysCount();
            inefficientItem.setInefficientCount(inefficientCount);

            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badPrimitiveArrays().ovhd);
            inefficientItem.setWastedMemorySize(wastedMemorySize);

            String wastedMemoryPercentage = this.generator.f.percentText(hs.badPrimitiveArrays().ovhd);
            inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

            boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badPrimitiveArrays());
            inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
            if (hasTopInefficientHistogram) {
                List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientPrimitiveArrayHistogram();

                inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
                inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
            }

            boolean hasReferencesHistogram = helper.isInefficientPrimitiveArraysReferencesHistogram();
            inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
            if (hasReferencesHistogram) {
                List<ReferenceChain> whoIsHoldingInefficientPrimitiveArrayList = helper.buildWhoIsHoldingInefficientPrimitiveArrayHistogram();

                inefficientItem.setWhoIsHolding(whoIsHoldingInefficientPrimitiveArrayList);
                inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientPrimitiveArrayList.size());
            }

            inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            // This log text is the same one the object-array section uses.
            s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // The returned list always has exactly one element.
        paginationResponse.setData(Arrays.asList(inefficientItem));
        return paginationResponse;
    }

    /**
     * Builds the object-header section, which reports header sizes rather than wasted-memory
     * figures.
     */
    private PaginationResponse getObjectHeader() {
        PaginationResponse paginationResponse = new PaginationResponse();
        ObjectHeader objectHeader = new ObjectHeader();

        try {

            // The undetected case returns a default ObjectHeader with status TRUE.
            boolean isDetected = helper.isObjectHeadersDetected();
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(objectHeader));

                return paginationResponse;
            }

            objectHeader.setDetected(isDetected);

            // Per-object header size and the total across all headers both arrive pre-formatted
            // from helper.
            String objectHeaderSize = helper.objectHeaderSize();
            objectHeader.setObjectHeaderSize(objectHeaderSize);

            String allHeaderSize = helper.totalSizeOfObjectHeaders();
            objectHeader.setAllHeaderSize(allHeaderSize);

            // Unlike the other sections, there is no has-histogram check; the top list is always
            // fetched once headers are detected.
            List<TopObjectHeader> topObjectHeaders = helper.getTopObjectHeaderHistogram();
            objectHeader.setTopHeaderObject(topObjectHeaders);
            objectHeader.setTotalTopObjectHeaders(topObjectHeaders.size());

            objectHeader.setHowToFix(Re.getRecommendations(ProblemType.OBJECT_HEADERS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get object header - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Shared exit, returning one ObjectHeader whether or not the try block finished.
        paginationResponse.setData(Arrays.asList(objectHeader));
        return paginationResponse;
    }

    /**
     * Builds the boxed-number section with the same detect, measure, histogram and reference steps
     * as the duplicate sections.
     */
    private PaginationResponse getBoxedNumber() {
        PaginationResponse paginationResponse = new PaginationResponse();
        BoxedNumber boxedNumber = new BoxedNumber();

        try {
            // The undetected case returns a default BoxedNumber.
            boolean isDetected = helper.isBoxedStatsDetected();
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(boxedNumber));

                return paginationResponse;
            }

            boxedNumber.setDetected(isDetected);

            String totalCount = helper.totalBoxedObjects();
            boxedNumber.setTotalCount(totalCount);

            // The overhead of hs.boxedNumbers() gives both the size and the percentage.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.boxedNumbers().ovhd);
            boxedNumber.setWastedMemorySize(wastedMemorySize);

            String wastedMemoryPercentage = this.generator.f.percentText(hs.boxedNumbers().ovhd);
            boxedNumber.setWastedMemoryPercentage(wastedMemoryPercentage);

            // The top histogram and the reference chains each have their own flag, and their
            // counts equal their list sizes.
            boolean hasTopBoxedNumbersHistogram = helper.isBoxedHistogram();
            boxedNumber.setHasTopHistogram(hasTopBoxedNumbersHistogram);

            if (hasTopBoxedNumbersHistogram) {
                List<TopBoxedNumberHistogram> topBoxedNumberHistogram = helper.getTopBoxedNumberHistogram();

                boxedNumber.setTopBoxedNumberHistogram(topBoxedNumberHistogram);
                boxedNumber.setTotalTopBoxedNumbers(topBoxedNumberHistogram.size());
            }

            boolean hasBoxedNumberReferenceHistogram = helper.isBoxedReferencesHistogram();
            boxedNumber.setHasReferencesHistogram(hasBoxedNumberReferenceHistogram);

            if (hasBoxedNumberReferenceHistogram) {
                List<ReferenceChain> whoIsHoldingBoxedNumberHistogram = helper.buildWhoIsHoldingBoxedNumbersHistogram();

                boxedNumber.setWhoIsHolding(whoIsHoldingBoxedNumberHistogram);
                boxedNumber.setTotalWhoIsHoldingReferences(whoIsHoldingBoxedNumberHistogram.size());
            }

            boxedNumber.setHowToFix(Re.getRecommendations(ProblemType.BOXED_NUMBERS));
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get boxed number - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // One BoxedNumber is returned on every path.
        paginationResponse.setData(Arrays.asList(boxedNumber));
        return paginationResponse;
    }

    /**
     * Builds the finalization section from the first unfinalized-object root.
     */
    private PaginationResponse getFinalization() {
        PaginationResponse paginationResponse = new PaginationResponse();
        ObjectWaitingForFinalization objectWaitingForFinalization = new ObjectWaitingForFinalization();

        try {
            // When nothing waits for finalization, a default item is returned and
            // unfinalizedObjRoots is not read.
            boolean isDetected = helper.isFinalizationDetected();
            if (!isDetected) {
                paginationResponse.setStatus(Boolean.TRUE);
                paginationResponse.setData(Arrays.asList(objectWaitingForFinalization));

                return paginationResponse;
            }

            objectWaitingForFinalization.setDetected(isDetected);

            // Only the first root is reported; if the list were empty, get(0) would throw and the
            // catch below would mark this section as failed.
            ObjTreeNode.GCRoot root = hs.unfinalizedObjRoots.get(0);

            // Retained memory summed over all generations drives both the size text and the
            // percentage text.
            long retainedMem = root.getRetainedMemForAllGens();
            String size = BytesFormatter.toStringInputInBytes(retainedMem);
            String percentage = this.generator.f.percentText(retainedMem);

            objectWaitingForFinalization.setSize(size);
            objectWaitingForFinalization.setPercentage(percentage);

            // The stack trace comes from the root's first heap GC root.
            HeapGCRoot firstHeapRoot = root.getFirstHeapGCRoot();
            objectWaitingForFinalization.setStacktrace(helper.getStacktrace(firstHeapRoot));

            List<ObjectWaitingForFinalization> refList = new ArrayList<>();
            // helper fills refList in place and is handed the same retained-memory getter used
            // above for the root.
            helper.getReferenceTree(root, refList, ObjTreeNode::getRetainedMemForAllGens);

            // hasChildren is true only when the reference tree produced at least one entry, and
            // the total equals the list size.
            objectWaitingForFinalization.setHasChildren(refList.size() > 0);
            objectWaitingForFinalization.setReferences(refList);
            objectWaitingForFinalization.setTotalReferences(refList.size());

            objectWaitingForFinalization.setHowToFix(Re.getRecommendations(ProblemType.WAITING_FINALIZATION));

            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get object waiting for finalization - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
        }

        // Any fields set before a failure stay on the returned item.
        paginationResponse.setData(Arrays.asList(objectWaitingForFinalization));
        return paginationResponse;
    }

    /**
     * Builds the heap-settings section, whose data is a single string instead of an entity object.
     */
    private PaginationResponse getHeapSettings() {
        PaginationResponse paginationResponse = new PaginationResponse();
        // Stays null if the builder throws, so on failure the data list holds one null element.
        String heapSettings = null;

        try {
            heapSettings = helper.buildHeapSettings();
            paginationResponse.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to get heap settings - " + ExceptionUtil.getDetails(e));
            // Unlike the other sections, no error text is set here; only status FALSE marks the
            // failure.
            paginationResponse.setStatus(Boolean.FALSE);
        }

        // Wraps the single settings string, or null, as the section's only data element.
        paginationResponse.setData(Arrays.asList(heapSettings));
        return paginationResponse;
    }
}
