package com.renvalor.entity;

/**
 * Invitation state with exactly two values, SENT and ACCEPTED.
 */
public enum UserInvitationType {
	SENT,
	ACCEPTED
}
