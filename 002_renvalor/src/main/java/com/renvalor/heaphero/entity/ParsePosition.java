/*
 * Four parse states; HDFilesStorageStatus starts each record at EAT_PARSE_NOT_STARTED.
 */
package com.renvalor.heaphero.entity;

public enum ParsePosition {

	EAT_PARSE_NOT_STARTED, EAT_PARSE_STARTED, EAT_PARSE_COMPLETED, EAT_PARSE_FAILED
}
