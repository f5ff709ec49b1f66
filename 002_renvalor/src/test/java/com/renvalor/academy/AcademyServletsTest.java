/*
 * Drives the academy servlets through Spring mock requests and parses each reply as JSON. A
 * one-time setup wipes and reseeds one course with two videos and records their ids. Only when an
 * S3-compatible endpoint answers does it also build an S3 client, make sure the bucket exists and
 * write a storage properties XML, so account creation can be checked for a team folder. Before
 * each test the learner's org links, payments, user row and tracker rows are deleted, so the tests
 * do not depend on each other's order. Small helpers build a signed-in request, call the tracker,
 * list videos and post account JSON.
 */
package com.renvalor.academy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.dao.AcademyVideoDAO;
import com.renvalor.academy.servlet.AcademyCoursePriceDetailsServlet;
import com.renvalor.academy.servlet.AcademyCourseTrackerServlet;
import com.renvalor.academy.servlet.AcademyGetCertificateServlet;
import com.renvalor.academy.servlet.AcademySaveAccountInformationServlet;
import com.renvalor.academy.servlet.AcademyVideoServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The course: its videos, the learner's progress, account information, price and certificate.
 */
class AcademyServletsTest {

	/**
	 * The certificate test points the SMTP system properties at this server's port, which is
	 * chosen at run time.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private static final String EMAIL = "learner@academy.example";
	private static final String BUCKET = "ycc-academy";
	/**
	 * Set as the id of the session user built by signedIn, and used as the key when clearing
	 * tracker rows.
	 */
	private static final int USER_ID = 910001;
	private static int courseId;
	/**
	 * Filled in ascending video_id order; the progress test treats index 0 as the first video in
	 * the servlet's list.
	 */
	private static int[] videoIds;
	/**
	 * Stays null when no S3 endpoint answers, and noStorage uses that to decide whether there is
	 * anything to remove.
	 */
	private static File storageXml;
	/**
	 * Null without an endpoint; assertOrgCreated then skips the team-folder check.
	 */
	private static AmazonS3 s3;

	@BeforeAll
	static void course() throws Exception {
		// Videos are cleared first, then courses, so the course inserted next is the only row and
		// selectAll().get(0) is that course.
		new AcademyVideoDAO().deleteAll();
		new AcademyCourseDAO().deleteAll();
		// The price of 300 set here is the base of the discount worked out in
		// priceDetailsApplyTheRegionalDiscount.
		new AcademyCourseDAO().insert("Java Performance", "JVM troubleshooting", 300);
		courseId = new AcademyCourseDAO().selectAll().get(0).getCourseId();
		new AcademyVideoDAO().insert(courseId, "GC basics", "first", "https://video.example/1", null);
		new AcademyVideoDAO().insert(courseId, "Thread dumps", "second", "https://video.example/2", null);
		// The video inserts do not return ids, so the ids are read back from ac_video in ascending
		// order.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT video_id FROM ac_video ORDER BY video_id");
				java.sql.ResultSet ids = statement.executeQuery()) {
			// ac_video was emptied above, so two rows are expected; a third row would throw
			// ArrayIndexOutOfBoundsException.
			videoIds = new int[2];
			for (int i = 0; ids.next(); i++) {
				videoIds[i] = ids.getInt(1);
			}
		}

