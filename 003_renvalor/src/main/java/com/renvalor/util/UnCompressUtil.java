/*
 * Classifies file names as unsupported compressed archives, unsupported formats or supported
 * compressed formats. The first two checks match against public static lists filled once in the
 * static initializer, and the supported check delegates to FileUtil predicates on the final
 * extension. Every check returns false for a name that fails StringUtil.isValid.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class UnCompressUtil {
	/**
	 * Public and mutable, so entries added elsewhere take part in isUnsupportedCompressedFormat at
	 * once.
	 */
	public static List<String> unsupportedCompressedFormats = new ArrayList<String>();
	public static List<String> unsupportedFormats;
	public static final String UNSUPPORTED_FORMATS = ".hprof";

	static {
		unsupportedCompressedFormats.add("mar-");
		unsupportedCompressedFormats.add("mar");
		unsupportedCompressedFormats.add("lz-");
		unsupportedCompressedFormats.add("lzo-");
		unsupportedCompressedFormats.add("lzo");
		unsupportedCompressedFormats.add("apk-");
		unsupportedCompressedFormats.add("7z-");
		unsupportedCompressedFormats.add("7z");
		unsupportedCompressedFormats.add("tlz-");
		unsupportedCompressedFormats.add("tlz");
		unsupportedCompressedFormats.add("wim");
		unsupportedCompressedFormats.add("wim-");

		unsupportedFormats = new ArrayList<String>();
		unsupportedFormats.add(".hprof-");

	}

	/**
	 * The extension is the text after the last dot. It matches an entry either by case-insensitive
	 * equality or by case-sensitive substring, so "x.7Z" and "x.tar.lzo-2" both return true.
	 */
	public static boolean isUnsupportedCompressedFormat(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return FALSE;
		}
		for (String compressedFormat : unsupportedCompressedFormats) {
			String fileExtension = FilenameUtils.getExtension(fileName);
			if (fileExtension.equalsIgnoreCase(compressedFormat) || fileExtension.contains(compressedFormat)) {
				return TRUE;
			}
		}
		return FALSE;
	}

	/**
	 * Searches the whole name, so "heap.hprof-1.gz" returns true. Plain "heap.hprof" returns false
	 * because the entry requires the trailing hyphen.
	 */
	public static boolean isUnSupportedFormat(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return FALSE;
		}
		for (String unSupportedFormat : unsupportedFormats) {
			if (fileName.indexOf(unSupportedFormat) != -1) {
				return TRUE;
			}
		}
		return FALSE;
	}

	public static boolean isSupportedCompressedFormat(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return FALSE;
		}
		if (!fileName.contains(".")) {
			return FALSE;
		}
		// The extension keeps its leading dot and covers only the last segment; "logs.tar.gz" is
		// checked as ".gz".
		String extention = fileName.substring(fileName.lastIndexOf("."),fileName.length());
		return FileUtil.isZipFile(extention) || FileUtil.isGZFile(extention) || FileUtil.isPIGZFile(extention)
				|| FileUtil.isXZFile(extention) || FileUtil.isLZMAFile(extention) || FileUtil.isDEFLATEFile(extention)
				|| FileUtil.isSnappyFile(extention) || FileUtil.isLz4File(extention)
				|| FileUtil.isZstandardFile(extention) || FileUtil.isBZip2File(extention) || FileUtil.isZFile(extention)
				|| FileUtil.isTGZFile(extention);
	}
}
