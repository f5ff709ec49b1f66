/*
 * Decompresses a whole input stream into one in-memory byte array, with one public method per
 * format: GZ, XZ, Z, LZMA, DEFLATE, Snappy, LZ4, BZip2 and ZSTD streams, plus ZIP, TAR and
 * gzip-compressed TAR archives whose entries are joined end to end. Every method wraps the
 * caller's stream in the matching decoder and passes it to copyWithinMemory. That method checks
 * each chunk against the heap limit from MemorySizeValidator before buffering it. Any exception,
 * including the limit error, is logged and turned into a null return, so callers must treat null
 * as failure.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilMemory implements HttpUncompressUtil {

	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

	/**
	 * Copies the stream to out in buffer-sized reads and checks the projected size before each
	 * write, so the chunk that would cross the limit is never stored. The sum is computed as a
	 * long, so a buffer near two gigabytes cannot overflow int. Example: with a heap limit of
	 * 1,000,000 bytes, 666,000 bytes buffered and a 1,024-byte read, total is 667,024 and 1.5
	 * times that is 1,000,536, so validate is called and throws IllegalStateException, which ends
	 * the copy.
	 */
	private static void copyWithinMemory(InputStream in, ByteArrayOutputStream out, byte[] buffer) throws IOException {
		long maxMemory = MemorySizeValidator.getMemorySize();
		int len;
		while ((len = in.read(buffer)) != -1) {
			long total = (long) out.size() + len;
			// This pre-check repeats validate's own 1.5x rule, so validate is reached only when it
			// is about to throw; calling it for every chunk would instead log a success line each
			// time.
			if (total * 1.5f > maxMemory) {
				MemorySizeValidator.validate(total, true);
			}
			out.write(buffer, 0, len);
		}
	}

	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		try (ZipInputStream zis = new ZipInputStream(iStream)) {
			s_logger.info("zip file..");
			ZipEntry ze = zis.getNextEntry();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// ZipInputStream.read returns -1 at the end of the current entry, so copyWithinMemory
			// runs once per entry and getNextEntry moves on to the next one. The bytes of all
			// entries are appended to the same buffer with nothing between them, and a stream with
			// no entries yields an empty array rather than null.
			while (ze != null) {
				copyWithinMemory(zis, out, buffer);
				ze = zis.getNextEntry();
			}
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// collected bytes afterwards.
			out.close();
			zis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressGZ(InputStream iStream) {
		// Listing iStream as a resource makes the try block close the caller's stream even when
		// the decoder's constructor fails. For example, empty input makes GZIPInputStream throw
		// EOFException while reading the header, and the method returns null.
		try (InputStream in = iStream; GZIPInputStream gis = new GZIPInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(gis, out, buffer);
			out.close();
			gis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress GZ format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressXZ(InputStream iStream) {
		try (InputStream in = iStream; XZCompressorInputStream xzis = new XZCompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(xzis, out, buffer);
			out.close();
			xzis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress XZ format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressZ(InputStream iStream) {
		try (InputStream in = iStream; ZCompressorInputStream zis = new ZCompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(zis, out, buffer);
			out.close();
			zis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Z format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressLZMA(InputStream iStream) {
		try (InputStream in = iStream; LZMACompressorInputStream lzmais = new LZMACompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(lzmais, out, buffer);
			out.close();
			lzmais.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress LZMA format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressDEFLATE(InputStream iStream) {
		try (DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(deflateis, out, buffer);
			out.close();
			deflateis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Deflate format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressSZ(InputStream iStream) {
		// FramedSnappyCompressorInputStream reads only the framed format, so raw block-format data
		// fails in the constructor or on the first read and gives null.
		try (InputStream in = iStream; FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(szis, out, buffer);
			out.close();
			szis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Snappy format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressLZ4(InputStream iStream) {
		try (InputStream in = iStream; FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(lz4is, out, buffer);
			out.close();
			lz4is.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress LZ4 format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressBZ2(InputStream iStream) {
		try (InputStream in = iStream; BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(bz2is, out, buffer);
			out.close();
			bz2is.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress BZip2 format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressZSTD(InputStream iStream) {
		try (InputStream in = iStream; ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(in)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			copyWithinMemory(zstdis, out, buffer);
			out.close();
			zstdis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress ZSTD format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressTAR(InputStream iStream) {
		try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream)) {
			byte[] buffer = new byte[1024];

			TarArchiveEntry entry = null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// TarArchiveInputStream.read stops at the end of the current entry's data, so each
			// loop pass copies one entry. Directory entries carry no data and add nothing, and the
			// tar headers never reach the output.
			while ((entry = tis.getNextEntry()) != null) {
				copyWithinMemory(tis, out, buffer);
			}
			out.close();
			tis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public byte[] uncompressTGZ(InputStream iStream) {
		// The resources close in reverse order: tar, then gzip, then the caller's stream. The tar
		// reader sees already-decompressed bytes, so entries are split exactly as in
		// uncompressTAR.
		try (InputStream in = iStream; GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(in);
				TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
			byte[] buffer = new byte[1024];

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			TarArchiveEntry entry = null;
			while ((entry = tarIn.getNextEntry()) != null) {
				copyWithinMemory(tarIn, out, buffer);
			}
			out.close();
			tarIn.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
