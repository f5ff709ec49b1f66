/*
 * Drives the storage regression servlets through RTFilter. One test switches to local storage with
 * a gzip body, places incident folders under the upload folder, and asks the validator for them
 * with a zip body. The other seeds an S3-compatible server with a settings file, a licence and two
 * incidents, then configures S3 storage, fetches the licence and lists incident keys. The upload
 * folder is a temporary folder set once for the class, and the S3 test is skipped through an
 * assumption when the endpoint gives no answer.
 */
package com.renvalor.framework.api.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.renvalor.framework.servlet.regression.RTFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The regression servlets that set up and check storage: the local upload folder, and the
 * S3-compatible server of scripts/s3.sh (S3_ENDPOINT; skipped when it is not running).
 */
class RTStorageServletsTest {

	/**
	 * The seeding client, the storage.xml written to the bucket and the configure request all use
	 * this one pair, so they reach the server as the same identity.
	 */
	private static final String KEY = "local-identity";
	private static final String SECRET = "local-credential";
	/**
	 * Set once in settings; the tests read storage.xml and license.lic back from it.
	 */
	private static File uploadDir;

	@BeforeAll
	static void settings() throws Exception {
		System.setProperty(RTFilter.RT_APIS, "true");
		uploadDir = Files.createTempDirectory("rt-storage").toFile();
		System.setProperty("uploadDir", uploadDir.getPath() + "/");
	}

	static JSONObject post(HttpServlet servlet, JSONObject body) throws Exception {
		return post(servlet, body.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * When given, the value goes out as the Content-Encoding header that the existing comments
	 * pair with the compressed bodies; null sends the bytes with no such header.
	 */
	static JSONObject post(HttpServlet servlet, byte[] body, String contentEncoding) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rt");
		request.setContent(body);
		if (contentEncoding != null) {
			request.addHeader("Content-Encoding", contentEncoding);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(servlet, new RTFilter()).doFilter(request, response);
		return new JSONObject(response.getContentAsString());
	}

	static String reason(JSONObject json) {
		return json.getJSONObject("fault").getString("reason");
	}

	/**
	 * The validator turns these fields into a folder path in this order: ou, the date as
	 * year/month/day, device, app, then the time part of timeStamp, as the file path further down
	 * shows.
	 */
	static JSONObject incident(String storageType) {
		return new JSONObject().put("storageType", storageType).put("ou", "ou1").put("device", "dev1")
				.put("app", "app1").put("timeStamp", "2024-01-31T10-20-30");
	}

	@Test
	void localStorageDropsTheStorageSettingsAndFindsIncidentFiles() throws Exception {
		File storageXml = new File(uploadDir, "storage.xml");
		// A storage.xml is placed first so the test can see the switch to local storage remove it.
		Files.writeString(storageXml.toPath(), "<properties/>");

		// the payload comes gzip-compressed (read to memory) ...
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("{\"storageType\":\n\"localStorage\"}".getBytes(StandardCharsets.UTF_8));
		}
		JSONObject json = post(new RTStorageServlet(), gzip.toByteArray(), "gzip");

		assertEquals(RTStorageServlet.LOCAL_STORAGE_CONFIGURED, reason(json));
		assertFalse(storageXml.exists(), "storage.xml of the upload folder is removed");
		assertFalse(StorageConfigurations.isStorageConfigured());

		// Built from the incident() values: "ou1", the date split into three folders, "dev1",
		// "app1", then "10-20-30".
		File incidentFile = new File(FileUtil.getYcrashDir(), "ou1/2024/01/31/dev1/app1/10-20-30/gc.txt");
		incidentFile.getParentFile().mkdirs();
		Files.writeString(incidentFile.toPath(), "gc");
		// An empty folder for another time of the same app; the validator must not return it, so
		// exactly one file is expected.
		new File(FileUtil.getYcrashDir(), "ou1/2024/01/31/dev1/app1/11-00-00").mkdirs();

		// ... and zipped (written to disk, then read)
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("payload.json"));
			out.write(incident("localStorage").toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject found = post(new RTStorageValidatorServlet(), zip.toByteArray(), "zip");
		assertEquals(RTStorageValidatorServlet.SUCCESS_MSG, reason(found));
		JSONArray files = new JSONArray(found.getJSONObject("fault").getString("details"));
		assertEquals(1, files.length());
		// For local storage the validator returns absolute local paths.
		assertEquals(incidentFile.getAbsolutePath(), files.getString(0));

		// An unknown storage type with every other field missing gives a reason that lists each
		// invalid field, in order, joined by ", ".
		JSONObject invalid = post(new RTStorageValidatorServlet(), new JSONObject().put("storageType", "tape"));
		assertEquals("Sorry! Storage is invalid, OU is invalid, Device is invalid, App is invalid, TimeStamp is invalid",
				reason(invalid));
	}

	@Test
	void s3StorageLicenceAndIncidentFilesComeFromTheS3Server() throws Exception {
		// Falls back to a local port when the S3_ENDPOINT property is unset.
		String endpoint = System.getProperty("S3_ENDPOINT", "http://127.0.0.1:4307");
		// assumeTrue reports the test as skipped, not failed, when no server answers.
		assumeTrue(reachable(endpoint), "S3-compatible server not running (scripts/s3.sh)");
		// Path-style access puts the bucket in the URL path instead of the host name, which a
		// server reached at a bare host and port needs.
		AmazonS3 s3 = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(KEY, SECRET))).build();
		// Buckets are created only when missing, so repeated runs against the same server still
		// work.
		for (String bucket : new String[] { "ycrashdumps", "incidents" }) {
			if (!s3.doesBucketExistV2(bucket)) {
				s3.createBucket(bucket);
			}
		}
		Properties storage = new Properties();
		storage.setProperty("s3.endPointURL", endpoint);
		storage.setProperty("s3.region", "us-east-1");
		storage.setProperty("s3.accessKey", KEY);
		storage.setProperty("s3.secreteKey", SECRET);
		storage.setProperty("s3.bucketName", "incidents");
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		storage.storeToXML(xml, null);
		// The settings and licence go under regression-test/ in one bucket; the incidents go to
		// the bucket that s3.bucketName names.
		s3.putObject("ycrashdumps", "regression-test/storage.xml", xml.toString(StandardCharsets.UTF_8));
		s3.putObject("ycrashdumps", "regression-test/qa.lic", "licence text");
		s3.putObject("incidents", "ycrash/ou1/2024/01/31/dev1/app1/10-20-30/gc.txt", "gc");
		// A second incident thirty seconds later under the same app; the validator must leave it
		// out of the answer.
		s3.putObject("incidents", "ycrash/ou1/2024/01/31/dev1/app1/10-21-00/gc.txt", "gc");

