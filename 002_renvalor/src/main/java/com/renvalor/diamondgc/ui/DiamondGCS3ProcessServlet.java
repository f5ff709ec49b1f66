package com.renvalor.diamondgc.ui;

import com.renvalor.util.FileUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * File name rules of stored uploads. A stored file is named "<prefix>--<original name>"
 * (FileUtil.generatePrefixedFileName).
 */
public class DiamondGCS3ProcessServlet {

	/**
	 * The original file name of a storage path, as in "a/b/1700000000-x--gc.log" giving "gc.log".
	 */
	public static String extractS3OriginalFileName(String storagePath) {
		return originalName(storagePath.substring(storagePath.lastIndexOf('/') + 1));
	}

	public static String extractLocalOriginalFileName(String filePath) {
		return originalName(new File(filePath).getName());
	}

	private static String originalName(String fileName) {
		int index = fileName.indexOf(FileUtil.NAME_DELIMITER);
		return index < 0 ? fileName : fileName.substring(index + FileUtil.NAME_DELIMITER_LEN);
	}

	/**
	 * Mends a path whose UTF-8 bytes were read as ISO-8859-1, as an upload does when the request
	 * names no character set, so that Chinese and other non-Latin names come back. Any other path
	 * is returned as it is.
	 */
	public static String chineseCharacterCompatible(String path) {
		if (path == null || path.chars().allMatch(c -> c < 0x80) || path.chars().anyMatch(c -> c > 0xFF)) {
			return path;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(path.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return path;
		}
	}
}
