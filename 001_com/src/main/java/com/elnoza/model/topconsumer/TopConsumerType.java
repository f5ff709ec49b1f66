package com.elnoza.model.topconsumer;

/**
 * Sections of the top-consumers report, by the names the analyser gives them.
 */
public enum TopConsumerType {
	BIG_OBJECT_OVERVIEW("Biggest Objects (Overview)"),
	BIG_OBJECT_BY_CLASS("Biggest Objects");

	private final String type;

	TopConsumerType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
