/*
 * Carries out one heap dump's storage status. It computes the status or reuses the cached one,
 * makes sure a zipped copy of the dump exists, and uploads the JSON, compressed dump and Eclipse
 * file as the status directs. After that it deletes the local copies the status marks for
 * deletion. The executor framework runs it through doWork, and HDStorageManager calls execute
 * directly. Compression must come before the raw file is deleted, and uploads before local
 * deletions, so that no file is removed before it is sent.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CompressUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageThread extends RunnableJob {
	public static final Logger s_logger = LogManager.getLogger(HDStorageThread.class);

	private String bucketName;
	private HDMetaData metaData;

	public HDStorageThread(String bucketName, HDMetaData metaData) {
		this.bucketName = bucketName;
		this.metaData = metaData;
	}

	@Override
	public Object doWork() {
		execute();

		return Boolean.TRUE;
	}

	public void execute() {
		try {
			HDFilesStorageStatus hdStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(metaData);
			
			s_logger.info("HD Files storage Status: " + metaData);
			
			// An existing zip is reused. When the zip is missing, the raw file must still exist at
			// the local path.
			if(!new File(metaData.getLocalCompressedFilePath()).exists()) {
				CompressUtil.zipFile(metaData.getLocalFilePath(), metaData.getLocalCompressedFilePath());
			}
			
			// On receiver instances the raw file is not uploaded.
			// Only the zipped file will be uploaded
			
			if(new File(metaData.getLocalFilePath()).exists() && CloudUtil.isReceiverInstance()) {
				FileUtil.delete(metaData.getLocalFilePath());
			}
			
			// Upload JSON file to remote
			
			if(hdStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalJSONFilePath() != null) {
				StorageWriter storageWriter = StorageUtil.getWriter();
	
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3JSONFilePath(), new File(metaData.getLocalJSONFilePath()));
				
				if(isRemoteUploaded) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalJSONFilePath() + ", to remote location: " + metaData.getS3JSONFilePath());
				}
			}
			
			// Upload compressed HD File to remote
			
			if(hdStorageStatus.getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD) {
				StorageWriter storageWriter = StorageUtil.getWriter();
	
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3CompressedFilePath(), new File(metaData.getLocalCompressedFilePath()));
				
				if(isRemoteUploaded) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalCompressedFilePath() + " to S3 location: " + metaData.getS3CompressedFilePath());
					// After a successful upload the local zip is deleted at once, even when the
					// status says to keep it locally.
					FileUtil.delete(metaData.getLocalCompressedFilePath());
				}
			}
			
			// Upload Eclipse File to remote
			
			if(hdStorageStatus.getStoreEclipseFileRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalEclipseFilePath() != null) {
				StorageWriter storageWriter = StorageUtil.getWriter();
	
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3EclipseFilePath(), new File(metaData.getLocalEclipseFilePath()));
				
				if(isRemoteUploaded) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalEclipseFilePath() + " to S3 location: " + metaData.getS3EclipseFilePath());
				}
			}
			
			// Delete the JSON from local
			
			if(hdStorageStatus.getStoreHDJSONLocally() == LocalStoragePosition.DELETE) {
				s_logger.info("Deleting local HD Json file");
				FileUtil.delete(metaData.getLocalJSONFilePath());
			}
			
			// Delete the raw HD File and Compressed HD File from local
			
			if(hdStorageStatus.getStoreHDFileLocally() == LocalStoragePosition.DELETE) {
				s_logger.info("Deleting local HD file");
				deleteHDLocalFiles(metaData);
			}
			
			// Delete the Eclipse Zip file from local
			
			if(hdStorageStatus.getStoreEclipseFileLocally() == LocalStoragePosition.DELETE) {
				deleteEclipseLocalFiles(metaData);
			}
		} catch(Exception e) {
			s_logger.error("Failed to upload & delete: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Paths that are null are skipped. Delete failures are thrown to the caller rather than
	 * logged.
	 */
	public static void deleteHDLocalFiles(HDMetaData metaData) throws Exception {
		s_logger.info("Deleting local HD files");
		
		if(metaData.getLocalCompressedFilePath() != null) {
			FileUtil.delete(metaData.getLocalCompressedFilePath());
		}
		
		if(metaData.getLocalFilePath() != null) {
			FileUtil.delete(metaData.getLocalFilePath());
		}
	}
	
	public static void deleteEclipseLocalFiles(HDMetaData metaData) throws Exception {
		s_logger.info("Deleting Eclipse Zip files");
		
		if(metaData.getLocalEclipseFilePath() != null) {
			FileUtil.delete(metaData.getLocalEclipseFilePath());
		}
	}
}
