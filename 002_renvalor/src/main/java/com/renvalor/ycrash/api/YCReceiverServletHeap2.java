/*
 * Receives a heap dump for analysis and either handles it on the request thread or hands it to a
 * background thread. analyze calls synchProcess when the waitFor parameter is true. synchProcess
 * runs HeapReceiverAsynchPostProcessor.call directly and returns its result. Otherwise
 * asynchProcess first writes an in-progress marker to storage, then starts the same processor on a
 * new thread and returns a JSON true acknowledgement at once. Failures on either path are logged
 * and rethrown as AnalysisException. computeHDFileName derives a dump file name from request
 * parameters and falls back to the shared default.
 */
package com.renvalor.ycrash.api;

import com.elnoza.exception.AnalysisException;
import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.heaphero.parser.SuperPowerAsyncParserProcessor;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCReceiverServletHeap2 extends HeapHeroServlet {

    private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap2.class);

    // To indicate that there is an analysis in progress
    public static final String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";
    /**
     * The same mutable instance is returned on every failed name computation, so any change made
     * to it is seen by all later callers.
     */
    public static final StringBuilder DEFAULT_FILE_NAME = new StringBuilder("heap-dump-yc.bin");
    public static final String YC_BIN_EXTENSION = "-yc.bin";

    //Construct the file name in the below format.
    //<de>-<HH:mm:ss>-<app>-yc.bin
    public static StringBuilder computeHDFileName(final HttpServletRequest request) {
        // A missing ts throws a NullPointerException, and a ts without "T" makes tsTokens[1]
        // throw. Both are caught and give the default name. Example: if the cleaned de is "box1",
        // app is absent and the text after the first T in ts is "10:15:30", the result is
        // "box1-10:15:30-yc-yc.bin".
        try {
            final String de = TextUtil.removeNonAlphanumeric(request.getParameter("de"));
            String appName = request.getParameter("app");
            appName = null != appName ? appName : "yc";
            final String ts = request.getParameter("ts");
            final String[] tsTokens = ts.split("T");
            return new StringBuilder().append(de).append("-").append(tsTokens[1]).append("-").append(appName).append(YC_BIN_EXTENSION);
        }catch (final Exception e) {
            s_logger.error("Failed to compute Heap dump file Name: " + ExceptionUtil.getDetails(e));
            //If the computation failed, don't raise the error.
            return DEFAULT_FILE_NAME;
        }
    }

    @Override
    public String analyze(final AcceptType acceptType, final HDMetaData hdMetaData, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // Both branches build the same post-processor. They differ only in whether the caller
            // waits for its result.
            return (isSynchCall(request)) ? synchProcess(acceptType, hdMetaData, request, response) : asynchProcess(acceptType, hdMetaData, request, response);
        } catch (final Exception ex) {
            s_logger.error("Failed to analyze HD file - " + ExceptionUtil.getDetails(ex));
            // Exceptions and then any other Throwable, such as an Error from the analysis, are
            // both converted to AnalysisException. The message passed on may be null.
            throw new AnalysisException(ex.getMessage());
        } catch (final Throwable e) {
            s_logger.error("Failed to analyze HD file - " + ExceptionUtil.getDetails(e));
            throw new AnalysisException(e.getMessage());
        }
    }

    /**
     * Return true, If it is a synchronous call.
     * @param request
     * @return
     */
    public static boolean isSynchCall(final HttpServletRequest request) {
        try {
            final String waitFor = request.getParameter("waitFor");
            // Boolean.valueOf is true only for "true" in any letter case. Any other value, or no
            // parameter, falls through to the asynchronous path.
            if (StringUtil.isValid(waitFor) && Boolean.valueOf(waitFor)) {
                return Boolean.TRUE;
            }
        }catch (final Exception e) {
            //Ignore the exception
            s_logger.info("Failed to determine whether it's synchronous call: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    @Override
    protected void writeErrorResponseToStorage(final String strResponse, final HttpServletRequest request, final HDFilesStorageStatus hdFilesStorageStatus) {
        try {
            // The error text is written through the SuperPower processor. A failure here is only
            // logged, so writing the error never raises a second exception to the caller.
            final SuperPowerAsyncParserProcessor spAsyncParserProcessor = new SuperPowerAsyncParserProcessor(null, request);
            spAsyncParserProcessor.writeSuperPowerResponseToStorage(strResponse);
        } catch (final Exception e) {
            s_logger.error("Failed to write the error in storage - " + ExceptionUtil.getDetails(e));
        }
    }

    private String asynchProcess(final AcceptType acceptType, final HDMetaData hdMetaData, final HttpServletRequest request, final HttpServletResponse response) throws Throwable {
        // The marker is created before the thread starts, so it is already in storage when
        // background processing begins.
        createHDAnalysisInProgressFile(request, hdMetaData);
        final HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(acceptType, hdMetaData, request, response);
        final Thread thread = new Thread(asynchPP);
        thread.start();
        // The acknowledgement does not wait for the thread; the analysis result reaches storage
        // later, not this response.
        String responseOfInterest = buildAckResponse();
        return responseOfInterest;
    }

    private String synchProcess(final AcceptType acceptType, final HDMetaData hdMetaData, final HttpServletRequest request, final HttpServletResponse response) throws Throwable {
        final HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(acceptType, hdMetaData, request, response);
        // call runs on the request thread, and its Object result is cast to the String that
        // analyze returns.
        return (String)asynchPP.call();
    }

    /**
     * The marker holds a single line, {"isWCReport":true}, at the path that
     * EATStorageAsyncParserProcessor derives from the metadata and store.
     */
    private static void createHDAnalysisInProgressFile(final HttpServletRequest request, final HDMetaData hdMetaData) {
        final StoreMan storeMan = StoreMan.getInstance(request);
        final EATStorageAsyncParserProcessor eatSAPP = new EATStorageAsyncParserProcessor();
        final String hdAnalysisPath = eatSAPP.getHDAnalysisProgessFilePath(hdMetaData, storeMan);
        final List<String> data = new ArrayList<String>();
        final JSONObject object = new JSONObject();
        object.put("isWCReport", true);
        data.add(object.toString());
        storeMan.create(hdAnalysisPath, data);
    }

    private static String buildAckResponse() {
        final Boolean ack = Boolean.TRUE;
        // Gson serializes Boolean.TRUE as the JSON literal true.
        return new Gson().toJson(ack);
    }

    @Override
    public String getXMLRootElement() {
        return "ycrashReceiver";
    }
}
