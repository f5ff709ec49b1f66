/*
 * Parses two inputs with SuperPowerParser and reads each section of the SuperPowerResponse: a heap
 * dump taken once for the class, and a plain text file under the same .hprof suffix. Both inputs
 * go through metaData first, so the parser gets an HDMetaData with the local path set and the
 * remote status already computed. The dump and the text file sit side by side in the one JUnit
 * temporary folder held by dir.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.heaphero.util.HDStorageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The performance sections computed from a dump of HeapDumpProgram: what it holds shows up as
 * duplicate strings and boxed numbers, held by its static list; a file that is no heap dump fails
 * with the hint about the format.
 */
class SuperPowerParserTest {
	@TempDir
	static Path dir;
	static Path dump;

	/**
	 * The dump is written once per class. Only the first test reads it; the second test adds its
	 * own file beside it.
	 */
	@BeforeAll
	static void takeDump() throws Exception {
		dump = HeapDumpProgram.dump(dir, "app.hprof");
	}

	static HDMetaData metaData(Path file) {
		HDMetaData metaData = new HDMetaData();
		metaData.setLocalFilePath(file.toString());
		HDStorageManager.computeHDFilesRemoteStatus(metaData);
		return metaData;
	}

	@Test
	void sectionsShowWhatTheProgramHolds() {
		SuperPowerResponse response = new SuperPowerParser().parse(metaData(dump));
		assertTrue(response.getStatus(), response.getMessage());

		Statistics statistics = (Statistics) response.getStatistics().getData().get(0);
		// Counts come back as text with thousands separators, as the "2,000" rows show, so commas
		// are stripped before parsing.
		assertTrue(Integer.parseInt(statistics.getObjectCount().replace(",", "")) > 40000);
		assertFalse(statistics.getWastedMemoryBySegments().isEmpty());

		DuplicateItem strings = (DuplicateItem) response.getDuplicateString().getData().get(0);
		assertTrue(strings.isDetected());
		// orElseThrow fails the test when any of the ten values, duplicate-0 to duplicate-9, is
		// absent from the histogram.
		for (int i = 0; i < 10; i++) {
			String value = "duplicate-" + i;
			TopDuplicateHistogram row = strings.getTopDuplicateHistogram().stream().filter(r -> value.equals(r.getName()))
					.findFirst().orElseThrow();
			assertEquals("2,000", row.getObjects());
		}
		ReferenceChain holder = strings.getWhoIsHolding().get(0);
		// Only the first holder's chain is searched for the static field; on failure the message
		// prints every row of that chain.
		assertTrue(holder.actualData.stream().anyMatch(row -> row[0].contains("HeapDumpProgram.LIST (static)")),
				Arrays.deepToString(holder.actualData.toArray()));

		BoxedNumber boxed = (BoxedNumber) response.getBoxedNumber().getData().get(0);
		TopBoxedNumberHistogram longs = boxed.getTopBoxedNumberHistogram().stream()
				.filter(r -> "java.lang.Long".equals(r.getName())).findFirst().orElseThrow();
		assertTrue(Integer.parseInt(longs.getObjects().replace(",", "")) >= 20000);

		// 64 MB of heap hold the few MB of live objects
		assertEquals("No major recommendations.", response.getHeapSetting().getData().get(0));
	}

	@Test
	void fileThatIsNoHeapDumpFails() throws Exception {
		// The text file has an .hprof name, so the failure must come from the file's content and
		// not from its extension.
		Path text = Files.writeString(dir.resolve("notes.hprof"), "not a heap dump\n");
		SuperPowerResponse response = new SuperPowerParser().parse(metaData(text));
		assertFalse(response.getStatus());
		assertTrue(response.getMessage().contains("invalid HPROF file"), response.getMessage());
	}
}
