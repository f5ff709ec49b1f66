package com.renvalor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * Reads files streamed from remote storage.
 */
public class StorageFileReadHelper {

	/**
	 * Copies the stream into today's folder of the upload folder and uncompresses it there (by
	 * the storage file's extension).
	 *
	 * @return the uncompressed local file.
	 */
	public static File decompressFile(String storageFilePath, InputStream is) throws IOException {
		File compressedFile = new File(FileUtil.generatePrefixedArchivedFilePath(FileUtil.getFileName(storageFilePath)));
		FileUtils.copyInputStreamToFile(is, compressedFile);
		return FileUtil.decompressFile(compressedFile.getAbsolutePath(), Boolean.TRUE);
	}

	/**
	 * @return the lines of each file entry of a .zip file; empty, with the stream left unread,
	 *         for any other file.
	 */
	public static List<List<String>> readStorageZipFileWithMultipleEntries(InputStream is, String storageFilePath,
			Boolean skipEmptyEntries) throws IOException {
		List<List<String>> entries = new ArrayList<>();
		if (!FileUtil.isZipFile("." + FilenameUtils.getExtension(storageFilePath))) {
			return entries;
		}
		ZipInputStream zis = new ZipInputStream(CloseShieldInputStream.wrap(is));
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			List<String> lines = IOUtils.readLines(zis, StandardCharsets.UTF_8);
			if (!lines.isEmpty() || !Boolean.TRUE.equals(skipEmptyEntries)) {
				entries.add(lines);
			}
		}
		return entries;
	}

	/**
	 * @return the stream's text lines.
	 */
	public static List<String> readStorageFileContents(InputStream is, String storageFilePath) throws IOException {
		return IOUtils.readLines(is, StandardCharsets.UTF_8);
	}
}