		// the team folder goes to the S3-compatible server of scripts/s3.sh, when it runs
		String endpoint = System.getProperty("S3_ENDPOINT", "http://127.0.0.1:4307");
		// Any HTTP response code counts as a running server; a connection failure ends setup here,
		// leaving s3 and storageXml null while every other test still runs.
		try {
			((HttpURLConnection) new URL(endpoint).openConnection()).getResponseCode();
		} catch (Exception e) {
			return;
		}
		// Path-style access keeps the bucket name in the URL path, because a bucket subdomain of a
		// bare IP address would not resolve.
		s3 = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
				.withPathStyleAccessEnabled(true).withCredentials(new AWSStaticCredentialsProvider(
						new BasicAWSCredentials("local-identity", "local-credential"))).build();
		// The bucket is created only when missing, so repeated runs against the same server do not
		// fail.
		if (!s3.doesBucketExistV2(BUCKET)) {
			s3.createBucket(BUCKET);
		}
		File uploadDir = Files.createTempDirectory("academy").toFile();
		// Points uploadDir at the new temp folder, with a trailing slash, and storage.xml is
		// written inside that folder below.
		System.setProperty("uploadDir", uploadDir.getPath() + "/");
		Properties storage = new Properties();
		storage.setProperty(StorageConfigurations.PROP_END_POINT_URL, endpoint);
		storage.setProperty(StorageConfigurations.PROP_REGION, "us-east-1");
		storage.setProperty(StorageConfigurations.PROP_ACCESS_KEY, "local-identity");
		storage.setProperty(StorageConfigurations.PROP_SECRETE_KEY, "local-credential");
		// The incident bucket is named apart from BUCKET, which is the bucket assertOrgCreated
		// searches for the team folder.
		storage.setProperty(StorageConfigurations.PROP_BUCKET_NAME, "incidents");
		storage.setProperty(StorageConfigurations.PROP_YCC_S3_BUCKET, BUCKET);
		storageXml = new File(uploadDir, "storage.xml");
		try (java.io.OutputStream out = Files.newOutputStream(storageXml.toPath())) {
			// storeToXML writes the standard Properties XML format; the null argument leaves out
			// the comment element.
			storage.storeToXML(out, null);
		}
		// Called once storage.xml exists, and again in noStorage after the file is deleted, so the
		// factory's credentials are reset around this class's storage settings.
		S3ClientFactory.resetCredentials();
	}

	@AfterAll
	static void noStorage() {
		if (storageXml != null) {
			storageXml.delete();
			S3ClientFactory.resetCredentials();
		}
		// Clears the thread's context map, including anything the price test put there.
		TContext.getTContext().clear();
	}

	@BeforeEach
	void noLearner() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection()) {
			// The org-link and payment rows are located through a subquery on the user's email, so
			// they must go before the user row; deleting the user first would leave them
			// unreachable.
			for (String sql : new String[] { "DELETE FROM user_org WHERE user_id IN (SELECT user_id FROM user WHERE email = ?)",
					"DELETE FROM ac_payment WHERE user_id IN (SELECT user_id FROM user WHERE email = ?)",
					"DELETE FROM user WHERE email = ?" }) {
				try (PreparedStatement statement = cxn.prepareStatement(sql)) {
					statement.setString(1, EMAIL);
					statement.execute();
				}
			}
			// Tracker rows are keyed by the fixed session id rather than by email, because every
			// tracker call uses that id.
			try (PreparedStatement statement = cxn.prepareStatement("DELETE FROM ac_course_tracker WHERE user_id = ?")) {
				statement.setInt(1, USER_ID);
				statement.execute();
			}
		}
	}

	static JSONObject call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service dispatches on the request method, POST for every request built here, and a reply
		// that is not JSON makes the JSONObject constructor throw.
		servlet.service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	static MockHttpServletRequest signedIn(String uri) {
		// Only the session attribute "user", holding an id and an email, marks the request as
		// signed in; no database user row is needed for it.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		User user = new User();
		user.setUserId(USER_ID);
		user.setEmail(EMAIL);
		request.getSession().setAttribute("user", user);
		return request;
	}

	static JSONObject track(String requestType, int videoId, String name, String value) throws Exception {
		MockHttpServletRequest request = signedIn("/ac-video-tracker");
		request.setParameter("requestType", requestType);
		request.setParameter("courseId", String.valueOf(courseId));
		request.setParameter("videoId", String.valueOf(videoId));
		// Passing a null name sends no value parameter, which the missing-timestamp case relies
		// on.
		if (name != null) {
			request.setParameter(name, value);
		}
		return call(new AcademyCourseTrackerServlet(), request);
	}

	static JSONArray videos(MockHttpServletRequest request) throws Exception {
		JSONObject answer = call(new AcademyVideoServlet(), request);
		assertTrue(answer.getBoolean("status"));
		// The video list arrives as a JSON string inside results, so it is parsed a second time.
		return new JSONArray(answer.getString("results"));
	}

	@Test
	void videosAreListedForSignedInLearnersOnly() throws Exception {
		// With no session user the request is refused with FAILED_MESSAGE.
		JSONObject stranger = call(new AcademyVideoServlet(), new MockHttpServletRequest("POST", "/ac-get-video"));
		assertFalse(stranger.getBoolean("status"));
		assertEquals(AcademyVideoServlet.FAILED_MESSAGE, stranger.getString("message"));

		// Without a courseId both videos come back; with only one course seeded, the filtered list
		// below has the same two.
		assertEquals(2, videos(signedIn("/ac-get-video")).length());
		MockHttpServletRequest byCourse = signedIn("/ac-get-video");
		byCourse.setParameter("courseId", String.valueOf(courseId));
		JSONArray list = videos(byCourse);
		assertEquals(2, list.length());
		assertEquals("GC basics", list.getJSONObject(0).getString("title"));
		// Before any progress exists, trackerData is present but has no videoStatus.
		assertFalse(list.getJSONObject(0).getJSONObject("trackerData").has("videoStatus"));
	}

	@Test
	void progressOfAVideoIsRecorded() throws Exception {
		assertTrue(track("UPDATE_VTIMESTAMP", videoIds[0], "videoTimestamp", "12.5").getBoolean("status"));
		// The second timestamp replaces the first, and recording a timestamp also sets the status
		// to IN_PROGRESS.
		assertTrue(track("UPDATE_VTIMESTAMP", videoIds[0], "videoTimestamp", "30.0").getBoolean("status"));
		MockHttpServletRequest byCourse = signedIn("/ac-get-video");
		byCourse.setParameter("courseId", String.valueOf(courseId));
		JSONObject tracker = videos(byCourse).getJSONObject(0).getJSONObject("trackerData");
		assertEquals("IN_PROGRESS", tracker.getString("videoStatus"));
		assertEquals("30.0", tracker.getString("videoTimestamp"));

		// A lower-case request type and status value are accepted, and the status is stored as
		// COMPLETED.
		assertTrue(track("update_vstatus", videoIds[0], "videoStatus", "completed").getBoolean("status"));
		tracker = videos(byCourse).getJSONObject(0).getJSONObject("trackerData");
		assertEquals("COMPLETED", tracker.getString("videoStatus"));

		// Leaving out videoTimestamp is answered with INVALID_VIDEO_TIMESTAMP.
		assertEquals(AcademyCourseTrackerServlet.INVALID_VIDEO_TIMESTAMP,
				track("UPDATE_VTIMESTAMP", videoIds[1], null, null).getString("message"));
		// "paused" is not an accepted status, so the update fails with this message.
		assertEquals("Sorry! Failed to update video status.",
				track("UPDATE_VSTATUS", videoIds[0], "videoStatus", "paused").getString("message"));
		// No videoId parameter at all gives INVALID_VIDEO_ID.
		MockHttpServletRequest noVideo = signedIn("/ac-video-tracker");
		noVideo.setParameter("requestType", "UPDATE_VSTATUS");
		noVideo.setParameter("courseId", String.valueOf(courseId));
		assertEquals(AcademyCourseTrackerServlet.INVALID_VIDEO_ID, call(new AcademyCourseTrackerServlet(), noVideo).getString("message"));
	}

	static JSONObject saveAccount(MockHttpSession session, JSONObject body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AcademySaveAccountInformationServlet");
		// The caller's session is shared, so the test can read the user and org the servlet puts
		// on it.
		request.setSession(session);
		// The account fields go in the request body as UTF-8 JSON, not as request parameters.
		request.setContent(body.toString().getBytes("UTF-8"));
		return call(new AcademySaveAccountInformationServlet(), request);
	}

	/**
	 * The learner's one org: named after the e-mail domain, with its thresholds and team folder,
	 * and signed in to.
	 */
	static Org assertOrgCreated(User user, MockHttpSession session) {
		List<UserOrg> userOrgs = new UserOrgDAO().selectByUserId(user.getUserId());
		// Exactly one org link per learner; this is also how the later call proves that no second
		// org was made.
		assertEquals(1, userOrgs.size());
		int orgId = userOrgs.get(0).getOrgId();
		Org org = new UserOrgDAO().selectJoinedDataByUserIdOrgId(user.getUserId(), orgId);
		// The org name is passed as the failure message, so a wrong prefix shows the actual name.
		assertTrue(org.getOrgName().startsWith("academy-"), org.getOrgName());
		assertEquals(100, org.getICMonthlyLimit());
		assertEquals("9.0", new YCThresholdDAO().select(orgId).get(0).getGcPauseTimeLimit());
		if (s3 != null) {
			// The folder marker key ends in a slash, under the ycrash prefix and the org's folder
			// name.
			assertTrue(s3.doesObjectExist(BUCKET, "ycrash/" + CloudUtil.getFolderName(orgId) + "/"));
		}
		// Signing in means both the user and the new org end up on the session.
		assertEquals(user.getUserId(), ((User) session.getAttribute("user")).getUserId());
		assertEquals(orgId, ((Org) session.getAttribute("org")).getOrgId());
		return org;
	}

	@Test
	void accountInformationOfANewLearnerCreatesAccountAndOrg() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The email is new and the session has no user, so a BASIC account is created together
		// with its org.
		JSONObject answer = saveAccount(session, new JSONObject().put("name", "Lea").put("email", EMAIL)
				.put("password", "pw").put("phoneNum", "123"));
		assertTrue(answer.getBoolean("status"));
		User user = new UserDAO().selectByEmail(EMAIL);
		assertEquals("Lea", user.getName());
		assertEquals(UserType.BASIC, user.getUserType());
		assertOrgCreated(user, session);

		// A second call that carries only the email is answered with GENERIC_ERROR.
		assertEquals(SignupServlet.GENERIC_ERROR, saveAccount(session, new JSONObject().put("email", EMAIL)).getString("message"));
		// A request with no body at all gives FAILED_ACC_INFO.
		assertEquals(AcademySaveAccountInformationServlet.FAILED_ACC_INFO,
				call(new AcademySaveAccountInformationServlet(), new MockHttpServletRequest("POST", "/a")).getString("message"));
	}

	@Test
	void accountInformationOfAnExistingUserUpdatesItAndFindsPayment() throws Exception {
		User existing = new User();
		existing.setEmail(EMAIL);
		existing.setPassword("old");
		// The account is created directly with the password "old", so the test can later show that
		// it is kept.
		new UserDAO().insert(existing);
		MockHttpSession session = new MockHttpSession();

		// not signed in as that account: asked to sign in, the account stays as it is
		JSONObject answer = saveAccount(session, new JSONObject().put("name", "Lea B").put("email", EMAIL).put("password", "new"));
		assertFalse(answer.getBoolean("status"));
		assertEquals(AcademySaveAccountInformationServlet.ALREADY_EXISTS, answer.getString("message"));
		assertEquals("modal", answer.getString("redirectTo"));
		assertEquals("old", new UserDAO().selectByEmail(EMAIL).getPassword());
		assertNull(session.getAttribute("user"));

		// Signing the session in as that same account lets the update go through.
		session.setAttribute("user", new UserDAO().selectByEmail(EMAIL));
		// The body carries no password, and the stored "old" password stays as it was.
		answer = saveAccount(session, new JSONObject().put("name", "Lea B").put("email", EMAIL).put("phoneNum", "456"));
		assertTrue(answer.getBoolean("status"));
		User user = new UserDAO().selectByEmail(EMAIL);
		assertEquals("Lea B", user.getName());
		assertEquals("456", user.getPhoneNum());
		assertEquals("old", user.getPassword());
		Org org = assertOrgCreated(user, session);

		// next time the org is there: signed in to it; and a paid learner is told so
		new AcademyPaymentDAO().insert(user.getUserId(), courseId, 300, "ch_1", "txn_1", new Date(), "succeeded", true, "pi_1");
		MockHttpSession again = new MockHttpSession();
		again.setAttribute("user", user);
		// A fresh session holds the user but no org; the servlet finds the existing org and puts
		// it on the session without adding a second link.
		answer = saveAccount(again, new JSONObject().put("name", "Lea B").put("email", EMAIL));
		assertFalse(answer.getBoolean("status"));
		assertEquals(AcademySaveAccountInformationServlet.ALREADY_PAID, answer.getString("message"));
		assertEquals("modal", answer.getString("redirectTo"));
		assertEquals(org.getOrgId(), ((Org) again.getAttribute("org")).getOrgId());
		assertEquals(1, new UserOrgDAO().selectByUserId(user.getUserId()).size());
	}

	@Test
	void priceDetailsApplyTheRegionalDiscount() throws Exception {
		// With TEST set, the discount comes from the JSON stored under PARITY_DEAL_RESPONSE, and
		// the expected coupon and country below match that JSON.
		TContext.getTContext().put(TContext.TEST, Boolean.TRUE);
		TContext.getTContext().put(TContext.PARITY_DEAL_RESPONSE,
				"{\"discountPercentage\":\"40.4\",\"couponCode\":\"PPP40\",\"country\":\"India\"}");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AcademyCoursePriceDetailsServlet");
		// The client address is sent base64-encoded in the ipAddr parameter.
		request.setParameter("ipAddr", CodecUtil.base64Encode("10.1.2.3"));
		JSONObject answer = call(new AcademyCoursePriceDetailsServlet(), request);
		// The context is cleared before the asserts run, so a failing assert cannot leave the
		// canned response set for later tests.
		TContext.getTContext().clear();
		assertTrue(answer.getBoolean("status"));
		assertEquals("./ac-course-java-performance.jsp", answer.getString("redirectTo"));
		JSONObject price = new JSONObject(answer.getString("results"));
		// The percentage 40.4 comes back as the integer 40.
		assertEquals(40, price.getInt("discountPercentage"));
		// Course price 300 less 40 percent: 300 × 0.60 = 180.
		assertEquals(180, price.getInt("discountPrice"));
		assertEquals("PPP40", price.getString("couponCode"));
		assertEquals("India", price.getString("country"));

		// A request without ipAddr fails.
		JSONObject noAddress = call(new AcademyCoursePriceDetailsServlet(), new MockHttpServletRequest("POST", "/a"));
		assertFalse(noAddress.getBoolean("status"));
	}

	@Test
	void certificateRequestIsMailedToTheTeam() throws Exception {
		System.setProperty(EmailConfig.SMTP_HOST, "127.0.0.1");
		System.setProperty(EmailConfig.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		// A call with no signed-in user fails and sends no mail, so message 0 below is the
		// certificate mail.
		assertFalse(call(new AcademyGetCertificateServlet(), new MockHttpServletRequest("POST", "/a")).getBoolean("status"));

		assertTrue(call(new AcademyGetCertificateServlet(), signedIn("/AcademyGetCertificateServlet")).getBoolean("status"));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("certificates@company.example", mail.getAllRecipients()[0].toString());
		assertEquals(EmailSender.TEAM_EMAIL, mail.getReplyTo()[0].toString());
		assertNotNull(mail.getSubject());
		// The plain-text body starts with the learner's email.
		assertTrue(((String) mail.getContent()).startsWith(EMAIL + " has completed"));
	}
}
