package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtil;
import com.renvalor.util.HttpUncompressUtilMemory;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a request body (or the file named by the "location" request attribute) to disk or to
 * memory, uncompressing it by its Content-Encoding header or parameter.
 *
 * The file name comes from the "fileName" attribute, then the "fileName" parameter, then the
 * multipart part, then a generated name. A "filePathAsIs" attribute fixes the target path (with
 * "fileNameAsIs" as its name); otherwise the file goes to a fresh prefixed name under today's
 * folder of the upload folder.
 */
public class PayloadReaderOne {

	private static final Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

	public static final String UNSUPPORTED_ENCODING = " format is not supported";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String FILE_NAME = "fileName";
	public static final String FILE_NAME_AS_IS = "fileNameAsIs";
	public static final String FILE_PATH_AS_IS = "filePathAsIs";
	public static final String LOCATION = "location";

	public enum Mode {
		WRITE_TO_DISK, WRITE_TO_DISK_THEN_READ_TO_MEMORY, READ_TO_MEMORY, DO_NOT_READ
	}

	private PayloadReaderOne() {
	}

	/**
	 * Reads the body, or the file of the "location" attribute, uncompressing it.
	 *
	 * @return the payload; its content (lines) is null for WRITE_TO_DISK and DO_NOT_READ, and
	 *         for an empty body.
	 */
	public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, boolean isContentAppend)
			throws IOException {
		if (mode == Mode.DO_NOT_READ) {
			return generateFilePath(request);
		}
		String location = (String) request.getAttribute(LOCATION);
		if (StringUtil.isValid(location)) {
			try (InputStream is = new BufferedInputStream(new FileInputStream(location))) {
				return read(request, mode, is, isContentAppend, Boolean.TRUE);
			}
		}
		return read(request, mode, request.getInputStream(), isContentAppend, Boolean.TRUE);
	}

	/**
	 * Stores the given stream (a chunk of an upload) as it is: appended to the target file when
	 * isContentAppend, without uncompressing. A null stream reads the body as
	 * readPayload(request, mode, isContentAppend) does (the heap API's one-shot upload).
	 */
	public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, InputStream is,
			boolean isContentAppend) throws IOException {
		if (is == null) {
			return readPayload(request, mode, isContentAppend);
		}
		return read(request, mode, is, isContentAppend, Boolean.FALSE);
	}

	private static FileIdentifier read(HttpServletRequest request, Mode mode, InputStream is, boolean isContentAppend,
			boolean uncompress) throws IOException {
		FileIdentifier fid = generateFilePath(request);
		ContentEncoding encoding = uncompress ? getContentEncoding(request, null) : null;

		if (mode == Mode.READ_TO_MEMORY) {
			byte[] bytes = encoding == null ? IOUtils.toByteArray(is)
					: readBinaryPayload(encoding, is, new HttpUncompressUtilMemory(), isContentAppend);
			fid.setContent(toLines(bytes));
			return fid;
		}

		File target = new File(fid.getPath());
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		if (encoding == null) {
			try (OutputStream os = new FileOutputStream(target, isContentAppend)) {
				IOUtils.copy(is, os);
			}
		} else {
			ContentEncoding.copyUncompressed(encoding, is, target, isContentAppend);
		}
		s_logger.info("Payload written to " + fid.getPath());

		if (mode == Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY) {
			fid.setContent(target.length() > 0 ? FileUtil.readFileContents(fid.getPath()) : null);
		}
		return fid;
	}

	/**
	 * Uncompresses through the given util (memory or file).
	 *
	 * @return what the util returns (the bytes for the memory util).
	 */
	public static byte[] readBinaryPayload(ContentEncoding encoding, InputStream is, HttpUncompressUtil util,
			boolean isContentAppend) {
		switch (encoding) {
		case ZIP:
			return util.uncompressZip(is, isContentAppend);
		case GZIP:
			return util.uncompressGZ(is);
		case XZ:
			return util.uncompressXZ(is);
		case Z:
			return util.uncompressZ(is);
		case LZMA:
			return util.uncompressLZMA(is);
		case DEFLATE:
			return util.uncompressDEFLATE(is);
		case SNAPPY:
			return util.uncompressSZ(is);
		case LZ4:
			return util.uncompressLZ4(is);
		case BZIP2:
			return util.uncompressBZ2(is);
		case ZSTD:
			return util.uncompressZSTD(is);
		case TAR:
			return util.uncompressTAR(is);
		default:
			return util.uncompressTGZ(is);
		}
	}

	/**
	 * @return the Content-Encoding of the header, else of the parameter, else defaultEncoding;
	 *         none and "identity" give defaultEncoding.
	 * @throws IllegalStateException for an encoding that is not supported.
	 */
	public static ContentEncoding getContentEncoding(HttpServletRequest request, ContentEncoding defaultEncoding) {
		String value = request.getHeader(CONTENT_ENCODING);
		if (!StringUtil.isValid(value)) {
			value = request.getParameter(CONTENT_ENCODING);
		}
		if (!StringUtil.isValid(value) || "identity".equalsIgnoreCase(value.trim())) {
			return defaultEncoding;
		}
		ContentEncoding encoding = ContentEncoding.fromType(value);
		if (encoding == null) {
			throw new IllegalStateException(value + UNSUPPORTED_ENCODING);
		}
		return encoding;
	}

	/**
	 * @return where the payload goes (see the class comment), with its file name.
	 */
	public static FileIdentifier generateFilePath(HttpServletRequest request) {
		String pathAsIs = (String) request.getAttribute(FILE_PATH_AS_IS);
		if (StringUtil.isValid(pathAsIs)) {
			return new FileIdentifier(pathAsIs, (String) request.getAttribute(FILE_NAME_AS_IS), null);
		}
		String fileName = getFileName(request);
		String path = FileUtil.getUploadDirAbsFilePath() + File.separator
				+ StorageUtil.getLocalUploadDir(Calendar.getInstance()) + FileUtil.generatePrefixedFileName(fileName);
		return new FileIdentifier(path, fileName, null);
	}

	private static String getFileName(HttpServletRequest request) {
		String fileName = (String) request.getAttribute(FILE_NAME);
		if (!StringUtil.isValid(fileName)) {
			fileName = request.getParameter(FILE_NAME);
		}
		if (!StringUtil.isValid(fileName)) {
			fileName = getFileNameFromPart(request);
		}
		if (!StringUtil.isValid(fileName)) {
			fileName = "payload-" + System.currentTimeMillis() + ".txt";
		}
		// Only the last path element is kept, so a name cannot leave the upload folder.
		return FilenameUtils.getName(fileName);
	}

	/**
	 * @return true for names without an extension and for the text, heap-dump and compressed
	 *         types the receivers read.
	 */
	public static boolean isFileSupported(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return Boolean.FALSE;
		}
		String extension = FilenameUtils.getExtension(fileName);
		return extension.isEmpty() || SupportedFileType.fromExtension(extension) != null
				|| ContentEncoding.fromType(extension) != null;
	}

	/**
	 * @return the submitted file name of the first multipart part, or null.
	 */
	public static String getFileNameFromPart(HttpServletRequest request) {
		try {
			String contentType = request.getContentType();
			if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
				return null;
			}
			for (Part part : request.getParts()) {
				if (StringUtil.isValid(part.getSubmittedFileName())) {
					return part.getSubmittedFileName();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the file name of the upload - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String getHDRandomFileName(HttpServletRequest request) {
		return "heapdump-" + System.currentTimeMillis() + ".hprof";
	}

	private static List<String> toLines(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return new ArrayList<>(IOUtils.readLines(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
	}
}
