package com.renvalor.util;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.util.YCS3FormBuilder;

/**
 * Names the bucket that an app's files go to.
 */
public class S3FormBuilder {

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