		JSONObject configured = post(new RTStorageServlet(), new JSONObject().put("storageType", "s3")
				.put("accessKey", KEY).put("secretKey", SECRET).put("region", "us-east-1").put("endPoint", endpoint));

		assertEquals("Congratulations! S3 storage is configured!", reason(configured));
		// Configuring S3 copies the stored settings file unchanged into the upload folder as
		// storage.xml.
		assertEquals(xml.toString(StandardCharsets.UTF_8),
				Files.readString(new File(uploadDir, "storage.xml").toPath()));
		assertTrue(StorageConfigurations.isS3Configured());
		// From then on, the configuration reads the bucket from that copied file.
		assertEquals("incidents", StorageConfigurations.bucketName());

		JSONObject licence = post(new RTLicenseServlet(), new JSONObject().put("licenseFile", "qa.lic"));
		assertTrue(licence.getBoolean("isSuccess"));
		// The licence object is copied into license.lic in the upload folder.
		assertEquals("licence text", Files.readString(new File(uploadDir, "license.lic").toPath()));
		// A name containing "../" is refused with FAILED_MSG.
		JSONObject outside = post(new RTLicenseServlet(), new JSONObject().put("licenseFile", "../qa.lic"));
		assertEquals(RTLicenseServlet.FAILED_MSG, reason(outside));

		JSONObject found = post(new RTStorageValidatorServlet(), incident("s3"));
		JSONArray files = new JSONArray(found.getJSONObject("fault").getString("details"));
		// this server also lists folder keys ("…/10-20-30/"); the 10-21 incident is filtered out
		assertTrue(files.toList().contains("ycrash/ou1/2024/01/31/dev1/app1/10-20-30/gc.txt"), files.toString());
		assertFalse(files.toString().contains("10-21-00"), files.toString());
	}

	/**
	 * Any HTTP answer within the one-second connect timeout counts as reachable, even an error
	 * status; any exception means unreachable.
	 */
	private static boolean reachable(String endpoint) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setConnectTimeout(1000);
			connection.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
