/*
 * Runs as a job that parses a heap dump with SuperPower and serialises the response to JSON with
 * Gson. It stores that JSON as a success file or an error file, then may delete the local dump.
 * The constructor swaps the incoming request for a child request, and that child is used for every
 * storage lookup and for the sync check. A parse failure is turned into a status-false response,
 * so JSON is still produced and returned.
 */
package com.renvalor.heaphero.parser;

import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.util.HDCleanupThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerAsyncParserProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(SuperPowerAsyncParserProcessor.class);
	
	private HDMetaData metaData;
	private HttpServletRequest request;
	
	public SuperPowerAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		// Keeps a child request built from the incoming one, and all later storage and sync
		// decisions use it.
		this.request = YCReceiverServlet.buildChildRequest(request);
	}

	@Override
	public Object doWork() throws Exception {
		String json = null;
		SuperPowerResponse superPowerResponse = null;
		Gson gson = new Gson();
		try {
			s_logger.info("HD file parsing has been started using SuperPower for " + metaData.getLocalFilePath());
			
			SuperPowerParser superPowerParser = new SuperPowerParser();
			superPowerResponse = superPowerParser.parse(metaData);
			
			s_logger.info("SuperPower parsing completed for " + metaData.getLocalFilePath());
		} catch(Exception e) {
			s_logger.error("Failed to parse HD file - " + ExceptionUtil.getDetails(e));
			// Builds a failure response so the finally block always has a non-null response to
			// serialise.
			superPowerResponse = new SuperPowerResponse();
			superPowerResponse.setStatus(Boolean.FALSE);
			superPowerResponse.setMessage(e.getMessage());
		} finally {
			// The finally block runs after success or a caught failure. If
			// writeSuperPowerResponseToStorage throws, the dump deletion is skipped and doWork
			// throws instead of returning.
			json = gson.toJson(superPowerResponse);
			
			if(superPowerResponse.getStatus()) {
				//Store response json to storage
				writeSuperPowerResponseToStorage(json);
			} else {
				//Write error file
				writeSuperPowerErrorFile(json);
			}
			
			// Runs after either branch, so cleanup does not depend on whether parsing succeeded.
			deleteHDFromLocalDisk();
		}
		
		return json;
	}
	
	/**
	 * Does nothing unless the local HD file policy is DELETE.
	 */
	private void deleteHDFromLocalDisk() {
		if(metaData.getHdFilesRemoteStatus().getStoreHDFileLocally() != LocalStoragePosition.DELETE) {
			return;
		}
		
		HDCleanupThread cleanUpThread = new HDCleanupThread(metaData);
		// A synchronous call deletes the dump before doWork returns. Otherwise a plain new thread
		// does it, and doWork returns without waiting.
		if(YCReceiverServletHeap.isSynchCall(request)) {
			//Delete from local disk
			s_logger.info("Starting to delete HD file from local disk synchronously - " + metaData.getLocalFilePath());
			cleanUpThread.cleanup();
		} else {
			//Delete from local disk asynchronously by invoking delete in a separate thread
			s_logger.info("Starting a new thread to delete HD file from local disk asynchronously - " + metaData.getLocalFilePath());
			Thread thread = new Thread(cleanUpThread);
			thread.start();
		}
	}
	
	/**
	 * Writes/Stores SuperPower JSON response to local disk or S3 storage
	 * @param json
	 */
	public void writeSuperPowerResponseToStorage(String json) {
		// Saves locally first, then to the request's storage. When that storage is local, both
		// writes use the same JSON path.
		try {
			StoreMan storeMan = null;
			
			if(LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDJSONLocally()) {
				storeMan = StoreMan.getLocalDisk();
				
				s_logger.info("Saving SuperPower response to local disk " + metaData.getLocalJSONFilePath() + ", content: " + json);
				storeMan.create(metaData.getLocalJSONFilePath(), Arrays.asList(json));
				s_logger.info("Saved SuperPower response successfully to " + metaData.getLocalJSONFilePath());
			}
			
			// Any remote policy other than UPLOAD stops here, after the optional local save.
			if(RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreHDJSONRemotely()) {
				//Just upload hd-api-json to local disk
				//And return to caller
				return;
			}
			
			storeMan = StoreMan.getInstance(request);
			String jsonStoragePath = storeMan.isRemoteStorage() ? metaData.getS3JSONFilePath() : metaData.getLocalJSONFilePath();
			
			s_logger.info("Sotring SuperPower response to: " + jsonStoragePath + ", content: " + json);
			storeMan.create(jsonStoragePath, Arrays.asList(json));
		
			s_logger.info("Stored SuperPower response successfully to " + jsonStoragePath);
		}catch(Exception e) {
			s_logger.error("Failed to store the hd-api-response.json to storage - " + ExceptionUtil.getDetails(e));
			// Rethrows, unlike the error-file writer, so the caller in doWork sees the failure.
			throw new IllegalStateException("Failed to store the hd-api-response.json to storage", e);
		}
	}

	private void writeSuperPowerErrorFile(String error) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);

			// The root path is followed directly by the file name, with no separator added.
			String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3SuperPowerStoragePath(): metaData.getLocalSuperPowerStoragePath();
			errorFilePath = errorFilePath + "hd-superpower-error.txt";

			// The error file holds a single line: the serialised failure response.
			List<String> content = new ArrayList<String>(1);
			content.add(error);
			storeMan.create(errorFilePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to store the hd-superpower-error.txt file in storage - " + ExceptionUtil.getDetails(e));
		}

		
	}
	
}
