// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.objects;

import java.util.List;

import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/** One object of the dump: an instance or an array. */
public class JObject {
	private static final int MAX_ITEMS = 20;
	private final Heap heap;
	public final Instance instance;

	public JObject(Heap heap, Instance instance) {
		this.heap = heap;
		this.instance = instance;
	}

	/**
	 * The content: a string's value in quotes, an array's class, length and first elements, or an
	 * instance's class and field values (references as class@id).
	 */
	public String valueAsString() {
		String cls = instance.getJavaClass().getName();
		if ("java.lang.String".equals(cls)) {
			return "\"" + heap.stringReader.readString(this) + "\"";
		}
		StringBuilder b = new StringBuilder();
		if (instance instanceof PrimitiveArrayInstance || instance instanceof ObjectArrayInstance) {
			int length = instance instanceof PrimitiveArrayInstance ? ((PrimitiveArrayInstance) instance).getLength()
					: ((ObjectArrayInstance) instance).getLength();
			List<?> values = instance instanceof PrimitiveArrayInstance ? ((PrimitiveArrayInstance) instance).getValues()
					: ((ObjectArrayInstance) instance).getValues();
			b.append(cls, 0, cls.length() - 1).append(length).append("]{");
			for (int i = 0; i < Math.min(length, MAX_ITEMS); i++) {
				b.append(i > 0 ? ", " : "").append(describe(values.get(i)));
			}
			return b.append(length > MAX_ITEMS ? ", ...}" : "}").toString();
		}
		b.append(cls).append('{');
		List<?> fields = instance.getFieldValues();
		for (int i = 0; i < fields.size(); i++) {
			FieldValue fv = (FieldValue) fields.get(i);
			Object value = fv instanceof ObjectFieldValue ? ((ObjectFieldValue) fv).getInstance() : fv.getValue();
			b.append(i > 0 ? ", " : "").append(fv.getField().getName()).append('=').append(describe(value));
		}
		return b.append('}').toString();
	}

	private static String describe(Object value) {
		if (value instanceof Instance) {
			Instance i = (Instance) value;
			return i.getJavaClass().getName() + "@" + Long.toHexString(i.getInstanceId());
		}
		return String.valueOf(value);
	}
}
