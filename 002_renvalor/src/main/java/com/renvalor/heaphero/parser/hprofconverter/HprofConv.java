package com.renvalor.heaphero.parser.hprofconverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Converts an Android heap dump ("JAVA PROFILE 1.0.3") to the standard HPROF format ("JAVA PROFILE
 * 1.0.2"). Records other than heap dumps are copied as they are. In heap dump records the Android
 * roots (interned string, finalizing, debugger, reference cleanup, VM internal, JNI monitor,
 * unreachable) become unknown roots, primitive arrays dumped without data get zero-filled data,
 * heap dump info records (which heap follows) are dropped, and each record gets its new length.
 */
public class HprofConv {

	public static final String ANDROID_VERSION = "JAVA PROFILE 1.0.3";
	public static final String JAVA_VERSION = "JAVA PROFILE 1.0.2";

	private static final int TAG_HEAP_DUMP = 0x0C;
	private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;
	private static final int ROOT_UNKNOWN = 0xFF;
	private static final int PRIMITIVE_ARRAY_DUMP = 0x23;
	private static final int PRIMITIVE_ARRAY_NODATA_DUMP = 0xC3;
	private static final int HEAP_DUMP_INFO = 0xFE;

	/** args: the Android dump to read and the standard dump to write. */
	public static void main(String[] args) throws IOException {
		if (args == null || args.length != 2) {
			throw new IllegalArgumentException("Usage: HprofConv <android-heap-dump> <java-heap-dump>");
		}
		convert(new File(args[0]), new File(args[1]));
	}

	public static void convert(File androidDump, File javaDump) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(androidDump)));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(javaDump)))) {
			StringBuilder version = new StringBuilder();
			for (int c = in.read(); c > 0 && version.length() < 32; c = in.read()) {
				version.append((char) c);
			}
			if (!ANDROID_VERSION.equals(version.toString())) {
				throw new IOException("Not an Android heap dump: the file starts with \"" + version + "\"");
			}
			int idSize = in.readInt();
			if (idSize != 4 && idSize != 8) {
				throw new IOException("Unexpected identifier size " + idSize);
			}
			out.writeBytes(JAVA_VERSION);
			out.writeByte(0);
			out.writeInt(idSize);
			out.writeLong(in.readLong());
			int tag;
			while ((tag = in.read()) >= 0) {
				int time = in.readInt();
				long length = Integer.toUnsignedLong(in.readInt());
				if (length > Integer.MAX_VALUE - 8) {
					throw new IOException("Record too large to convert: " + length + " bytes");
				}
				byte[] body = new byte[(int) length];
				in.readFully(body);
				if (tag == TAG_HEAP_DUMP || tag == TAG_HEAP_DUMP_SEGMENT) {
					body = convertHeapDump(ByteBuffer.wrap(body), idSize);
				}
				out.writeByte(tag);
				out.writeInt(time);
				out.writeInt(body.length);
				out.write(body);
			}
		} catch (EOFException e) {
			throw new IOException("Truncated heap dump " + androidDump.getName(), e);
		}
	}

	private static byte[] convertHeapDump(ByteBuffer in, int idSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.remaining());
		DataOutputStream out = new DataOutputStream(bytes);
		while (in.hasRemaining()) {
			int tag = in.get() & 0xFF;
			int start = in.position();
			switch (tag) {
			case ROOT_UNKNOWN:
			case 0x05: // sticky class
			case 0x07: // monitor used
				skip(in, idSize);
				break;
			case 0x01: // JNI global
				skip(in, 2 * idSize);
				break;
			case 0x02: // JNI local
			case 0x03: // Java frame
			case 0x08: // thread object
				skip(in, idSize + 8);
				break;
			case 0x04: // native stack
			case 0x06: // thread block
				skip(in, idSize + 4);
				break;
			case 0x20:
				skipClassDump(in, idSize);
				break;
			case 0x21: // instance: id, stack serial, class id, field bytes
				skip(in, 2 * idSize + 4);
				skip(in, in.getInt());
				break;
			case 0x22: { // object array: id, stack serial, length, class id, elements
				skip(in, idSize + 4);
				int n = in.getInt();
				skip(in, idSize + (long) n * idSize);
				break;
			}
			case PRIMITIVE_ARRAY_DUMP: {
				skip(in, idSize + 4);
				int n = in.getInt();
				int type = in.get();
				skip(in, (long) n * typeSize(type, idSize));
				break;
			}
			case 0x89: // interned string
			case 0x8A: // finalizing
			case 0x8B: // debugger
			case 0x8C: // reference cleanup
			case 0x8D: // VM internal
			case 0x90: // unreachable
				out.writeByte(ROOT_UNKNOWN);
				out.write(in.array(), start, idSize);
				skip(in, idSize);
				continue;
			case 0x8E: // JNI monitor: id, thread serial, stack depth
				out.writeByte(ROOT_UNKNOWN);
				out.write(in.array(), start, idSize);
				skip(in, idSize + 8);
				continue;
			case PRIMITIVE_ARRAY_NODATA_DUMP: {
				out.writeByte(PRIMITIVE_ARRAY_DUMP);
				out.write(in.array(), start, idSize + 8);
				skip(in, idSize + 4);
				int n = in.getInt();
				int type = in.get();
				out.writeByte(type);
				out.write(new byte[Math.multiplyExact(n, typeSize(type, idSize))]);
				continue;
			}
			case HEAP_DUMP_INFO: // heap type, heap name id
				skip(in, 4 + idSize);
				continue;
			default:
				throw new IOException("Unknown heap dump sub-record 0x" + Integer.toHexString(tag) + " at offset " + (start - 1));
			}
			out.writeByte(tag);
			out.write(in.array(), start, in.position() - start);
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void skipClassDump(ByteBuffer in, int idSize) throws IOException {
		// id, stack serial, super, loader, signers, protection domain, two reserved, instance size
		skip(in, 7 * idSize + 8);
		int constants = in.getShort() & 0xFFFF;
		for (int i = 0; i < constants; i++) {
			skip(in, 2);
			skip(in, typeSize(in.get(), idSize));
		}
		int statics = in.getShort() & 0xFFFF;
		for (int i = 0; i < statics; i++) {
			skip(in, idSize);
			skip(in, typeSize(in.get(), idSize));
		}
		int fields = in.getShort() & 0xFFFF;
		skip(in, (long) fields * (idSize + 1));
	}

	private static int typeSize(int type, int idSize) throws IOException {
		switch (type) {
		case 2: // object
			return idSize;
		case 4: // boolean
		case 8: // byte
			return 1;
		case 5: // char
		case 9: // short
			return 2;
		case 6: // float
		case 10: // int
			return 4;
		case 7: // double
		case 11: // long
			return 8;
		default:
			throw new IOException("Unknown basic type " + type);
		}
	}

	private static void skip(ByteBuffer in, long n) throws IOException {
		if (n < 0 || n > in.remaining()) {
			throw new IOException("Heap dump record ends early");
		}
		in.position(in.position() + (int) n);
	}
}
