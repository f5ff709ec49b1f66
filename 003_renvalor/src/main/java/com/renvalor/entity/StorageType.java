/*
 * Names the storage back ends and finds one by looking for its short code inside lower-cased text.
 */
package com.renvalor.entity;

import com.renvalor.util.StringUtil;

public enum StorageType {
	LOCAL("local"),
	S3("rem"),
	MINIO("min");

	private String text;
	private StorageType(String text) {
		this.text = text;
	}

	public static StorageType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		// The first match in declaration order wins, so "local-min" gives LOCAL; text containing
		// no code gives null.
		for(StorageType storageType : StorageType.values()) {
			if (text.toLowerCase().contains(storageType.text)) {
				return storageType;
			}
		}
		return null;
	}
}
