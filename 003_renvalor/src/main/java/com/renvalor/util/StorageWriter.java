package com.renvalor.util;

import java.io.File;
import java.io.InputStream;

/**
 * Writes a remote object store; failures answer false or null.
 */
public interface StorageWriter {

	/**
	 * Copies the object into the archived folder under the upload folder.
	 */
	File archiveStorageFile(String storageFilePath, String bucketName);

	boolean upload(String bucketName, String storageFilePath, File file);

	boolean upload(String bucketName, String storageFilePath, InputStream is);

	boolean upload(String bucketName, String storageFilePath, InputStream is, String contentType);

	boolean createBucket(String bucketName);

	boolean createEmptyFolder(String folderName, String bucketName);

	boolean deleteFolder(String folderName, String bucketName);
}
