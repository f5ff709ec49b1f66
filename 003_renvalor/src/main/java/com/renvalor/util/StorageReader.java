package com.renvalor.util;

import java.io.InputStream;
import java.util.List;

/**
 * Reads a remote object store. Keys use "/"; a folder is a key prefix.
 */
public interface StorageReader {

	/**
	 * @return the object's stream, or null when it cannot be read.
	 */
	InputStream getStorageInputStream(String bucketName, String key);

	/**
	 * @return every key under the prefix, at any depth.
	 */
	List<String> listings(String bucketName, String prefix);

	/**
	 * @return the keys and sub-folders ("a/b/") directly under the folder.
	 */
	List<String> listingsFirstLevel(String bucketName, String folder);

	/**
	 * @return the keys under the folder, at any depth, that contain the token.
	 */
	List<String> listingFiles(String bucketName, String folder, String token);

	/**
	 * @return the keys directly under the folder that contain the token.
	 */
	List<String> listFromPrefixOnly(String bucketName, String folder, String token);

	boolean doesObjectExist(String bucketName, String key);

	/**
	 * @return the object's text lines, or null when it cannot be read.
	 */
	List<String> readStorageFileContents(String bucketName, String key);

	boolean deleteFile(String bucketName, String key);
}
