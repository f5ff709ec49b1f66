// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

import java.util.Arrays;
import java.util.stream.Collectors;

public class GCRootInfo {
	/** Root kinds; getType is a bit set of these. */
	public interface Type {
		int UNKNOWN = 1;
		int SYSTEM_CLASS = 2;
		int NATIVE_LOCAL = 4;
		int NATIVE_STATIC = 8;
		int THREAD_BLOCK = 16;
		int BUSY_MONITOR = 32;
		int JAVA_LOCAL = 64;
		int NATIVE_STACK = 128;
		int THREAD_OBJ = 256;
	}

	private static final String[] NAMES = { "Unknown", "System Class", "JNI Local", "JNI Global", "Thread Block",
			"Busy Monitor", "Java Local", "Native Stack", "Thread" };

	private final int objectId;
	private final int contextId;
	private final int type;

	public GCRootInfo(int objectId, int contextId, int type) {
		this.objectId = objectId;
		this.contextId = contextId;
		this.type = type;
	}

	public int getObjectId() {
		return objectId;
	}

	/** The thread object a local or frame root belongs to; 0 when there is none. */
	public int getContextId() {
		return contextId;
	}

	public int getType() {
		return type;
	}

	public static String getTypeAsString(int type) {
		return NAMES[Integer.numberOfTrailingZeros(type)];
	}

	/** The distinct kinds of the given roots, e.g. "System Class, Thread"; null for null. */
	public static String getTypeSetAsString(GCRootInfo[] roots) {
		if (roots == null) {
			return null;
		}
		return Arrays.stream(roots).map(r -> getTypeAsString(r.getType())).distinct().sorted()
				.collect(Collectors.joining(", "));
	}
}
