/*
 * Decides, for each heap dump, which of its files go to remote storage and which local copies are
 * kept or deleted, and hands the work to HDStorageThread. Three flags come from JVM system
 * properties and are cached in public static Boolean fields, where null means the property has not
 * been read yet; each reset method sets its field back to null so the next read takes the property
 * again. computeHDFilesRemoteStatus picks a status from these flags and deployment checks and
 * caches it on the metadata. uploadAndCleanup then runs HDStorageThread either inline or on a new
 * thread.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageManager {
	/**
	 * Holds null until the first isUploadDisabled call, then TRUE or FALSE until
	 * resetUploadDisabled clears it.
	 */
	public static Boolean isUploadDisabled = null;
	
	public static final Logger s_logger = LogManager.getLogger(HDStorageManager.class);
	
	public static final String S3_UPLOAD_DISABLED_PROPERTY = "s3UploadDisabled";
	
	public static boolean isUploadDisabled() {
		if(isUploadDisabled == null) {
			computeUploadDisabled();
		}
		
		return isUploadDisabled;
	}
	
	public static void resetUploadDisabled() {
		isUploadDisabled = null;
	}
	
	public static void computeUploadDisabled() {
		// Only the presence of the property counts, not its value: -Ds3UploadDisabled=false still
		// disables upload.
		if(System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null) {
			isUploadDisabled = Boolean.FALSE;
		} else {
			isUploadDisabled = Boolean.TRUE;
		}
	}
	
	// ******************************  Starts downloading MAT File  *****************************//
	
	public static Boolean downloadMATFile = null;
	public static final String DOWNLOAD_MAT_FILE = "downloadMATFile";
	
	public static boolean isDownloadMATFile() {
		if(downloadMATFile == null) {
			computeSaveMATFile();
		}
		
		return downloadMATFile;
	}
	
	public static void computeSaveMATFile() {
		try {
			if(System.getProperty(DOWNLOAD_MAT_FILE) == null) {
				downloadMATFile = Boolean.FALSE;
			} else {
				// Boolean.valueOf gives true only for "true" in any letter case, so
				// -DdownloadMATFile=yes yields false.
				downloadMATFile = Boolean.valueOf(System.getProperty(DOWNLOAD_MAT_FILE));
			}
		} catch(Exception e) {
			// If reading the property throws, the flag falls back to false and the failure is
			// logged.
			downloadMATFile = Boolean.FALSE;
			s_logger.error("Failed to computeSaveMATFile: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void resetSaveMATFile() {
		downloadMATFile = null;
	}
	
	// Ends downloading MAT File
	
	// ************************  Starts Auto Delete HeapDump Files  ********************************//
	
	public static Boolean autoDeleteHD = null;
	public static final String AUTO_DELETE_HD = "autoDeleteHD";
	
	public static boolean isAutoDeleteHD() {
		if(autoDeleteHD == null) {
			computeAutoDeleteHD();
		}
		
		return autoDeleteHD;
	}
	
	public static void computeAutoDeleteHD() {
		try {
			if(System.getProperty(AUTO_DELETE_HD) == null) {
				autoDeleteHD = Boolean.FALSE;
			} else {
				// Parsed like the MAT flag: any text other than "true", ignoring case, leaves
				// auto-delete off.
				autoDeleteHD = Boolean.valueOf(System.getProperty(AUTO_DELETE_HD));
			}
		} catch(Exception e) {
			autoDeleteHD = Boolean.FALSE;
			s_logger.error("Failed to computeAutoDeleteHD: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void resetAutoDeleteHD() {
		autoDeleteHD = null;
	}
	
	// Ends Auto Delete Heap Dump Files
	
	/**
	 * 1. Is S3 upload disabled?
	 * 2. If S3 Upload is enabled and S3 configuration is present, then upload
	 * 3. If auto delete is on, the raw HD file is neither uploaded nor kept locally
	 */
	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {
		// A status already cached on the metadata wins, so flags reset or changed later do not
		// affect this dump.
		if(metaData != null && metaData.getHdFilesRemoteStatus() != null) {
			s_logger.info("Returning precomputed remote storage status");
			
			return metaData.getHdFilesRemoteStatus();
		}
		
		HDFilesStorageStatus rs = null;
		
		try {
			// Branch order decides the layout: the upload-disabled flag overrides everything, and
			// a receiver with storage configured deletes all local copies. For example, a paid
			// offering on a receiver with storage configured skips the free branch and reaches the
			// receiver branch: everything is uploaded and nothing is kept locally.
			if(isUploadDisabled()) {
				/**
				 * Disable the feature to upload to S3
				 */
				
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD
						, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD
						, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if(AppOffering.isFree() && StorageConfigurations.isStorageConfigured() && !CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
				/**
				 * Free PE(Stand-Alone) instance
				 */
				
				s_logger.info("PE, raw Heap dump will be uploaded");
				
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if(StorageConfigurations.isStorageConfigured() && CloudUtil.isReceiverInstance()) {
				/**
				 * yCrash
				 */
				
				s_logger.info("yCrash PE, Remote configuration present, thus HD and JSON will be uploaded and won't be stored locally");
				
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else if(StorageConfigurations.isStorageConfigured()) {
				/**
				 * Remote configuration exists
				 */
				
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD
						, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else {
				/**
				 * No storage configuration present
				 */
				
				s_logger.info("Uploading is not allowed");
				
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD
						, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD
						, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}
		} catch(Exception e) {
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e));
		} finally {
			// Auto-delete only overrides the raw heap dump entries: the file is neither uploaded
			// nor kept. The other positions keep the values from the chosen branch.
			if(rs != null && isAutoDeleteHD()) {
				rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);
				rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
			}
		}
		
		if(metaData != null) {
			metaData.setHdFilesRemoteStatus(rs);
		}
		
		return rs;
	}
	
	@Deprecated
	public static void uploadAndCleanup(HDMetaData metaData, HttpServletRequest request) {
		// The bucket is chosen per organisation, taken from the request, under the heap dump
		// application.
		String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));
		
		uploadAndCleanup(bucketName, metaData, request);
	}
	
	@Deprecated
	private static void uploadAndCleanup(String bucket, HDMetaData metaData, HttpServletRequest request) {
		try {
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);
			
			// In tests, or when the request asks for a synchronous call, all uploads and deletions
			// finish before this returns. Otherwise a plain thread is started and the method
			// returns at once.
			if(TContext.isTest() || YCReceiverServletHeap.isSynchCall(request)) {
				storageThread.execute();
			} else {
				s_logger.info("Upload started: " + metaData.getLocalFilePath());
				Thread thread = new Thread(storageThread);
				thread.start();
			}
		} catch(Exception e) {
			// Only failures in building or starting the job reach here; exceptions inside execute
			// are caught and logged there.
			UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
		}
	}
}
