// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.objects;

import org.netbeans.lib.profiler.heap.JavaClass;

public class JClass {
	/**
	 * The classes boolean[], char[], float[], double[], byte[], short[], int[], long[] of the dump
	 * read last (HPROF basic type order); shared by all analyses.
	 */
	public static JClass[] PRIMITIVE_ARR_CLASSES = new JClass[8];
	static final String[] PRIMITIVE_ARR_NAMES = { "boolean[]", "char[]", "float[]", "double[]", "byte[]", "short[]",
			"int[]", "long[]" };

	public final JavaClass javaClass;
	/** The class name as Java source writes it, e.g. "java.lang.String[]". */
	public final String humanFriendlyName;

	public JClass(JavaClass javaClass) {
		this.javaClass = javaClass;
		this.humanFriendlyName = javaClass.getName();
	}

	public static void readPrimitiveArrayClasses(Heap heap) {
		for (int i = 0; i < PRIMITIVE_ARR_NAMES.length; i++) {
			JavaClass c = heap.model().getJavaClassByName(PRIMITIVE_ARR_NAMES[i]);
			PRIMITIVE_ARR_CLASSES[i] = c != null ? heap.classOf(c) : null;
		}
	}
}
