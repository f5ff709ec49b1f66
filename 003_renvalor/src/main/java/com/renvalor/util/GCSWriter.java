/*
 * Implements StorageWriter on Google Cloud Storage, taking a new client from GCSReader.getStorage
 * on each call; archiving also reads through a new GCSReader. Folders are zero-byte objects whose
 * names end in "/", the same markers that GCSReader leaves out of first-level listings.
 */
package com.renvalor.util;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageWriter over Google Cloud Storage (GCSReader.getStorage). Failures are logged and
 * answered with false or null.
 */
public class GCSWriter implements StorageWriter {

	private static final Logger s_logger = LogManager.getLogger(GCSWriter.class);

	private static final String SEP = "/";

	@Override
	public File archiveStorageFile(String storageFilePath, String bucketName) {
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0, hence the +1. The parts are not zero-padded, so month
			// index 2 and day 7 give a sub-folder ending in "-3-7".
			String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			// The copy goes under the archived folder of the upload directory, named by what
			// StringParserUtil.ploughFromLast returns for the key and "/".
			File archivedFile = new File(FileUtil.getArchivedDir() + File.separator + subDirectory,
					StringParserUtil.ploughFromLast(storageFilePath, SEP, 1));
			// copyInputStreamToFile creates missing parent folders. Any failure in reading or
			// copying is caught below and gives null instead of the file.
			try (InputStream is = new GCSReader().getStorageInputStream(bucketName, storageFilePath)) {
				FileUtils.copyInputStreamToFile(is, archivedFile);
			}
			return archivedFile;
		} catch (Exception e) {
			s_logger.error("Failed to archive " + storageFilePath + " from GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public boolean upload(String bucketName, String storageFilePath, File file) {
		try {
			GCSReader.getStorage().createFrom(BlobInfo.newBuilder(bucketName, storageFilePath).build(), file.toPath());
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload " + storageFilePath + " to GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean upload(String bucketName, String storageFilePath, InputStream is) {
		// Delegates with a null content type, so no content type is set on the blob info.
		return upload(bucketName, storageFilePath, is, null);
	}

	@Override
	public boolean upload(String bucketName, String storageFilePath, InputStream is, String contentType) {
		try {
			GCSReader.getStorage().createFrom(BlobInfo.newBuilder(bucketName, storageFilePath).setContentType(contentType).build(), is);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload " + storageFilePath + " to GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean createBucket(String bucketName) {
		try {
			GCSReader.getStorage().create(BucketInfo.of(bucketName));
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to create GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean createEmptyFolder(String folderName, String bucketName) {
		try {
			// A missing trailing "/" is added. The zero-byte object, for example "logs/", is what
			// GCSReader.list skips as the folder's own key.
			String folder = folderName.endsWith(SEP) ? folderName : folderName + SEP;
			GCSReader.getStorage().create(BlobInfo.newBuilder(bucketName, folder).build(), new byte[0]);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to create folder " + folderName + " in GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean deleteFolder(String folderName, String bucketName) {
		try {
			Storage storage = GCSReader.getStorage();
			// Adding the "/" keeps "logs" from also removing objects under "logs2/". The listing
			// includes the folder marker and every nested object.
			String folder = folderName.endsWith(SEP) ? folderName : folderName + SEP;
			for (Blob blob : storage.list(bucketName, Storage.BlobListOption.prefix(folder)).iterateAll()) {
				// Each blob is deleted by its own call and the returned flag is not checked, so
				// true means only that the listing and the deletions threw nothing.
				storage.delete(blob.getBlobId());
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to delete folder " + folderName + " from GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
