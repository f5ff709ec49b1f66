package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyses a heap dump the receiver took, inline (waitFor=true) or on its own thread after the
 * upload was answered; then it works on a copy of the request's parameters. A chunked upload
 * (YCReceiverServletHeap2, no payload file) runs HeapHeroServlet's analysis; a one-shot upload
 * (YCReceiverServletHeap, with the payload file) runs HeapHeroAPIServlet's, and when it ran on its
 * own thread stores the JSON answer in the incident as the upload would have.
 */
public class HeapReceiverAsynchPostProcessor extends RunnableJob {
	private static final Logger s_logger = LogManager.getLogger(HeapReceiverAsynchPostProcessor.class);

	private final AcceptType acceptType;
	private final HDMetaData metaData;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final FileIdentifier fid;
	private final boolean isSynchCall;

	public HeapReceiverAsynchPostProcessor(AcceptType acceptType, HDMetaData metaData, HttpServletRequest request,
			HttpServletResponse response) {
		this(acceptType, request, response, null, metaData);
	}

	public HeapReceiverAsynchPostProcessor(AcceptType acceptType, HttpServletRequest request, HttpServletResponse response,
			FileIdentifier fid, HDMetaData metaData) {
		this.acceptType = acceptType != null ? acceptType : AcceptType.JSON;
		this.metaData = metaData;
		this.isSynchCall = YCReceiverServletHeap.isSynchCall(request);
		this.request = isSynchCall ? request : YCReceiverServlet.buildChildRequest(request);
		this.response = response;
		this.fid = fid;
	}

	@Override
	public Object doWork() throws Exception {
		if (fid == null) {
			return new HeapHeroServlet().analyze(acceptType, metaData, request, response);
		}
		try {
			String json = new HeapHeroAPIServlet().analyze(fid, request, response, null, metaData);
			if (!isSynchCall && json != null) {
				CalendarIncidentBuilder.createHDDetails(metaData, json, request, response);
			}
			return json;
		} catch (Throwable t) {
			throw new IllegalStateException(t.getMessage(), t);
		}
	}

	/** Stores the JSON answer as the incident's heap dump result (hd-api-response.json). */
	public void writeHDAPIResponseToStorage(HttpServletRequest request, HDMetaData metaData, String json) {
		try {
			String path = YCReceiverServlet.computeCrashRecordFilePath(request, YCrashDataType.HEAP_DUMP, Workflow.RCA);
			StoreMan.getInstance(request).create(path, Arrays.asList(json));
			s_logger.info("Stored the heap dump API response of " + metaData.getLocalFilePath() + " to " + path);
		} catch (Exception e) {
			s_logger.error("Failed to store the heap dump API response - " + ExceptionUtil.getDetails(e));
		}
	}
}
