// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.netbeans.lib.profiler.heap.HeapFactory;

/** Reads an HPROF heap dump and computes its statistics. */
public class Main {
	private static final String[] VERSIONS = { "JAVA PROFILE 1.0.1", "JAVA PROFILE 1.0.2" };

	/**
	 * Reads the dump through the NetBeans profiler library, in a temporary cache of its own.
	 *
	 * @throws DumpCorruptedException when the file does not start with a known HPROF version string
	 *         (message "invalid version ...") or cannot be read
	 * @throws RuntimeException naming the flag to set when the dump's object IDs are wider than
	 *         flags.hprofPointerSize
	 */
	public static Heap readDump(File file, Flags flags) throws DumpCorruptedException, IOException {
		int idSize;
		String header;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			StringBuilder b = new StringBuilder();
			for (int c = in.read(); c > 0 && b.length() < 32; c = in.read()) {
				b.append((char) c);
			}
			header = b.toString();
			idSize = header.equals(VERSIONS[0]) || header.equals(VERSIONS[1]) ? in.readInt() : -1;
		} catch (IOException e) {
			throw new DumpCorruptedException("invalid version: cannot read the header of " + file.getName() + " - " + e.getMessage());
		}
		if (idSize < 0) {
			throw new DumpCorruptedException("invalid version string \"" + header.replaceAll("[^\\x20-\\x7e]", "?")
					+ "\"; expected " + VERSIONS[0] + " or " + VERSIONS[1]);
		}
		if (idSize > flags.hprofPointerSize) {
			throw new RuntimeException("Object IDs in this dump take " + idSize + " bytes; read it with -hprof_pointer_size "
					+ idSize + " command line flag");
		}
		org.netbeans.lib.profiler.heap.Heap model;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// a dump under 2 GB is mapped whole, so the library keeps its cache in temporary files
			model = raf.length() < Integer.MAX_VALUE
					? HeapFactory.createHeap(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length()), 0)
					: HeapFactory.createHeap(file);
		} catch (IOException | RuntimeException e) {
			throw new DumpCorruptedException("cannot read " + file.getName() + ": " + e);
		}
		Heap heap = new Heap(model, idSize);
		JClass.readPrimitiveArrayClasses(heap);
		return heap;
	}

	public static HeapStats analyzeDump(Heap heap, Flags flags) {
		return HeapStats.analyze(heap, flags);
	}
}
