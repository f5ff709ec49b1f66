/*
 * Each uncompress method passes its ContentEncoding constant to write, which hands the stream and
 * the single target file to ContentEncoding.copyUncompressed. Only the zip method passes on the
 * caller's append choice; every other format passes append false. An IOException is rethrown as an
 * UncheckedIOException naming the target.
 */
package com.renvalor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Uncompresses a stream into a file (the entries of an archive one after the other); every method
 * answers null, as the bytes are in the file.
 */
public class HttpUncompressUtilFile implements HttpUncompressUtil {
	/**
	 * Fixed at construction, so every call on one instance writes into the same file.
	 */
	private final File target;

	public HttpUncompressUtilFile(String filePath) {
		this.target = new File(filePath);
	}

	private byte[] write(ContentEncoding encoding, InputStream iStream, boolean append) {
		try {
			// Null is returned on success because the uncompressed bytes are in the target file,
			// not in memory.
			ContentEncoding.copyUncompressed(encoding, iStream, target, append);
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to uncompress into " + target, e);
		}
	}

	/**
	 * isContentAppend is passed through, so several zip streams can be written one after another
	 * into one file.
	 */
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		return write(ContentEncoding.ZIP, iStream, isContentAppend);
	}

	public byte[] uncompressGZ(InputStream iStream) {
		return write(ContentEncoding.GZIP, iStream, false);
	}

	public byte[] uncompressXZ(InputStream iStream) {
		return write(ContentEncoding.XZ, iStream, false);
	}

	public byte[] uncompressZ(InputStream iStream) {
		return write(ContentEncoding.Z, iStream, false);
	}

	public byte[] uncompressLZMA(InputStream iStream) {
		return write(ContentEncoding.LZMA, iStream, false);
	}

	public byte[] uncompressDEFLATE(InputStream iStream) {
		return write(ContentEncoding.DEFLATE, iStream, false);
	}

	public byte[] uncompressSZ(InputStream iStream) {
		return write(ContentEncoding.SNAPPY, iStream, false);
	}

	public byte[] uncompressLZ4(InputStream iStream) {
		return write(ContentEncoding.LZ4, iStream, false);
	}

	public byte[] uncompressBZ2(InputStream iStream) {
		return write(ContentEncoding.BZIP2, iStream, false);
	}

	public byte[] uncompressZSTD(InputStream iStream) {
		return write(ContentEncoding.ZSTD, iStream, false);
	}

	public byte[] uncompressTAR(InputStream iStream) {
		return write(ContentEncoding.TAR, iStream, false);
	}

	public byte[] uncompressTGZ(InputStream iStream) {
		return write(ContentEncoding.TGZ, iStream, false);
	}
}
