package com.renvalor.util;

/**
 * The plain (not compressed) file types the receivers read.
 */
public enum SupportedFileType {
	TXT("txt"), LOG("log"), JSON("json"), HPROF("hprof");

	private String fileExtension;

	SupportedFileType(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * @return the type of the extension (any case), or null.
	 */
	public static SupportedFileType fromExtension(String extension) {
		for (SupportedFileType type : values()) {
			if (type.fileExtension.equalsIgnoreCase(extension)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the extensions, each followed by ", ", e.g. "txt, log, json, hprof, ", so that
	 *         ContentEncoding.getSupportedEncodings() can follow.
	 */
	public static String getSupportedEncodings() {
		StringBuilder builder = new StringBuilder();
		for (SupportedFileType type : values()) {
			builder.append(type.fileExtension).append(", ");
		}
		return builder.toString();
	}
}
