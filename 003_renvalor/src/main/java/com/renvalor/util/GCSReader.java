/*
 * Serves StorageReader calls from Google Cloud Storage. Every public method gets a fresh client
 * from getStorage, which reads the account, key and project from StorageConfigurations. The three
 * listing methods share the private list method. Prefixes and token filtering go through
 * S3Reader's asFolder and filter, so both readers treat folders and tokens alike.
 */
package com.renvalor.util;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageReader over Google Cloud Storage, with the service account of storage-gcs.json
 * (StorageConfigurations). Failures are logged and answered with null, an empty list or false.
 */
public class GCSReader implements StorageReader {

	private static final Logger s_logger = LogManager.getLogger(GCSReader.class);

	private static final String SEP = "/";

	/**
	 * Optional key of storage-gcs.json: the storage host to call instead of the public one.
	 */
	public static final String HOST = "host";

	/**
	 * @return a client for the account of storage-gcs.json; a new one on every call, as S3
	 *         clients are.
	 */
	public static Storage getStorage() throws Exception {
		// The client id and the scopes are passed as null, and the other credential parts all come
		// from StorageConfigurations. Any exception raised here is caught and logged by the
		// calling method.
		ServiceAccountCredentials credentials = ServiceAccountCredentials.fromPkcs8(null,
				StorageConfigurations.getGCSAccountId(), StorageConfigurations.getGCSPrivateKey(),
				StorageConfigurations.getGCSPrivateKeyId(), null);
		StorageOptions.Builder builder = StorageOptions.newBuilder().setProjectId(StorageConfigurations.getGCSProjectId())
				.setCredentials(credentials);
		// gcsProperties may be null when storage-gcs.json is absent. Without a host key, the
		// library's default endpoint is used.
		if (StorageConfigurations.gcsProperties != null && StorageConfigurations.gcsProperties.has(HOST)) {
			builder.setHost(StorageConfigurations.gcsProperties.getString(HOST));
		}
		return builder.build().getService();
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String key) {
		try {
			return Channels.newInputStream(getStorage().reader(bucketName, key));
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public List<String> listings(String bucketName, String prefix) {
		return list(bucketName, prefix, Boolean.FALSE);
	}

	@Override
	public List<String> listingsFirstLevel(String bucketName, String folder) {
		// asFolder adds the trailing slash, so folder "logs" lists only keys under "logs/" and not
		// those of a sibling such as "logs2/".
		return list(bucketName, S3Reader.asFolder(folder), Boolean.TRUE);
	}

	@Override
	public List<String> listingFiles(String bucketName, String folder, String token) {
		// The folder goes in without asFolder, so "logs" also matches keys under "logs2/". The
		// token then keeps only the keys that contain it.
		return S3Reader.filter(list(bucketName, folder, Boolean.FALSE), token);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String folder, String token) {
		List<String> keys = new ArrayList<>();
		// A first-level listing also returns sub-folder entries ending in "/". Dropping them keeps
		// "logs/a.txt" and drops "logs/sub/".
		for (String key : list(bucketName, S3Reader.asFolder(folder), Boolean.TRUE)) {
			if (!key.endsWith(SEP)) {
				keys.add(key);
			}
		}
		return S3Reader.filter(keys, token);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String key) {
		try {
			// get returns null for a missing blob, which maps to false. A failed call also yields
			// false, so false does not tell the two apart.
			return getStorage().get(BlobId.of(bucketName, key)) != null;
		} catch (Exception e) {
			s_logger.error("Failed to check " + key + " in GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String key) {
		try {
			byte[] content = getStorage().readAllBytes(bucketName, key);
			return IOUtils.readLines(new ByteArrayInputStream(content), StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public boolean deleteFile(String bucketName, String key) {
		try {
			// The library's result is passed on, and it is false when no such blob exists.
			return getStorage().delete(bucketName, key);
		} catch (Exception e) {
			s_logger.error("Failed to delete " + key + " from GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * With firstLevel the sub-folders ("a/b/") and keys directly under the prefix, without the
	 * folder's own key; else every key under it.
	 */
	private static List<String> list(String bucketName, String prefix, boolean firstLevel) {
		List<String> keys = new ArrayList<>();
		try {
			Storage storage = getStorage();
			// currentDirectory stops each name at the next "/" after the prefix, so deeper paths
			// come back as one folder entry. iterateAll follows every page.
			Iterable<Blob> blobs = firstLevel
					? storage.list(bucketName, Storage.BlobListOption.prefix(prefix), Storage.BlobListOption.currentDirectory()).iterateAll()
					: storage.list(bucketName, Storage.BlobListOption.prefix(prefix)).iterateAll();
			for (Blob blob : blobs) {
				// In first-level mode, the folder's own marker object, named exactly the prefix,
				// is skipped.
				if (!firstLevel || !blob.getName().equals(prefix)) {
					keys.add(blob.getName());
				}
			}
		} catch (Exception e) {
			// Keys gathered before a failure are still returned, so a partial list looks the same
			// as a complete one.
			s_logger.error("Failed to list " + prefix + " in GCS bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return keys;
	}
}
