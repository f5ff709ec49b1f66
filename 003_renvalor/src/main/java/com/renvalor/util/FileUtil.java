package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * File helpers. Setting files are read from the folder named by the uploadDir system property
 * (the working directory when it is unset); acl.xml is read from the classpath.
 */
public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	public static final String UPLOAD_DIR = "uploadDir";
	public static final String YCRASH_DIR = "ycrash";
	public static final String M3_DIR = "ycrash-m3";
	public static final String ARCHIVED_DIR = "archived";
	public static final String NAME_DELIMITER = "--";
	public static final int NAME_DELIMITER_LEN = NAME_DELIMITER.length();

	public static final String STORAGE_PROPERTIES = "storage.xml";
	public static final String GCS_STORAGE_PROPERTIES = "storage-gcs.json";
	public static final String CONNECTOR_PROPERTIES = "connector.properties";
	public static final String ACL_PROPERTIES = "acl.xml";
	public static final String KEY_REGISTRY_PROPERTIES = "key-registry.xml";

	private FileUtil() {
	}

	public static String getUploadDir() {
		String uploadDir = System.getProperty(UPLOAD_DIR);
		return StringUtil.isValid(uploadDir) ? uploadDir : ".";
	}

	/**
	 * @return the absolute upload folder, without a trailing separator.
	 */
	public static String getUploadDirAbsFilePath() {
		return new File(getUploadDir()).getAbsoluteFile().toPath().normalize().toString();
	}

	public static String getYcrashDir() {
		return getUploadDirAbsFilePath() + File.separator + YCRASH_DIR;
	}

	public static String getM3Dir() {
		return getUploadDirAbsFilePath() + File.separator + M3_DIR;
	}

	public static String getArchivedDir() {
		return getUploadDirAbsFilePath() + File.separator + ARCHIVED_DIR;
	}

	/**
	 * @return the setting file of that name in the upload folder.
	 */
	public static File getSettingFile(String name) {
		return new File(getUploadDirAbsFilePath(), name);
	}

	/**
	 * @return the text of the named setting file, or null when it is missing or unreadable.
	 */
	public static String loadPropertiesBF(String name) {
		File file = getSettingFile(name);
		if (!file.isFile()) {
			return null;
		}
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read " + file + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * @return storage.xml (Properties XML format), or null when it is missing or broken.
	 */
	public static Properties loadStorageProperties() {
		return loadXMLProperties(getSettingFile(STORAGE_PROPERTIES));
	}

	/**
	 * @return storage-gcs.json, or null when it is missing or broken.
	 */
	public static JSONObject loadGCSStorageProperties() {
		try {
			String json = loadPropertiesBF(GCS_STORAGE_PROPERTIES);
			return json != null ? new JSONObject(json) : null;
		} catch (Exception e) {
			s_logger.error("Failed to read " + GCS_STORAGE_PROPERTIES + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * @return connector.properties; empty (never null) when it is missing, so that system
	 *         properties alone can configure the connectors.
	 */
	public static Properties loadConnectorProperties() {
		Properties properties = new Properties();
		File file = getSettingFile(CONNECTOR_PROPERTIES);
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				properties.load(is);
			} catch (Exception e) {
				s_logger.error("Failed to read " + file + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return properties;
	}

	/**
	 * @return acl.xml from the classpath; empty when it is missing.
	 */
	public static Properties loadACLProperties() {
		Properties properties = new Properties();
		try (InputStream is = FileUtil.class.getClassLoader().getResourceAsStream(ACL_PROPERTIES)) {
			if (is != null) {
				properties.loadFromXML(is);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read " + ACL_PROPERTIES + " - " + ExceptionUtil.getDetails(e));
		}
		return properties;
	}

	public static Properties loadKeyRegistryProperties() {
		return loadXMLProperties(getSettingFile(KEY_REGISTRY_PROPERTIES));
	}

	private static Properties loadXMLProperties(File file) {
		if (!file.isFile()) {
			return null;
		}
		try (InputStream is = new FileInputStream(file)) {
			Properties properties = new Properties();
			properties.loadFromXML(is);
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to read " + file + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static boolean fileExistsInClasspath(String name) {
		return FileUtil.class.getClassLoader().getResource(name) != null;
	}

	/**
	 * Deletes a file or a folder with its content.
	 */
	public static boolean delete(String path) {
		if (!StringUtil.isValid(path)) {
			return Boolean.FALSE;
		}
		return FileUtils.deleteQuietly(new File(path));
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void writeReport(String path, String content) {
		try {
			File file = new File(path);
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to write " + path + " - " + ExceptionUtil.getDetails(e));
		}
	}

	public static void writeReport(String path, List<String> lines) {
		try {
			FileUtils.writeLines(new File(path), StandardCharsets.UTF_8.name(), lines, "\n");
		} catch (Exception e) {
			s_logger.error("Failed to write " + path + " - " + ExceptionUtil.getDetails(e));
		}
	}

	public static void writeOrAppend(String path, List<String> lines) {
		try {
			FileUtils.writeLines(new File(path), StandardCharsets.UTF_8.name(), lines, "\n", Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to append to " + path + " - " + ExceptionUtil.getDetails(e));
		}
	}

	public static void write(String path, File source) throws IOException {
		FileUtils.copyFile(source, new File(path));
	}

	public static void write(String path, InputStream is) throws IOException {
		FileUtils.copyInputStreamToFile(is, new File(path));
	}

	/**
	 * @return the file's lines, or null when it cannot be read.
	 */
	public static List<String> readFileContents(String path) {
		try {
			return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read " + path + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String readFileContentsAsSingleString(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read " + path + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Adds the absolute path of every file under the folder, at any depth.
	 */
	public static void listFilesRecursively(String dir, List<String> result) {
		File[] children = new File(dir).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				listFilesRecursively(child.getAbsolutePath(), result);
			} else {
				result.add(child.getAbsolutePath());
			}
		}
	}

	/**
	 * @return "<unique prefix>--<fileName>"; the prefix holds no "--".
	 */
	public static String generatePrefixedFileName(String fileName) {
		return System.currentTimeMillis() + "_" + ThreadLocalRandom.current().nextInt(100000, 1000000)
				+ NAME_DELIMITER + fileName;
	}

	/**
	 * @return a fresh path under today's folder of the upload folder for the given file name.
	 */
	public static String generatePrefixedArchivedFilePath(String fileName) {
		return getUploadDirAbsFilePath() + File.separator + StorageUtil.getLocalUploadDir(Calendar.getInstance())
				+ generatePrefixedFileName(fileName);
	}

	public static String getFileName(String path) {
		return FilenameUtils.getName(path);
	}

	public static boolean isTarFile(String path) {
		return path != null && path.toLowerCase().endsWith(".tar");
	}

	/*
	 * The checks below take the extension with its leading dot, e.g. ".gz".
	 */
	public static boolean isZipFile(String ext) {
		return ".zip".equalsIgnoreCase(ext);
	}

	public static boolean isGZFile(String ext) {
		return ".gz".equalsIgnoreCase(ext) || ".gzip".equalsIgnoreCase(ext);
	}

	public static boolean isPIGZFile(String ext) {
		return ".pigz".equalsIgnoreCase(ext);
	}

	public static boolean isXZFile(String ext) {
		return ".xz".equalsIgnoreCase(ext);
	}

	public static boolean isLZMAFile(String ext) {
		return ".lzma".equalsIgnoreCase(ext);
	}

	public static boolean isDEFLATEFile(String ext) {
		return ".deflate".equalsIgnoreCase(ext);
	}

	public static boolean isSnappyFile(String ext) {
		return ".sz".equalsIgnoreCase(ext) || ".snappy".equalsIgnoreCase(ext);
	}

	public static boolean isLz4File(String ext) {
		return ".lz4".equalsIgnoreCase(ext);
	}

	public static boolean isZstandardFile(String ext) {
		return ".zst".equalsIgnoreCase(ext) || ".zstd".equalsIgnoreCase(ext);
	}

	public static boolean isBZip2File(String ext) {
		return ".bz2".equalsIgnoreCase(ext);
	}

	public static boolean isZFile(String ext) {
		return ".z".equalsIgnoreCase(ext);
	}

	public static boolean isTGZFile(String ext) {
		return ".tgz".equalsIgnoreCase(ext);
	}

	/**
	 * @return true when the first 8 KB of the file hold a NUL byte.
	 */
	public static boolean isBinaryFile(File file) {
		try (InputStream is = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int len = IOUtils.read(is, buffer);
			for (int i = 0; i < len; i++) {
				if (buffer[i] == 0) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read " + file + " - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Uncompresses the file (by its extension) next to it, under its name without the extension;
	 * the entries of zip and tar archives are written one after another into that file.
	 *
	 * @return the uncompressed file, or the given file when its extension names no compression.
	 */
	public static File decompressFile(String compressedFilePath, boolean deleteCompressedFile) throws IOException {
		File source = new File(compressedFilePath);
		ContentEncoding encoding = ContentEncoding.fromType(FilenameUtils.getExtension(compressedFilePath));
		if (encoding == null) {
			return source;
		}
		File target = new File(source.getParentFile(), FilenameUtils.getBaseName(compressedFilePath));
		try (InputStream is = new BufferedInputStream(new FileInputStream(source))) {
			ContentEncoding.copyUncompressed(encoding, is, target, Boolean.FALSE);
		}
		if (deleteCompressedFile) {
			delete(compressedFilePath);
		}
		return target;
	}
}
