package com.renvalor.util;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.util.YCS3FormBuilder;

/**
 * Names the bucket that an app's files go to.
 */
public class S3FormBuilder {

	/** The largest upload (bytes) of the free, the pro and the enterprise offerings. */
	public static final long PUBLIC_CONTENT_SIZE = 500L * 1024 * 1024;
	public static final long PRO_CONTENT_SIZE = 5L * 1024 * 1024 * 1024;
	public static final long ENTERPRISE_CONTENT_SIZE = 100L * 1024 * 1024 * 1024;

	/**
	 * @return the org's own bucket when it names one, else the bucket of the storage settings,
	 *         else the default bucket.
	 */
	public static String getBucketName(App app, Org org) {
		if (org != null && StringUtil.isValid(org.getBucketName())) {
			return org.getBucketName();
		}
		String bucketName = StorageConfigurations.bucketName();
		return StringUtil.isValid(bucketName) ? bucketName : YCS3FormBuilder.YCRASH_DEFAULT_BUCKET_NAME;
	}
}
