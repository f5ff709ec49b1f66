/*
 * Serves StorageReader calls from an S3-compatible endpoint, getting the client from
 * S3ClientFactory.withEndPointURL on each call. Every listing goes through the paging list method:
 * "/" is the delimiter for first-level views, and recursive views use none. asFolder and filter
 * are package-private, so GCSReader shapes prefixes and filters keys in the same way.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageReader over the S3 endpoint of storage.xml (S3ClientFactory). Failures are logged and
 * answered with null, an empty list or false.
 */
public class S3Reader implements StorageReader {

	private static final Logger s_logger = LogManager.getLogger(S3Reader.class);

	private static final String SEP = "/";

	@Override
	public InputStream getStorageInputStream(String bucketName, String key) {
		try {
			// The returned stream is left open for the caller to close. readStorageFileContents
			// closes it through try-with-resources.
			return S3ClientFactory.withEndPointURL().getObject(bucketName, key).getObjectContent();
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public List<String> listings(String bucketName, String prefix) {
		return list(bucketName, prefix, null);
	}

	@Override
	public List<String> listingsFirstLevel(String bucketName, String folder) {
		return list(bucketName, asFolder(folder), SEP);
	}

	@Override
	public List<String> listingFiles(String bucketName, String folder, String token) {
		// Without asFolder, folder "logs" also matches keys under "logs2/". filter then keeps the
		// keys that contain the token.
		return filter(list(bucketName, folder, null), token);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String folder, String token) {
		List<String> keys = new ArrayList<>();
		// Common prefixes such as "logs/sub/" end in "/" and are dropped, which leaves the objects
		// directly under the folder.
		for (String key : list(bucketName, asFolder(folder), SEP)) {
			if (!key.endsWith(SEP)) {
				keys.add(key);
			}
		}
		return filter(keys, token);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String key) {
		try {
			return S3ClientFactory.withEndPointURL().doesObjectExist(bucketName, key);
		} catch (Exception e) {
			s_logger.error("Failed to check " + key + " in bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String key) {
		try (InputStream is = getStorageInputStream(bucketName, key)) {
			// A null stream means getStorageInputStream has already logged its failure, so null is
			// passed on.
			return is != null ? IOUtils.readLines(is, StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public boolean deleteFile(String bucketName, String key) {
		try {
			// deleteObject returns nothing, so true means only that the request did not throw.
			// Unlike GCSReader, a missing key is not reported.
			S3ClientFactory.withEndPointURL().deleteObject(bucketName, key);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to delete " + key + " from bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Pages through the listing; with a delimiter the sub-folders come first, then the keys, and
	 * the folder's own key is left out.
	 */
	private static List<String> list(String bucketName, String prefix, String delimiter) {
		List<String> keys = new ArrayList<>();
		try {
			AmazonS3 s3 = S3ClientFactory.withEndPointURL();
			ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix)
					.withDelimiter(delimiter);
			ListObjectsV2Result result;
			do {
				// Take prefix "logs/", delimiter "/" and the keys logs/, logs/a.txt and
				// logs/sub/b.txt. This page adds "logs/sub/" and then "logs/a.txt", skipping the
				// marker. With no delimiter, all three keys are kept.
				result = s3.listObjectsV2(request);
				keys.addAll(result.getCommonPrefixes());
				for (S3ObjectSummary summary : result.getObjectSummaries()) {
					if (delimiter == null || !summary.getKey().equals(prefix)) {
						keys.add(summary.getKey());
					}
				}
				// The continuation token asks for the next page, and the loop ends once a result
				// is no longer truncated.
				request.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());
		} catch (Exception e) {
			// Keys from the pages read before a failure are still returned.
			s_logger.error("Failed to list " + prefix + " in bucket " + bucketName + " - " + ExceptionUtil.getDetails(e));
		}
		return keys;
	}

	static String asFolder(String folder) {
		// Values that StringUtil.isValid rejects are returned unchanged, and "logs" becomes
		// "logs/".
		return !StringUtil.isValid(folder) || folder.endsWith(SEP) ? folder : folder + SEP;
	}

	static List<String> filter(List<String> keys, String token) {
		// When StringUtil.isValid rejects the token, the same list instance comes back and not a
		// copy. Otherwise a key is kept by a case-sensitive substring test.
		if (!StringUtil.isValid(token)) {
			return keys;
		}
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (key.contains(token)) {
				result.add(key);
			}
		}
		return result;
	}
}
