/*
 * Four progress states; HDFilesStorageStatus starts each record at NOT_NEEDED.
 */
package com.renvalor.heaphero.entity;

public enum AndroidConvPosition {

	NOT_NEEDED, STARTED, COMPLETED, FAILED
}
