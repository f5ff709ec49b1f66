/*
 * Uploads only the compressed heap dump and records progress in the upload position on the
 * metadata's status: STARTED, then COMPLETED or FAILED. It does not compute the status itself, so
 * getHdFilesRemoteStatus must already be set, for example by
 * HDStorageManager.computeHDFilesRemoteStatus. The zip is streamed from disk and then removed
 * locally.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.CompressUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDUploadThread extends RunnableJob {

	public static final Logger s_logger = LogManager.getLogger(HDUploadThread.class);

	private String bucketName;
	private HDMetaData metaData;
	private HttpServletRequest request;

	public HDUploadThread() {
	}

	public HDUploadThread(String bucketName, HDMetaData metaData, HttpServletRequest request) {
		this.bucketName = bucketName;
		this.metaData = metaData;
		this.request = request;
	}

	@Override
	public Object doWork() throws Exception {
		uploadHD();

		return Boolean.TRUE;
	}

	/**
	 * Upload HD to Storage
	 */
	public void uploadHD() {
		try {
			s_logger.info("HD Files storage Status - " + metaData);

			// When the status is not UPLOAD, nothing is uploaded and no position is set, yet the
			// finally block still deletes the local zip.
			if (metaData.getHdFilesRemoteStatus().getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD) {
				metaData.getHdFilesRemoteStatus().setHDFileUploadPosition(UploadPosition.STARTED);
				// An existing zip is reused only when the metadata has a content encoding. With no
				// encoding, the dump is zipped again from the raw file even if a zip is already
				// there.
				if (metaData.getContentEncoding() == null || !new File(metaData.getLocalCompressedFilePath()).exists()) {
					CompressUtil.zipFile(metaData.getLocalFilePath(), metaData.getLocalCompressedFilePath());
					s_logger.info("Compressed raw HD to " + metaData.getLocalCompressedFilePath());
				}

				StorageWriter storageWriter = StorageUtil.getWriter();

				s_logger.info("Started uploading compressed raw HD to " + metaData.getS3CompressedFilePath());
				
				boolean isRemoteUploaded;
				// Try-with-resources closes the stream before the finally block deletes the same
				// file.
				try (InputStream is = new FileInputStream(new File(metaData.getLocalCompressedFilePath()))) {
					// Upload the file
					isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3CompressedFilePath(), is);
				}

				s_logger.info("Raw compressed HD upload completed with status - " + isRemoteUploaded + ", File path - " + metaData.getS3CompressedFilePath());

				if (isRemoteUploaded) {
					metaData.getHdFilesRemoteStatus().setHDFileUploadPosition(UploadPosition.COMPLETED);
					s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalCompressedFilePath()
							+ " to S3 location: " + metaData.getS3CompressedFilePath());
				} else {
					metaData.getHdFilesRemoteStatus().setHDFileUploadPosition(UploadPosition.FAILED);
				}
			}
		} catch (Exception e) {
			metaData.getHdFilesRemoteStatus().setHDFileUploadPosition(UploadPosition.FAILED);

			s_logger.error("Failed to upload raw HD file to storage - " + ExceptionUtil.getDetails(e));
		} finally {
			// The local compressed file is always removed, whether the upload succeeded or not
			
			s_logger.info("Started deleting compressed HD from - " + metaData.getLocalCompressedFilePath());
			// Only the compressed copy is removed; the raw file at the local path stays where it
			// is.
			FileUtil.delete(metaData.getLocalCompressedFilePath());
			s_logger.info("Compressed raw HD has been deleted from - " + metaData.getLocalCompressedFilePath());
		}
	}
}
