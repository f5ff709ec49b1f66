/*
 * Lists the compressions a payload may use, each with a dot-less file extension, and maps a header
 * or parameter value to one of them through fromType. copyUncompressed then writes the decoded
 * bytes of a stream to a file: zip and tar archives (tgz gunzipped first) are unpacked entry by
 * entry into that one file, and every other encoding is wrapped by decoder before a plain copy.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * The payload compressions the receivers accept, each with its file extension (no dot). The
 * Content-Encoding header or parameter names one by its extension or its name.
 */
public enum ContentEncoding {
	ZIP("zip"), GZIP("gz"), XZ("xz"), Z("z"), LZMA("lzma"), DEFLATE("deflate"), SNAPPY("sz"), LZ4("lz4"),
	BZIP2("bz2"), ZSTD("zst"), TAR("tar"), TGZ("tgz");

	private final String fileExtension;

	ContentEncoding(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String fileExtension() {
		return fileExtension;
	}

	/**
	 * @return the encoding named by the extension or name (any case; "gzip" and "zstd" too), or
	 *         null.
	 */
	public static ContentEncoding fromType(String type) {
		if (!StringUtil.isValid(type)) {
			return null;
		}
		String value = type.trim();
		for (ContentEncoding encoding : values()) {
			// Matching tries the extension and then the constant name, ignoring case, so "gz" and
			// "GZIP" both give GZIP; the first match in declaration order wins.
			if (encoding.fileExtension.equalsIgnoreCase(value) || encoding.name().equalsIgnoreCase(value)) {
				return encoding;
			}
		}
		// Only zstd and snappy need extra names, as neither equals its extension or its constant
		// name.
		if ("zstd".equalsIgnoreCase(value)) {
			return ZSTD;
		}
		if ("snappy".equalsIgnoreCase(value)) {
			return SNAPPY;
		}
		return null;
	}

	/**
	 * @return the extensions, e.g. "zip, gz, xz, ...".
	 */
	public static String getSupportedEncodings() {
		StringBuilder builder = new StringBuilder();
		for (ContentEncoding encoding : values()) {
			// An empty builder marks the first item, so no separator goes before it: ZIP then GZIP
			// gives "zip, gz".
			builder.append(builder.length() == 0 ? "" : ", ").append(encoding.fileExtension);
		}
		return builder.toString();
	}

	/**
	 * Writes the uncompressed stream to the file (appending when asked); the entries of zip and tar
	 * archives follow one another.
	 */
	public static void copyUncompressed(ContentEncoding encoding, InputStream is, File target, boolean append)
			throws IOException {
		// Creates any missing parent folders so the FileOutputStream below can open the target.
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (OutputStream os = new FileOutputStream(target, append)) {
			switch (encoding) {
			case ZIP:
				ZipInputStream zis = new ZipInputStream(is);
				// Each entry's bytes are written in archive order with no separator, so two text
				// entries end up joined in one file.
				while (zis.getNextEntry() != null) {
					IOUtils.copy(zis, os);
				}
				break;
			case TAR:
			case TGZ:
				// TGZ is gunzipped first and then read as tar, while TAR reads the given stream
				// directly.
				TarArchiveInputStream tis = new TarArchiveInputStream(
						encoding == TGZ ? new GzipCompressorInputStream(is) : is);
				while (tis.getNextEntry() != null) {
					IOUtils.copy(tis, os);
				}
				break;
			default:
				IOUtils.copy(decoder(encoding, is), os);
				break;
			}
		}
	}

	/**
	 * Only the encodings without an archive case in copyUncompressed reach here, and ZSTD is the
	 * one left to the default branch.
	 */
	private static InputStream decoder(ContentEncoding encoding, InputStream is) throws IOException {
		switch (encoding) {
		case GZIP:
			return new GZIPInputStream(is);
		case XZ:
			return new XZCompressorInputStream(is);
		case Z:
			return new ZCompressorInputStream(is);
		case LZMA:
			return new LZMACompressorInputStream(is);
		case DEFLATE:
			return new DeflateCompressorInputStream(is);
		case SNAPPY:
			return new FramedSnappyCompressorInputStream(is);
		case LZ4:
			return new FramedLZ4CompressorInputStream(is);
		case BZIP2:
			return new BZip2CompressorInputStream(is);
		default:
			return new ZstdCompressorInputStream(is);
		}
	}
}
