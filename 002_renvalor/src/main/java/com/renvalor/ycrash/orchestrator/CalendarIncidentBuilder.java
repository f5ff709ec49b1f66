/*
 * Records a heap dump upload into the incident calendar of a yCrash deployment. It builds a child
 * request that carries the timestamp, device, "meta" data type and API key, and stores that
 * request on the caller's request under CHILD_REQUEST. It then creates the metadata record through
 * YCReceiverServlet only when no metadata file exists yet, so repeated uploads for the same
 * timestamp and device do not rewrite it. createIncidentHD stores parsed heap data either in the
 * calling thread or through metadata upload, notes and a background thread. Every entry point logs
 * and swallows exceptions, returning null or nothing instead of failing the upload.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.HeapReceiverAsynchPostProcessor;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class CalendarIncidentBuilder {

    /**
     * Shared by all static methods; no instance state exists, so the methods can be called from
     * any thread without coordination.
     */
    private static final Logger s_logger = LogManager.getLogger(CalendarIncidentBuilder.class);
    
    
    /**
     * Request attribute key under which the synthesized child request is left for later code that
     * handles the same upload.
     */
    public static final String CHILD_REQUEST = "childRequest";
    public static final String WEB_UPLOAD = "Web Upload";
    public static final String API_UPLOAD = "API Upload";
    public static final String DEFAULT_DEVICE = "device";    
    
    /**
     * Returns the RCA storage directory for the child request, or null when this is not a yCrash
     * deployment or any step throws.
     */
    public static StringBuilder create(HttpServletRequest request, HttpServletResponse response, String tags) {
    	try {
    		if(!AppOffering.isYCDeployment()) {
    			return null;
    		}
    		MockHttpServletRequest childRequest = new MockHttpServletRequest();
    		childRequest.setParameter("ts", getTimestamp(request));
    		childRequest.setParameter("de", getDevice(request));
    		childRequest.setParameter("dt", "meta");
    		childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
    		// The attribute is set before the org is copied, so readers of CHILD_REQUEST see the
    		// same object that setOrgInChildRequest then updates.
    		request.setAttribute(CHILD_REQUEST, childRequest); //store
    		CloudUtil.setOrgInChildRequest(request, childRequest);

    		// The existence check uses the parent request for the directory and the child request
    		// for the file name, so the child's parameters must already be set.
    		if(!isMetaDataFileExist(request, childRequest)) {
    			YCReceiverServlet ycReceiver =  new YCReceiverServlet();
    			ycReceiver.analyze(null, null, 
    					ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tags), 
    					childRequest, null, null, null, null, false);
    		}

    		StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
    		StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
    		return storageDir;
    	}
    	catch(Exception e) {
    		s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: "+ExceptionUtil.getDetails(e));
    	}
    	return null;
    }

    /**
     * Called from createIncidentHD with the StoreMan it obtained; replaces any CHILD_REQUEST
     * attribute set earlier on the same request.
     */
    public static void uploadMetaDataNotes(HttpServletRequest request
    		, HDMetaData hdMetaData, int problemCount, StoreMan storeMan) {
    	try {
    		MockHttpServletRequest childRequest = new MockHttpServletRequest();

    		// The timestamp comes from the "ts" parameter, then the heap dump metadata, then the
    		// current bundle timestamp.
    		String tsRequest = getTimestamp(request, hdMetaData);

    		childRequest.setParameter("ts", tsRequest);
    		childRequest.setParameter("de", getDevice(request));
    		childRequest.setParameter("dt", "meta");
    		childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
    		childRequest.setParameter("app", StoreMan.appName(request.getParameter("app")));
    		request.setAttribute(CHILD_REQUEST, childRequest); //store
    		CloudUtil.setOrgInChildRequest(request, childRequest);

    		if(!isMetaDataFileExist(request, childRequest)) {

    			// Uploads that come from the cool tools pages or a remote location are tagged as
    			// web uploads; all others are tagged as API uploads.
    			String tag = (API_UPLOAD);
    			if (AppOffering.isCoolToolsRequest(request) || AppOffering.isRemoteLocation(request)) {
    				tag = (WEB_UPLOAD);
    			}

    			YCReceiverServlet ycReceiver =  new YCReceiverServlet();
    			ycReceiver.analyze(null, null, 
    					ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tag), 
    					childRequest, null, null, null, null, false);
    			// The analysis count is written only together with a newly created metadata
    			// record, so a second upload for the same slot does not count twice.
    			ycReceiver.writeAnalysisCount(childRequest, false);
    		}

    		// A problem count of zero writes no notes entry at all.
    		if (problemCount == 0) {
    			return;
    		}

    		String dirPath = storeMan.computeStorageDir(childRequest, Workflow.RCA).toString();
    		NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemCount, new StringBuilder(dirPath));
    	}
    	catch(Exception e) {
    		s_logger.error("Failed to upload metadata and notes file to storage - "+ ExceptionUtil.getDetails(e));
    	}
    }

    /**
     * Returns false when the lookup throws, which makes callers create the metadata record again.
     */
    public static boolean isMetaDataFileExist(HttpServletRequest request, HttpServletRequest childRequest) {
    	try {
    		StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
    		StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);

    		String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, childRequest);

    		boolean exists = storeMan.doesFileExist(storageFilePath);
    		return exists;

    	}catch(Exception e) {
    		s_logger.error("Failed to handle isMetaDataFileExist: "+ExceptionUtil.getDetails(e));
    	}
    	return Boolean.FALSE;
    }

    /**
     * Uses the "de" parameter when valid, otherwise the part of LCFilter.getHostPort() before the
     * first "-"; for example "node1-8080" gives "node1". If either step throws, the method returns
     * DEFAULT_DEVICE.
     */
    public static String getDevice(HttpServletRequest request) {
    	try {
    		String deRequest = request.getParameter("de");
    		if(StringUtil.isValid(deRequest)) {
    			return deRequest;
    		}
    		return LCFilter.getHostPort().split("-")[0];
    	}catch(Exception e) {
    		s_logger.error("Failed to handle the getTimestamp: "+ExceptionUtil.getDetails(e));
    	}
    	return DEFAULT_DEVICE;
    }

    /**
     * Uses the "ts" parameter when it is valid and otherwise falls back to a freshly generated
     * bundle timestamp.
     */
    public static String getTimestamp(HttpServletRequest request) {
    	String tsRequest = request.getParameter("ts");
    	if(StringUtil.isValid(tsRequest)) {
    		return tsRequest;
    	}
    	return BundleUploadServlet.getTimeStamp();
    }
    
    public static String getTimestamp(HttpServletRequest request, HDMetaData hdMetaData) {

		String tsRequest = request.getParameter("ts");
		
		if(!StringUtil.isValid(tsRequest)) {
			tsRequest = hdMetaData.getTimestamp();
		}
		if(!StringUtil.isValid(tsRequest)) {
			tsRequest = BundleUploadServlet.getTimeStamp();
		}
		
		return tsRequest;
    }
    
    /**
     * Writes the heap dump API response (review json) to storage.
     * When json is null, it is built from the API response before being written.
     * @param metaData
     * @param json
     * @param request
     * @param response
     */
    
    public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) { 	    	
    	// A json value of exactly "true" causes nothing to be written.
    	if(json.equals("true")) {
    		return;
    	}
    	createHDDetails(null, metaData, json, request, response);
    }    
    
    /**
     * When json is null it is built from apiResponse, so apiResponse must then be non-null.
     */
    public static void createHDDetails(HeapHeroJSONResponse apiResponse, HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) { 	    	    
    	try {
    		if(!AppOffering.isYCDeployment()) {
    			return;
    		}

    		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, request, response, null, metaData);

    		if(json==null) {
    			// The same graph URL is used for both the graph link and the web report link.
    			String graphURL = YCReceiverServletHeap.buildGraphURL(request, null, metaData);
    			apiResponse.setGraphURL(graphURL);
    			apiResponse.setWebReport(graphURL);
    			json = (String)YCReceiverServletHeap.buildResponseObject(AcceptType.JSON, apiResponse, request);
    		}

    		asynchPP.writeHDAPIResponseToStorage(request, metaData, json);
    	}
    	catch(Exception e) {
    		s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: "+ExceptionUtil.getDetails(e));
    	}
    }

    /**
     * Both isEATParsed and problemsCount decide how much work happens: without EAT parsing no
     * index count is read and no background thread is started.
     */
    public static void createIncidentHD(HDMetaData metaData, HttpServletRequest request, boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount) { 	    	    
    	try {
    	    StoreMan storeMan = StoreMan.getInstance(request);    		
    	    EATStorageAsyncParserProcessor esapp = new EATStorageAsyncParserProcessor(metaData, request);
    		// Synchronous calls and receiver instances store everything in the calling thread and
    		// skip the metadata, notes and thread steps below.
    		if(YCReceiverServletHeap.isSynchCall(request) || CloudUtil.isReceiverInstance()) {
    			s_logger.info("Staring to store EAT data synchronously to storage");
    			esapp.storeSynchronously(isEATParsed, isSuperPowerParsed, problemsCount, storeMan);
    			return;
    		}
    		int indexFileCount = isEATParsed ? esapp.getIndexFileCount() : 0;
    		s_logger.info("Total EAT index file count - "+indexFileCount);

        	//upload heap dump metadata
    		esapp.uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, indexFileCount);

    		// Notes and the cleanup of the progress file happen only outside the HeapHero app.
    		if(App.HEAP_HERO!=App.getApp()) {
    			uploadMetaDataNotes(request, metaData, problemsCount, storeMan);
        		//remove the analysis progress file
    			storeMan.delete(esapp.getHDAnalysisProgessFilePath(metaData, storeMan));
    		}    		
        	//Create a new thread and start processing EAT records
    		if(!isEATParsed) {
    			return;
    		}
        	s_logger.info("Creating a new thread to store EAT index files asynchrousnly");
    		// The processor itself is the Runnable; its index files are stored after this method
    		// has returned, so their failures are not caught by the catch block below.
    		Thread thread = new Thread(esapp);
    		thread.start();
    	}
    	catch(Exception e) {
    		s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: "+ExceptionUtil.getDetails(e));
    	}
    }
    
}
