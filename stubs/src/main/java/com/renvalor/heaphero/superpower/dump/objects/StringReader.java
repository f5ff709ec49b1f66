// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.dump.objects;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/** Reads the value of java.lang.String objects. */
public class StringReader {

	public String readString(JObject string) {
		return read(string.instance);
	}

	/**
	 * The value of a String instance: a char[] (before JDK 9), or a byte[] in Latin-1 (coder 0) or
	 * UTF-16 in the little-endian order of the machines that write these dumps (coder 1). Null
	 * when the instance holds no value array.
	 */
	public String read(Instance string) {
		Object value = string.getValueOfField("value");
		if (!(value instanceof PrimitiveArrayInstance)) {
			return null;
		}
		List<?> items = ((PrimitiveArrayInstance) value).getValues();
		if ("char[]".equals(((Instance) value).getJavaClass().getName())) {
			StringBuilder b = new StringBuilder(items.size());
			for (Object c : items) {
				b.append(((String) c).charAt(0));
			}
			return b.toString();
		}
		byte[] bytes = new byte[items.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Byte.parseByte((String) items.get(i));
		}
		Object coder = string.getValueOfField("coder");
		boolean utf16 = coder instanceof Number && ((Number) coder).intValue() == 1;
		return new String(bytes, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}
}
