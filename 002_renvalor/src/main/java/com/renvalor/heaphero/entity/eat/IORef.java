/*
 * Names four reference directions and maps text onto one of them, ignoring case.
 */
package com.renvalor.heaphero.entity.eat;

public enum IORef {
	
	INCOMING, OUTGOING, INCOMING_CHILDREN, OUTGOING_CHILDREN;
	
	
	/**
	 * type must not be null; any text matching none of the first three names yields
	 * OUTGOING_CHILDREN.
	 */
	public static IORef getlineantValueOf(String type) {
		
		if(type.equalsIgnoreCase(INCOMING.name())) {
			return IORef.INCOMING;
		}
		if(type.equalsIgnoreCase(OUTGOING.name())) {
			return IORef.OUTGOING;
		}
		if(type.equalsIgnoreCase(INCOMING_CHILDREN.name())) {
			return IORef.INCOMING_CHILDREN;
		}
		
		return IORef.OUTGOING_CHILDREN;
	}

}
