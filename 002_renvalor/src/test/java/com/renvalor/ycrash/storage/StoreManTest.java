/*
 * Runs one incident's life (write, list, read back, delete) through StoreMan, first on local disk
 * and then on an S3-compatible server named by the S3_ENDPOINT system property. The backend is
 * chosen by the settings files written into the temp uploadDir: neither file gives local disk,
 * storage.xml gives S3, and storage-gcs.json gives GCS. storeIncident joins every expected path
 * with the handler's separator, so the same assertions hold on both backends. The GCS test checks
 * only which handler, reader and bucket are chosen. restoreUploadDir removes both settings files
 * before restoring uploadDir, so later classes start from local disk.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.GCSReader;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.notes.Notes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * One incident's files written, listed, read back and deleted through StoreMan, on the local disk
 * and on the S3-compatible server (the S3_ENDPOINT system property; scripts/s3.sh starts it).
 */
class StoreManTest {

	@TempDir
	static Path uploadDir;
	private static String savedUploadDir;

	@BeforeAll
	static void useUploadDir() {
		savedUploadDir = System.getProperty("uploadDir");
		// No trailing slash is appended here. The local root is still expected to be
		// uploadDir/ycrash.
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterAll
	static void restoreUploadDir() throws Exception {
		// Removes both settings files and resets credentials, so StoreMan instances created after
		// this class use local disk again.
		settings(null, null);
		if (savedUploadDir != null) {
			System.setProperty("uploadDir", savedUploadDir);
		} else {
			System.clearProperty("uploadDir");
		}
	}

	/**
	 * Writes (or removes, for null) storage.xml and storage-gcs.json and reloads them.
	 */
	private static void settings(String storageXml, String gcsJson) throws Exception {
		Path xml = uploadDir.resolve("storage.xml");
		Path json = uploadDir.resolve("storage-gcs.json");
		// Both files are deleted first, so a file left by an earlier test cannot change the
		// backend. A null argument means that file stays absent.
		Files.deleteIfExists(xml);
		Files.deleteIfExists(json);
		if (storageXml != null) {
			Files.writeString(xml, storageXml);
		}
		if (gcsJson != null) {
			Files.writeString(json, gcsJson);
		}
		// Must run after the files are written, so that the next StoreMan.getInstance sees the new
		// settings.
		S3ClientFactory.resetCredentials();
	}

	@Test
	void incidentOnLocalDisk() throws Exception {
		// With neither settings file present, StoreMan falls back to local disk.
		settings(null, null);
		StoreMan storeMan = StoreMan.getInstance(null);
		assertTrue(storeMan.getStorageHandler() instanceof LocalDiskHandler);
		// The local root is an absolute path under uploadDir, while the S3 root is the bare
		// "ycrash" prefix inside the bucket.
		assertEquals(uploadDir.resolve("ycrash").toString(), storeMan.rootDir());
		storeIncident(storeMan);
	}

	@Test
	void incidentOnS3() throws Exception {
		// Properties in the XML format of java.util.Properties. The endpoint comes from
		// S3_ENDPOINT, so this test needs that property set.
		settings("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"s3.endPointURL\">" + System.getProperty("S3_ENDPOINT") + "</entry>\n"
				+ "<entry key=\"s3.bucketName\">incidents</entry>\n<entry key=\"s3.accessKey\">local-identity</entry>\n"
				+ "<entry key=\"s3.secreteKey\">local-credential</entry>\n<entry key=\"s3.region\">us-east-1</entry>\n"
				+ "</properties>\n", null);
		// Creates the bucket only when it is missing, so reruns against the same server don't fail
		// on an existing bucket.
		if (!S3ClientFactory.withEndPointURL().doesBucketExistV2("incidents")) {
			S3ClientFactory.withEndPointURL().createBucket("incidents");
		}
		StoreMan storeMan = StoreMan.getInstance(null);
		assertTrue(storeMan.getStorageHandler() instanceof AWSS3Handler);
		assertEquals("ycrash", storeMan.rootDir());
		storeIncident(storeMan);
	}

	@Test
	void gcsSettingsChooseGCS() throws Exception {
		settings(null, "{\"type\": \"service_account\", \"project_id\": \"p\", \"private_key_id\": \"k1\", "
				+ "\"private_key\": \"key\", \"client_email\": \"a@p.example\", \"bucket\": \"incidents\"}");
		assertTrue(StoreMan.getInstance(null).getStorageHandler() instanceof GCSHandler);
		assertTrue(StorageUtil.getReader() instanceof GCSReader);
		// The bucket name is taken from the "bucket" field of the GCS JSON.
		assertEquals("incidents", StorageConfigurations.bucketName());
	}

	private static void storeIncident(StoreMan storeMan) throws Exception {
		// The separator comes from the handler, so the path assertions below work on disk and in a
		// bucket alike.
		String sep = storeMan.separator();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("apiKey", "acme@key1");
		request.setParameter("de", "host1");
		request.setParameter("ts", "2024-03-05T10-20-30");

		// written
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		// The layout is root, the OU from the part of apiKey before '@', year, month, day, device,
		// "yc", the time, and a trailing separator. ts 2024-03-05T10-20-30 gives 2024, 03, 05 and
		// 10-20-30.
		assertEquals(storeMan.rootDir() + sep + String.join(sep, "acme", "2024", "03", "05", "host1", "yc", "10-20-30") + sep, dir);
		storeMan.create(dir + "metadata.txt", List.of("hostName=host1", "appName=shop", "javaVersion=17"));
		// The two createOrAppend calls leave notes.txt with both lines, which readNotes later
		// turns into tags and gcError.
		storeMan.createOrAppend(dir + "notes.txt", List.of("tags=web upload"));
		storeMan.createOrAppend(dir + "notes.txt", List.of("gcError=2"));
		storeMan.create(dir + "gc.log", new ByteArrayInputStream("line1\nline2\n".getBytes(StandardCharsets.UTF_8)));

		// listed
		assertNull(storeMan.getParentDir("acme", new YearMonth(2024, 4), false));
		String monthDir = storeMan.getParentDir("acme", new YearMonth(2024, 3), false);
		// With flags false and true, computeStorageDir yields the month folder, the same one
		// getParentDir finds.
		assertEquals(storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString(), monthDir);
		List<String> leaves = new ArrayList<>();
		// The end bound equals the incident's own time, 10:20:30, and the incident is still found,
		// so that bound counts as inside the range.
		storeMan.getLeafDirectoriesSameMonth(monthDir, leaves, LocalDateTime.of(2024, 3, 5, 10, 0), LocalDateTime.of(2024, 3, 5, 10, 20, 30));
		assertEquals(1, leaves.size());
		List<String> later = new ArrayList<>();
		// One second after the incident nothing is listed, so this search excludes the incident's
		// own time.
		storeMan.getLeafDirectoriesAfterDate(monthDir, later, LocalDateTime.of(2024, 3, 5, 10, 20, 31));
		assertTrue(later.isEmpty());
		Incident incident = storeMan.transformToIncident(leaves.get(0));
		assertEquals("yc-report.jsp?ou=acme&de=host1&app=yc&ts=2024-03-05T10-20-30", incident.getIncidentURL());
		// 2024 is the only year folder under the OU.
		assertEquals(2024, storeMan.minFolderName(storeMan.rootDir() + sep + "acme"));

		// read back
		assertEquals("shop", storeMan.readMetaData(leaves.get(0)).getAppName());
		// Metadata reads the same from the listed leaf and from the computed dir.
		assertEquals("17", storeMan.readMetaData(dir).getJavaVersion());
		Notes notes = storeMan.readNotes(leaves.get(0));
		assertEquals("web upload", notes.getTags());
		assertEquals(2, notes.getGcError());
		assertEquals(List.of("line1", "line2"), storeMan.read(dir + "gc.log"));

		// M3 metrics: month file under the M3 tree, found by M3MetricsReader as the dashboards do
		String m3File = storeMan.computeStorageDir(request, Workflow.M3, false, true) + sep + "h-8080-host1-shop-42-m3-gc.txt";
		// Deleted first because a bucket keeps files between runs. Without this, the appends would
		// add to an older file and the map at the end would not match.
		storeMan.delete(m3File);
		// A month file starts with a "Date:" line, followed by time=value lines. A later append
		// adds more lines for that date.
		storeMan.createOrAppend(m3File, List.of("Date:2024-03-05", "10-20-30=TP:98.5"));
		storeMan.createOrAppend(m3File, List.of("10-25-30=TP:97.0"));
		// Lists month files between Feb 1 and Mar 31, which covers the March file just written.
		List<String> months = storeMan.filterFiles(storeMan.m3RootDir() + sep + "acme", "2024-02-01", "2024-03-31");
		assertEquals(List.of(m3File), M3MetricsReader.getAllFilePaths(storeMan, months, "shop").get("host1-42"));
		// Each line is keyed by its Date group and prefixed with that date and 'T'. So
		// 10-20-30=TP:98.5 under 2024-03-05 becomes 2024-03-05T10-20-30=TP:98.5.
		assertEquals(Map.of("2024-03-05", List.of("2024-03-05T10-20-30=TP:98.5", "2024-03-05T10-25-30=TP:97.0")),
				storeMan.readM3Metrics(m3File));

		// deleted
		storeMan.delete(dir + "gc.log");
		assertFalse(storeMan.doesFileExist(dir + "gc.log"));
		// Deleting one file leaves its siblings in place.
		assertTrue(storeMan.doesFileExist(dir + "notes.txt"));
		// deleteFolder takes the whole incident folder, including the metadata and notes files.
		storeMan.deleteFolder(leaves.get(0));
		assertFalse(storeMan.doesFileExist(dir + "notes.txt"));
		assertFalse(storeMan.doesFileExist(dir + "metadata.txt"));
	}
}
