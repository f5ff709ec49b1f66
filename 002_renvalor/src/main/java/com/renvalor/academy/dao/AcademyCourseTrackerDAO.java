/*
 * Records each user's progress through course videos in ac_course_tracker, with rows addressed by
 * user, course and video ids and holding a status and a playback timestamp. A row is inserted
 * first, then moved forward with updateVideoTimestamp and updateVideoStatus, which touch only the
 * matching row and stamp last_updated with the database's NOW(); selectByUserCourseVideo reads it
 * back. Every method opens its own connection, checks its arguments inside the try, and turns any
 * failure into a logged IllegalStateException with a generic message.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseTrackerData;
import com.renvalor.academy.entity.VideoStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyCourseTrackerDAO {
	
	/** Static variable *************************************************************************************************************************/
	
	protected final static Logger s_logger = LogManager.getLogger(AcademyCourseTrackerDAO.class);
	
	/** Insert *****************************************************************************************************************************/
	
	private static final String INSERT_COURSE_TRACKER = "INSERT INTO ac_course_tracker (user_id, course_id, video_id, video_status, video_timestamp) VALUES (?, ?, ?, ?, ?)";
	
	public void insert(AcademyCourseTrackerData trackerData) {
		insert(trackerData.getUserId(), trackerData.getCourseId(), trackerData.getVideoId(), trackerData.getVideoStatus(), trackerData.getVideoTimestamp());
	}

	/**
	 * Ids are rejected only when exactly zero, so negatives reach the table; the timestamp must
	 * pass StringUtil.isValid while the status may be null. Because these checks sit inside the
	 * try, a rejected argument surfaces as the generic "couldn't insert data" error, with the real
	 * reason only in the log.
	 */
	public void insert(int userId, int courseId, int videoId, VideoStatus videoStatus, String videoTimestamp) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_COURSE_TRACKER);) {

			if (userId == 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (courseId == 0) {
				throw new IllegalStateException("Course Id isn't valid!");
			}
			if (videoId == 0) {
				throw new IllegalStateException("Video Id isn't valid!");
			}
			if (!StringUtil.isValid(videoTimestamp)) {
				throw new IllegalStateException("Video Timestamp isn't valid!");
			}
			
			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			statement.setInt(3, videoId);
			
			// A null status is bound as SQL NULL instead of calling toString on it; otherwise the
			// enum's toString text is stored, and map later hands that text to
			// VideoStatus.lineantValueOf.
			if(videoStatus == null) {
				statement.setString(4, null);
			}else {
				statement.setString(4, videoStatus.toString());
			}
			
			statement.setString(5, videoTimestamp);

			statement.execute();

		} catch (Exception e) {
			// Every argument goes into the log so a failed insert can be traced to its exact
			// values.
			s_logger.error("Failed to insert in ac_course_tracker. userId: " + userId + ", courseId: " + courseId + ", videoId: " + videoId + ", videoStatus: " + videoStatus +  ", videoTimestamp: " + videoTimestamp +  ". Due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert data.");
		}
	}

	/** Update *****************************************************************************************************************************/
	private static final String UPDATE_VIDEO_TIMESTAMP = "UPDATE ac_course_tracker set video_timestamp = ?, last_updated = NOW() WHERE user_id = ? AND course_id = ? AND video_id = ?";
	
	/**
	 * Returns the number of rows changed: for example user 5, course 2, video 9 with no tracker
	 * row yet gives 0 and no exception, so callers must check the count or insert first. Here
	 * userId must be positive, unlike insert, while course and video ids are refused only at zero.
	 */
	public int updateVideoTimestamp(int userId, int courseId, int videoId, String videoTimestamp) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_VIDEO_TIMESTAMP); ){

			if (userId <= 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (courseId == 0) {
				throw new IllegalStateException("Course Id isn't valid!");
			}
			if (videoId == 0) {
				throw new IllegalStateException("Video Id isn't valid!");
			}
			if (!StringUtil.isValid(videoTimestamp)) {
				throw new IllegalStateException("Video Timestamp isn't valid!");
			}
			
			// Bind order follows the SQL text: the new value first, then the three WHERE keys.
			statement.setString(1, videoTimestamp);
			statement.setInt(2, userId);
			statement.setInt(3, courseId);
			statement.setInt(4, videoId);

			return statement.executeUpdate();

		} catch (Exception e) {
			s_logger.error("Failed to update videoTimestamp for userId:" + userId + ", courseId: " + courseId+", videoId: " + videoId + ", Due to " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update video timestamp.");
		}
	}	
	
	private static final String UPDATE_VIDEO_STATUS = "UPDATE ac_course_tracker set video_status = ?, last_updated = NOW() WHERE user_id = ? AND course_id = ? AND video_id = ?";

	/**
	 * Same shape as updateVideoTimestamp, but a null status is refused rather than written as
	 * NULL; a return of 0 likewise means no matching row.
	 */
	public int updateVideoStatus(int userId, int courseId, int videoId, VideoStatus videoStatus) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_VIDEO_STATUS);) {

			if (userId <= 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (courseId == 0) {
				throw new IllegalStateException("Course Id isn't valid!");
			}
			if (videoId == 0) {
				throw new IllegalStateException("Video Id isn't valid!");
			}
			if (videoStatus == null) {
				throw new IllegalStateException("Video Status isn't valid!");
			}
			
			statement.setString(1, videoStatus.toString());
			statement.setInt(2, userId);
			statement.setInt(3, courseId);
			statement.setInt(4, videoId);

			return statement.executeUpdate();

		} catch (Exception e) {
			s_logger.error("Failed to update videoStatus for userId:" + userId + ", courseId: " + courseId+", videoId: " + videoId + ", Due to " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update video status.");
		}
	}	
	
	/** Select *****************************************************************************************************************************/
	private static final String SELECT_BY_USER_COURSE_VIDEO = "SELECT * FROM ac_course_tracker WHERE user_id = ? AND course_id = ? AND video_id = ?";

	/**
	 * Returns the first matching row as an entity, or null when nothing matches, so callers must
	 * null-check; a database or argument failure throws instead, which lets callers tell "no
	 * progress yet" apart from an error.
	 */
	public AcademyCourseTrackerData selectByUserCourseVideo(int userId, int courseId, int videoId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_COURSE_VIDEO);) {

			if (userId <= 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (courseId == 0) {
				throw new IllegalStateException("Course Id isn't valid!");
			}
			if (videoId == 0) {
				throw new IllegalStateException("Video Id isn't valid!");
			}
			
			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			statement.setInt(3, videoId);
			
			ResultSet resultSet = statement.executeQuery();

			return map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve User");
		}
	}
	
	/** Delete ****************************************************************************************************************************/

	private static final String DELETE_ALL = "DELETE FROM ac_course_tracker";

	public void deleteAll() {

		// The guard runs first, so anything it throws stops the delete before a connection is
		// opened.
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(DELETE_ALL);) {

			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete all course tracker data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all course tracker data");
		}
	}
	
	/** Mapper  *****************************************************************************************************************************/
	
	private static List<AcademyCourseTrackerData> mapAll(ResultSet resultSet) throws SQLException {

		List<AcademyCourseTrackerData> trackerDataList = new ArrayList<AcademyCourseTrackerData>();

		while (resultSet.next()) {
			AcademyCourseTrackerData trackerData = new AcademyCourseTrackerData();
			trackerData.setCourseTrackerId(resultSet.getInt("course_tracker_id"));
			trackerData.setUserId(resultSet.getInt("user_id"));
			trackerData.setCourseId(resultSet.getInt("course_id"));
			trackerData.setVideoId(resultSet.getInt("video_id"));
			String videoStatus = resultSet.getString("video_status");
			trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
			trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
			trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			trackerDataList.add(trackerData);
		}

		return trackerDataList;
	}
	
	/**
	 * Advances the cursor once and maps only that row, so any further rows from the query are
	 * ignored. A NULL video_status column arrives as a null string and is passed unchanged to
	 * VideoStatus.lineantValueOf, and last_updated is read as a java.sql.Timestamp.
	 */
	private static AcademyCourseTrackerData map(ResultSet resultSet) throws SQLException {

		AcademyCourseTrackerData trackerData = null;
		if (resultSet.next()) {
			trackerData = new AcademyCourseTrackerData();
			trackerData.setCourseTrackerId(resultSet.getInt("course_tracker_id"));
			trackerData.setUserId(resultSet.getInt("user_id"));
			trackerData.setCourseId(resultSet.getInt("course_id"));
			trackerData.setVideoId(resultSet.getInt("video_id"));
			String videoStatus = resultSet.getString("video_status");
			trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
			trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
			trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
		}

		return trackerData;
	}	
}
