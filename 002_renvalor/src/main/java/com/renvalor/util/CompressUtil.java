package com.renvalor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Compresses files for storage.
 */
public class CompressUtil {

	/** Writes a zip at zipFilePath holding the file, under its own name. */
	public static void zipFile(String filePath, String zipFilePath) throws IOException {
		File file = new File(filePath);
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)))) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}
}
