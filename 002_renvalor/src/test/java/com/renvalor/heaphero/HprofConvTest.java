package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.heaphero.parser.hprofconverter.HprofConv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a small Android heap dump written here: its Android roots become unknown roots, an array
 * dumped without data gets zeros, the heap info record goes, and the record gets its new length.
 */
class HprofConvTest {
	@TempDir
	Path dir;

	@Test
	void convertsAndroidRecordsToStandardOnes() throws Exception {
		ByteArrayOutputStream heap = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(heap);
		h.writeByte(0xFE); // heap dump info: heap type, name id
		h.writeInt(3);
		h.writeInt(0x100);
		h.writeByte(0x89); // interned string root
		h.writeInt(0x200);
		h.writeByte(0x8E); // JNI monitor root: id, thread serial, depth
		h.writeInt(0x201);
		h.writeInt(1);
		h.writeInt(2);
		h.writeByte(0x21); // instance: id, serial, class, 4 field bytes
		h.writeInt(0x300);
		h.writeInt(0);
		h.writeInt(0x400);
		h.writeInt(4);
		h.writeInt(42);
		h.writeByte(0xC3); // int[3] without data
		h.writeInt(0x500);
		h.writeInt(0);
		h.writeInt(3);
		h.writeByte(10);
		Path in = dir.resolve("android.hprof");
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(in))) {
			out.writeBytes(HprofConv.ANDROID_VERSION);
			out.writeByte(0);
			out.writeInt(4);
			out.writeLong(7L);
			out.writeByte(0x01); // a string record, copied as it is
			out.writeInt(0);
			out.writeInt(6);
			out.write(new byte[] { 0, 0, 1, 0, 'a', 'b' });
			out.writeByte(0x1C);
			out.writeInt(0);
			out.writeInt(heap.size());
			out.write(heap.toByteArray());
		}
		Path converted = dir.resolve("java.hprof");
		HprofConv.main(new String[] { in.toString(), converted.toString() });

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(expected);
		e.writeByte(0xFF);
		e.writeInt(0x200);
		e.writeByte(0xFF);
		e.writeInt(0x201);
		e.writeByte(0x21);
		e.writeInt(0x300);
		e.writeInt(0);
		e.writeInt(0x400);
		e.writeInt(4);
		e.writeInt(42);
		e.writeByte(0x23);
		e.writeInt(0x500);
		e.writeInt(0);
		e.writeInt(3);
		e.writeByte(10);
		e.write(new byte[12]);
		try (DataInputStream r = new DataInputStream(Files.newInputStream(converted))) {
			byte[] version = new byte[HprofConv.JAVA_VERSION.length() + 1];
			r.readFully(version);
			assertEquals(HprofConv.JAVA_VERSION + "\0", new String(version, "US-ASCII"));
			assertEquals(4, r.readInt());
			assertEquals(7L, r.readLong());
			assertEquals(0x01, r.readByte());
			r.skipBytes(4 + 4 + 6);
			assertEquals(0x1C, r.readByte());
			r.readInt();
			byte[] body = new byte[r.readInt()];
			r.readFully(body);
			assertArrayEquals(expected.toByteArray(), body);
			assertEquals(-1, r.read());
		}
	}

	@Test
	void refusesAStandardDump() throws Exception {
		Path in = dir.resolve("java.hprof");
		Files.write(in, (HprofConv.JAVA_VERSION + "\0\0\0\0\4").getBytes("US-ASCII"));
		assertThrows(IOException.class, () -> HprofConv.main(new String[] { in.toString(), dir.resolve("out").toString() }));
	}
}
