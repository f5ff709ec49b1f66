/*
 * Two-valued flag for remote storage: UPLOAD or NO_UPLOAD.
 */
package com.renvalor.entity;

public enum RemoteStoragePosition {
	UPLOAD,
	NO_UPLOAD
}
