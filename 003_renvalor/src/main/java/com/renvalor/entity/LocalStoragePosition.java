/*
 * Two-valued flag for local storage: SAVE or DELETE.
 */
package com.renvalor.entity;

public enum LocalStoragePosition {
	SAVE,
	DELETE
}
