package com.renvalor.heaphero.entity;

/**
 * Progress of copying a heap dump file to remote storage; NOT_NEEDED when nothing is to be copied.
 */
public enum UploadPosition {

	NOT_NEEDED, STARTED, COMPLETED, FAILED
}
