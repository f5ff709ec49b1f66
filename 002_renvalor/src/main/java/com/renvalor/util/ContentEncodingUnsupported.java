package com.renvalor.util;

/**
 * Compressions a heap dump upload does not take (the ones UnCompressUtil calls unsupported), by
 * file extension.
 */
public enum ContentEncodingUnsupported {
	MAR("mar"), LZ("lz"), LZO("lzo"), APK("apk"), SEVEN_Z("7z"), TLZ("tlz"), WIM("wim");

	private final String fileExtension;

	ContentEncodingUnsupported(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** The compression of the extension (any case), or null when it is not among these. */
	public static ContentEncodingUnsupported fromType(String type) {
		for (ContentEncodingUnsupported encoding : values()) {
			if (encoding.fileExtension.equalsIgnoreCase(type)) {
				return encoding;
			}
		}
		return null;
	}
}
