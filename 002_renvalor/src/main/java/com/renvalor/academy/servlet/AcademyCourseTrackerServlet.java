/*
 * Records a signed-in user's progress through course videos. doProcess handles both GET and POST:
 * it reads the request type, course id and video id from request parameters, checks that each is
 * present, and requires a "user" session attribute. It then either stores a playback timestamp or
 * stores a video status through AcademyCourseTrackerDAO. The JSON Response is printed in finally,
 * so every return path still writes a body. The static JSON helpers read the same keys from a JSON
 * request body and return null whenever a value can't be read.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.dao.AcademyCourseTrackerDAO;
import com.renvalor.academy.entity.AcademyCourseTrackerData;
import com.renvalor.academy.entity.AcademyRequestType;
import com.renvalor.academy.entity.VideoStatus;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet implementation class AcademyCourseTrackerServlet
 */
public class AcademyCourseTrackerServlet extends HttpServlet {
	protected static final Logger s_logger = LogManager.getLogger(AcademyCourseTrackerServlet.class);

	public AcademyCourseTrackerServlet() {
		super();
	}
	
	/**
	 * These names are used both as request parameter keys in doProcess and as JSON keys in the
	 * helper methods.
	 */
	public static final	String		REQUEST_TYPE					= "requestType";
	public static final	String		COURSE_ID						= "courseId";
	public static final	String		VIDEO_ID						= "videoId";
	public static final	String		VIDEO_TIMESTAMP					= "videoTimestamp";
	public static final	String		VIDEO_STATUS					= "videoStatus";
	
	public static final String		INVALID_REQUEST_TYPE			= "Sorry! Request type is not valid.";
	public static final String		INVALID_COURSE_ID				= "Sorry! Course id is not valid.";
	public static final String		INVALID_VIDEO_ID				= "Sorry! Video id is not valid.";
	public static final String		INVALID_VIDEO_TIMESTAMP			= "Sorry! Video timestamp is not valid.";
	public static final String		INVALID_VIDEO_STATUS			= "Sorry! Video status is not valid.";
	
