package com.elnoza.model.directbytebuffer;

import java.util.Collections;
import java.util.Map;

/**
 * Arguments of the OQL query that lists direct byte buffers: label, position, limit and capacity.
 */
public class DirectByteBufferData {
	public static final Map<String, Object> ARGS = Collections.singletonMap("queryString",
			"SELECT toString(b), b.position, b.limit, b.capacity FROM INSTANCEOF java.nio.DirectByteBuffer b");
}
