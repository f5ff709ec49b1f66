/*
 * Reads and writes rows of the ac_video table over JDBC. Each public query method takes a new
 * connection from JDBCConnector and closes it through try-with-resources. Inserts go through the
 * five-argument insert, which the entity overload feeds. Reads hand their result set to a static
 * mapper that copies named columns into AcademyVideoData objects. selectAllByCourse also
 * left-joins one user's ac_course_tracker rows, so each video carries that user's progress. A
 * failure inside a query's try block is logged with its details and rethrown as an
 * IllegalStateException with a short user-facing message.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseTrackerData;
import com.renvalor.academy.entity.AcademyVideoData;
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

public class AcademyVideoDAO {
    public static final Logger s_logger = LogManager.getLogger(AcademyVideoDAO.class);
    /**
     * The placeholders run course_id, title, description, url, thumbnail, and insert binds by
     * these positions, so both must change together; video_id, total_duration and presenter are
     * not written by this statement.
     */
    private static final String INSERT_QUERY = "INSERT INTO ac_video (course_id, title, description, url, thumbnail) VALUES (?, ?, ?, ?, ?)";
    
    /**
     * Insert the data into ac_video table.
     * @param videoData
     */
    public void insert(AcademyVideoData videoData) {
        // Passes the entity's fields to the overload below so the same checks apply; a null
        // videoData throws NullPointerException here, before any connection is opened.
        insert(videoData.getCourseId(), videoData.getTitle(), videoData.getDescription(), videoData.getUrl(),videoData.getThumbnail());
    }
    
    /**
     * Insert the data into ac_video table.
     * @param courseId
     * @param title
     * @param description
     * @param url
     * @param thumbnail
     */
    public void insert(int courseId, String title, String description, String url, String thumbnail) {
        // The connection and statement are opened before the checks below, and both are closed on
        // every exit, including those checks' throws.
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY)) {
            // Only zero is rejected as a course id. Each of these three throws is caught by the
            // catch below, so the caller gets the generic insert message and the specific reason
            // reaches only the log.
            if(courseId == 0) {
                throw new IllegalStateException("Course Id isn't valid!");
            }
            
            if(!StringUtil.isValid(title)) {
                throw new IllegalStateException("Video title isn't valid!");
            }
            
            if(!StringUtil.isValid(url)) {
                throw new IllegalStateException("Video URL isn't valid!");
            }

            // description and thumbnail are not checked and are bound as given.
            statement.setInt(1, courseId);
            statement.setString(2, title);
            statement.setString(3, description);
            statement.setString(4, url);
            statement.setString(5, thumbnail);
            statement.execute();
        } catch (Exception e) {
            // The rethrown exception carries no cause, so this log entry is the only record of
            // what went wrong.
            s_logger.error("Failed to insert in ac_video for courseId: " + courseId + " Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert data.");
        }
    }
    
    private static String SELECT_ALL_AC_VIDEO_DATA_SQL = "SELECT * FROM ac_video";
    /**
     * Select all the records from ac_ video table.
     */
    public List<AcademyVideoData> selectAll() {
        // An empty table yields an empty list. mapAll reads every row before the try block closes
        // the statement, and under JDBC that also closes the result set.
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_AC_VIDEO_DATA_SQL)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select all ac_video records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve video data");
        }
    }
    
    /**
     * The user filter sits in the ON clause, not in WHERE, so a video with no tracker row for that
     * user still appears, with NULL tracker columns. Its ? comes first in the text, which fixes
     * the bind order below. The only last_updated column selected is the tracker's.
     */
    private static String SELECT_ALL_AC_VIDEO_DATA_BY_COURSE_SQL = "SELECT acv.video_id, acv.title, acv.description, acv.url, acv.thumbnail, "
            + "acv.course_id, acv.total_duration, acv.presenter, acct.user_id, acct.video_status, acct.video_timestamp, acct.last_updated "
            + "FROM ac_video acv LEFT OUTER JOIN ac_course_tracker acct ON acct.video_id = acv.video_id "
            + "AND acct.user_id = ? WHERE acv.course_id = ? GROUP BY acv.video_id";
    
    /**
     * Select all the records from ac_ video table filtered by a course.
     */
    public List<AcademyVideoData> selectAllByCourse(int courseId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_AC_VIDEO_DATA_BY_COURSE_SQL)) {
            // A zero course id is rejected only after the connection is open, and the catch
            // reports it as the generic retrieval failure; userId is not checked.
            if(courseId == 0) {
                throw new IllegalStateException("Sorry, Course id isn't valid.");
            }
            
            // Index 1 is the user in the join condition and index 2 the course in WHERE; swapping
            // them would match the wrong rows without any error.
            statement.setInt(1, userId);
            statement.setInt(2, courseId);
            ResultSet resultSet = statement.executeQuery();
            return joinMapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select all ac_video records by course id - " + courseId + ", Due to " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve video data");
        }
    }
    
    private static final String DELETE_ALL = "DELETE FROM ac_video";
    
    /**
     * Delete all the videos from ac_video table.
     */
    public void deleteAll() {
        // canDelete runs outside the try block, so anything it throws reaches the caller without
        // being logged or wrapped, and no connection is opened.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {
            // With no WHERE clause this removes every row of ac_video.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete all video - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all videos");
        }
    }
    
    /**
     * Map the result set content into instances of {@link AcademyVideoData}
     * @param resultSet
     * @return
     * @throws SQLException
     */
    public static List<AcademyVideoData> mapAll(ResultSet resultSet) throws SQLException {
        List<AcademyVideoData> academyVideoDataList = new ArrayList<>();
        // Columns are read by name, so the result set must contain all nine or the getter throws
        // SQLException; SQL NULL in an integer column comes back as 0 from getInt.
        while (resultSet.next()) {
            AcademyVideoData academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setDescription(resultSet.getString("description"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            academyVideoDataList.add(academyVideoData);
        }
        return academyVideoDataList;
    }
    
    /**
     * Map the result set content into instances of {@link AcademyVideoData}
     * along with their course tracker data.
     * @param resultSet
     * @return
     * @throws SQLException
     */
    public static List<AcademyVideoData> joinMapAll(ResultSet resultSet) throws SQLException {
        List<AcademyVideoData> academyVideoDataList = new ArrayList<>();
        while (resultSet.next()) {
            AcademyVideoData academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setDescription(resultSet.getString("description"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            // In the joined query this last_updated is the tracker's column, so the video and its
            // tracker get the same value.
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            
            //Set the course tracker data
            AcademyCourseTrackerData trackerData = new AcademyCourseTrackerData();
            // With no matching tracker row, video_status is NULL, getString returns null, and
            // lineantValueOf maps null to a null status.
            String videoStatus = resultSet.getString("video_status");
            trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
            trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
            // A tracker object is attached even with no matching row. For example, a video the
            // user never opened gets userId 0 from getInt on NULL, a null status and a null
            // timestamp.
            trackerData.setUserId(resultSet.getInt("user_id"));
            // Read from acv.video_id, so it is set even when no tracker row matched.
            trackerData.setVideoId(resultSet.getInt("video_id"));
            trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            academyVideoData.setTrackerData(trackerData);
            
            academyVideoDataList.add(academyVideoData);
        }
        return academyVideoDataList;
    }
    
    /**
     * Map the result set content into instance of {@link AcademyVideoData}
     * @param resultSet
     * @return
     * @throws SQLException
     */
    public static AcademyVideoData map(ResultSet resultSet) throws SQLException {
        // Reads at most one row: it returns null for an empty result set and leaves any later rows
        // unread.
        AcademyVideoData academyVideoData = null;
        if (resultSet.next()) {
            academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setDescription(resultSet.getString("description"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));
        }
        return academyVideoData;
    }
}