	private static final String 	FAILED_MESSAGE 					= "Sorry! Failed to track the video.";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}	
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		
		Gson    gson = new Gson();
		Response res = new Response();
		
		// Declared outside the try block so the IllegalStateException handler can choose its
		// message from it; it is still null if the failure happens before the request type is
		// resolved.
		AcademyRequestType rt	 = null;
		
		try {
			// Get request data
			String requestTypeStr 	  = request.getParameter(REQUEST_TYPE);
			String courseIdStr		  = request.getParameter(COURSE_ID);
			String videoIdStr   	  = request.getParameter(VIDEO_ID);
			
			// Validate request data
			String validationMsg = validateInputs(requestTypeStr, courseIdStr, videoIdStr);
			// Validation checks only that each value is present, not that it is numeric. A
			// courseId of "abc" passes here and then fails in Integer.valueOf with a
			// NumberFormatException, which the generic handler returns as its own message.
			if (validationMsg != null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(validationMsg);
				return;
			}
			
			// getSession() creates a new session when none exists, so a request without a session
			// ends here with a null user.
			User user = (User) request.getSession().getAttribute("user");
			if (user == null) {
				s_logger.info("User doesn't exist in session.");
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MESSAGE);
				return;
			}
			
			// If rt ends up null, the switch below throws NullPointerException, which the generic
			// Exception handler reports.
			rt = AcademyRequestType.lineantValueOf(requestTypeStr);
			
			int userId   = user.getUserId();
			int courseId = Integer.valueOf(courseIdStr);
			int videoId  = Integer.valueOf(videoIdStr);
			
			AcademyCourseTrackerDAO dao = new AcademyCourseTrackerDAO();
			switch (rt) {
				// The timestamp is passed on as the raw parameter string, unparsed. The first
				// update for a user, course and video inserts a row marked IN_PROGRESS; later
				// updates change only that row's timestamp.
				case UPDATE_VTIMESTAMP:
					String timestmap = request.getParameter(VIDEO_TIMESTAMP);
					if (!StringUtil.isValid(timestmap)) {
						res.setStatus(Boolean.FALSE);
						res.setMessage(INVALID_VIDEO_TIMESTAMP);
						return;
					}	
					AcademyCourseTrackerData data = dao.selectByUserCourseVideo(userId, courseId, videoId);
					if (data == null) {		
						// User has started watching this video						
						dao.insert(userId, courseId, videoId, VideoStatus.IN_PROGRESS, timestmap);
						res.setStatus(Boolean.TRUE);
						// This early return skips the shared success line, so status true is set
						// here explicitly.
						return;
					} 						
					
					// Entry exists
					dao.updateVideoTimestamp(userId, courseId, videoId, timestmap);					
					break;
				case UPDATE_VSTATUS:
					String videoStatusStr = request.getParameter(VIDEO_STATUS);
					if (!StringUtil.isValid(videoStatusStr)) {
						res.setStatus(Boolean.FALSE);
						res.setMessage(INVALID_VIDEO_STATUS);
						return;
					}	
					// The status update does not first look up an existing row; what happens when
					// no row exists is up to the DAO.
					VideoStatus videoStatus = VideoStatus.lineantValueOf(videoStatusStr);
					dao.updateVideoStatus(userId, courseId, videoId, videoStatus);
					break;
				default:
					// Any other request type makes no DAO call but still gets status true.
					break;
			}

			res.setStatus(Boolean.TRUE);
		} catch (IllegalStateException ise) {
			s_logger.error("Failed to get video data" + " - " + ExceptionUtil.getDetails(ise));
			res.setStatus(Boolean.FALSE);
			res.setMessage(AcademyRequestType.getError(rt));
		} catch (Exception e) {
			s_logger.error("Failed to get video data" + " - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			// Unlike the other failure paths, this one sends the exception's own message to the
			// client.
			res.setMessage(e.getMessage());
		} finally {
			output.print(gson.toJson(res));
			output.flush();
		}
	}
	
	/**
	 * Reads the whole body, joins its lines with the platform separator and parses the result as a
	 * JSON object. Any failure, such as an empty body (new JSONObject("") throws) or a reader that
	 * is not available, is logged and yields null.
	 */
	private static JSONObject getRequestParam(HttpServletRequest request) {
		JSONObject object = null;
		try {
			// Get data from the request
			String data = request.getReader().lines().collect(
					Collectors.joining(System.lineSeparator()));
			object = new JSONObject(data);
		} catch (Exception e) {
			s_logger.error("Failed to get parameters from the request" + 
					" - " + ExceptionUtil.getDetails(e));
		}
		return object;
	}

	/**
	 * Returns null when json is null or the key is absent; any exception from the lookup is logged
	 * and also yields null. The four getters below follow the same pattern for their keys.
	 */
	private static String getRequestType(JSONObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			return json.has(REQUEST_TYPE) ? json.getString(REQUEST_TYPE) : null;
		} catch (Exception e) {
			s_logger.error("Failed to get request type from the request" + 
					" - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static String getCourseId(JSONObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			return json.has(COURSE_ID) ? json.getString(COURSE_ID) : null;
		} catch (Exception e) {
			s_logger.error("Failed to get course id from the request" + 
					" - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static String getVideoId(JSONObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			return json.has(VIDEO_ID) ? json.getString(VIDEO_ID) : null;
		} catch (Exception e) {
			s_logger.error("Failed to get video id from the request" + 
					" - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static String getVideoTimestamp(JSONObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			return json.has(VIDEO_TIMESTAMP) ? json.getString(VIDEO_TIMESTAMP) : null;
		} catch (Exception e) {
			s_logger.error("Failed to get video timestamp from the request" + 
					" - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static String getVideoStatus(JSONObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			return json.has(VIDEO_STATUS) ? json.getString(VIDEO_STATUS) : null;
		} catch (Exception e) {
			s_logger.error("Failed to get video status from the request" + 
					" - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins. If courseId and videoId are both
	 * missing, INVALID_COURSE_ID is returned. A null return means all three values are present.
	 */
	private static String validateInputs(String requestType, String courseIdStr, String videoIdStr) {
		if (!StringUtil.isValid(requestType)) {
			return INVALID_REQUEST_TYPE;
		}
		
		if (!StringUtil.isValid(courseIdStr)) {
			return INVALID_COURSE_ID;
		}
		
		if (!StringUtil.isValid(videoIdStr)) {
			return INVALID_VIDEO_ID;
		}
		
		return null;
	}
}
