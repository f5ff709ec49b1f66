package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

/**
 * Picks the remote storage reader and writer, and maps local upload paths to storage keys.
 */
public class StorageUtil {

	public static final String FILE_DELIMITER = "-";

	private static final String SEP = "/";

	private StorageUtil() {
	}

	/**
	 * @return the reader of the configured remote storage: GCS when only storage-gcs.json
	 *         configures it, else S3 (the default remote storage).
	 */
	public static StorageReader getReader() {
		return StorageConfigurations.isGCS() ? new GCSReader() : new S3Reader();
	}

	/**
	 * @return the writer of the configured remote storage: GCS when only storage-gcs.json
	 *         configures it, else S3 (the default remote storage).
	 */
	public static StorageWriter getWriter() {
		return StorageConfigurations.isGCS() ? new GCSWriter() : new S3Writer();
	}

	/**
	 * @return the storage key of a local path: relative to the upload folder, with "/" separators
	 *         and no leading "/". "<uploadDir>/ycrash/ou/a.txt" gives "ycrash/ou/a.txt"; null for
	 *         null (HDMetaData passes paths it has not set).
	 */
	public static String buildS3FilePath(String localPath) {
		if (localPath == null) {
			return null;
		}
		String path = localPath;
		String uploadDir = FileUtil.getUploadDirAbsFilePath();
		if (path.startsWith(uploadDir)) {
			path = path.substring(uploadDir.length());
		}
		path = path.replace(File.separatorChar, '/').replaceAll("/+", SEP);
		while (path.startsWith(SEP)) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * @return true for a storage key (buildS3FilePath gives relative keys), false for an absolute
	 *         local path.
	 */
	public static boolean isS3FilePath(String path) {
		return StringUtil.isValid(path) && !new File(path).isAbsolute();
	}

	/**
	 * @return the day's folder relative to the upload folder, e.g. "2024/01/31/".
	 */
	public static String getLocalUploadDir(Calendar calendar) {
		return String.format("%04d%s%02d%s%02d%s", calendar.get(Calendar.YEAR), File.separator,
				calendar.get(Calendar.MONTH) + 1, File.separator, calendar.get(Calendar.DAY_OF_MONTH), File.separator);
	}
}
