/*
 * Decides whether a file of a given size can be held in the heap. Compressed files count as six
 * times their stored size, and 1.5 times the resulting figure must stay at or below the heap
 * maximum. When it does not fit, a message chosen by product offering is logged and thrown as
 * IllegalStateException. The heap maximum comes from the runtime unless a test has set an override
 * through initMemorySize.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemorySizeValidator {

	private static final Logger s_logger = LogManager.getLogger(MemorySizeValidator.class);

	public static final String INSUFFICIENT_MEMORY = "Insufficient Memory_@_";
	public static final String EE_FIX = ", whereas this tool's allocated memory is only @xmx_size@. Increase this tool's memory size (i.e., -Xmx) to be 2x the size of your file. You can increase the memory size (i.e., -Xmx) by specifying it in launch-yc-server.sh (in Linux) or launch-yc-server.bat (in Windows).";
	public static final String CONTACT = "reach out to support@vendor.example if you need further help!";
	public static final String PE_FIX = ". Tool doesn't have sufficient capacity to analyze this big file. Please " + CONTACT;
	public static final String COMPRESSED_MSG = "Your file's size, is @size@ (when uncompressed)";
	public static final String COMPRESSED_MSG2 = "Your file's size, is @size@";
	public static final String UNCOMPRESSED_MSG = "Your file size is @size@";

	public static final String EE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + EE_FIX;
	public static final String EE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + EE_FIX;
	public static final String EE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + EE_FIX;

	public static final String PE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + PE_FIX;
	public static final String PE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + PE_FIX;
	public static final String PE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + PE_FIX;
	public static final String EE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. Please try after some time. ";
	public static final String PE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. Please try after some time. If problem persist please "+ CONTACT;

	/**
	 * Estimated ratio of uncompressed to stored size. Example: a 100 MB archive counts as 600 MB,
	 * which needs a heap above 900 MB to pass.
	 */
	public static final int COMPRESSED_FILE_SIZE_MULTIPLE = 6;

	public static long validate(long payloadSize, String filePath) {
		String fileName = FileUtil.getFileName(filePath);
		boolean isCompressedFile = Boolean.FALSE;
		long uncompressedFileSize = payloadSize;

		// Compression is judged from the path and name alone, not from the content, and a tar file
		// gets the same sixfold estimate.
		if (FileUtil.isTarFile(filePath) || UnCompressUtil.isSupportedCompressedFormat(fileName)) {
			uncompressedFileSize = payloadSize * COMPRESSED_FILE_SIZE_MULTIPLE;
			isCompressedFile = Boolean.TRUE;
		}
		return validate(uncompressedFileSize, isCompressedFile);
	}

	public static long validate(long unCompressedFileSize, boolean isCompressedFile) {
		long maxMemory = getMemorySize();

		String fileSizeGB = BytesFormatterHack.toStringInputInBytes(unCompressedFileSize);
		String maxMemoryGB = BytesFormatterHack.toStringInputInBytes(maxMemory);

		// the heap must hold 1.5x the file size
		if ((unCompressedFileSize * 1.5f) > maxMemory) {
			throwMaxLimitError(unCompressedFileSize, isCompressedFile, fileSizeGB, maxMemoryGB);
		} else {
			s_logger.info("File size: " + fileSizeGB + " is with in -Xmx " + maxMemoryGB + " limit");
		}
		// On success the size passed in is returned unchanged, so the path-based overload returns
		// its sixfold estimate for compressed files, not the payload size.
		return unCompressedFileSize;
	}

	public static String throwMaxLimitError(long unCompressedFileSize, boolean isCompressedFile, String fileSizeGB,
			String maxMemoryGB) {
		String errMsg = null;
		if (AppOfferingEnum.isFree()) {
			errMsg = (isCompressedFile ? MemorySizeValidator.PE_MAX_LIMIT_COMPRESSED_MSG
					: MemorySizeValidator.PE_MAX_LIMIT_UNCOMPRESSED_MSG).replace("@size@", fileSizeGB);
		} else {
			errMsg = (isCompressedFile ? MemorySizeValidator.EE_MAX_LIMIT_COMPRESSED_MSG
					: MemorySizeValidator.EE_MAX_LIMIT_UNCOMPRESSED_MSG).replace("@size@", fileSizeGB)
							.replace("@xmx_size@", maxMemoryGB);
		}
		s_logger.error(errMsg);
		throw new IllegalStateException(errMsg);

	}
	
	public static String throwRuntimeLimitError() {
		String errMsg = AppOfferingEnum.isFree() ? MemorySizeValidator.PE_RUNTIME_LIMIT_MSG : MemorySizeValidator.EE_RUNTIME_LIMIT_MSG;
		s_logger.error(errMsg);
		throw new IllegalStateException(errMsg);
	}


	/**
	 * -1 marks that no override is set. Any other value, set by initMemorySize, replaces the
	 * runtime heap maximum in getMemorySize until resetMemorySize is called, and
	 * initMemorySize(-1) acts like a reset.
	 */
	private static long s_uniTestMaxMemory = -1;

	protected static void initMemorySize(long memorySize) {
		s_uniTestMaxMemory = memorySize;
	}

	protected static void resetMemorySize() {
		s_uniTestMaxMemory = -1;
	}

	public static long getMemorySize() {
		if (s_uniTestMaxMemory != -1) {
			return s_uniTestMaxMemory;
		}
		
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * freeMemory counts only the free space in the heap already allocated, which can be well below
	 * maxMemory minus the memory in use.
	 */
	protected static long getCurrentAvailableMemorySize() {
		return Runtime.getRuntime().freeMemory();
	}

}
