/*
 * Inserts, updates, reads and clears rows of the ac_user_course table, which pairs a user id and a
 * course id with a cert_enabled flag. Each public method opens its own connection from
 * JDBCConnector inside try-with-resources. Any failure, including the method's own argument
 * checks, becomes a logged IllegalStateException with a generic message. Reads go through the
 * public static map, which keeps only the first row; mapAll collects every row but is not called
 * within this class.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyUserCourseData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyUserCourseDAO {

    public static final Logger s_logger = LogManager.getLogger(AcademyUserCourseDAO.class);

    /**
     * last_updated is not in the column list, so this insert leaves it to the table definition.
     * Only the update statement stamps it, with NOW().
     */
    private static final String INSERT_QUERY = "INSERT INTO ac_user_course (user_id, course_id, cert_enabled) VALUES (?, ?, ?)";
    private static final String UPDATE_CERT_ENABLE_STATUS = "UPDATE ac_user_course set cert_enabled = ?, last_updated = NOW() WHERE user_id = ? AND course_id = ?";

    /**
     * Unpacks the entity and delegates, so the same positive-id checks apply. A null argument
     * fails with NullPointerException before any connection is opened.
     */
    public void insert(AcademyUserCourseData userCourseData) {
        insert(userCourseData.getUserId(), userCourseData.getCourseId(), userCourseData.isCertEnabled());
    }

    /**
     * Both ids must be positive. Because the checks run inside the try block, a zero or negative
     * id is logged and rethrown as the generic insert message.
     */
    public void insert(int userId, int courseId, boolean certEnabled) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY))
        {

            if (userId <= 0){
                throw new IllegalStateException("User Id can not be less than 0");
            }
            if (courseId <= 0){
                throw new IllegalStateException("Course Id can not be less than 0");
            }
            statement.setInt(1, userId);
            statement.setInt(2, courseId);
            statement.setBoolean(3, certEnabled);
            statement.execute();
        }catch (Exception e) {
            s_logger.error("Failed to insert in ac_user_course "+ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert data.");
        }
    }

    /**
     * Sets cert_enabled for the user and course pair and returns the number of rows changed, 0
     * when the pair has no row. userId must be positive, but only courseId 0 is rejected, so a
     * negative course id reaches the query.
     */
    public int updateCertificateStatus(boolean certEnabled, int userId, int courseId){

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_CERT_ENABLE_STATUS))
        {
            if(userId <= 0){
                throw new IllegalStateException("User Id isn't valid!");
            }

            if(courseId == 0){
                throw new IllegalStateException("Course Id isn't valid!");
            }
            statement.setBoolean(1, certEnabled);
            statement.setInt(2, userId);
            statement.setInt(3, courseId);
            return statement.executeUpdate();

        }catch (Exception e) {
            s_logger.error("Failed to update certificate status for userId:"+userId+", courseId: "+courseId+", Due to "+ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update certificate status.");
        }
    } 

    private static String SELECT_ALL_USER_COURSE_DATA_SQL = "SELECT * FROM ac_user_course where user_id = ? AND course_id = ?";

    private static final String DELETE_ALL = "DELETE FROM ac_user_course";

    /**
     * Reads the row for this user and course through map, returning null when there is none.
     * Neither id is checked before querying.
     */
    public AcademyUserCourseData selectByUserId(int userId, int courseId){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_COURSE_DATA_SQL))
        {
            statement.setInt(1, userId);
            statement.setInt(2, courseId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        }catch (Exception e) {
            s_logger.error("Failed to select all ac_user_course records "+ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user course data");
        }
    }

    public void deleteAll() {
        // Runs before the connection opens. Its return value is not used, so only an exception
        // from it can stop the delete.
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)){

            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete all ac_user_course data - "+ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all user course data");
        }
    }

    /**
     * Builds one entity per remaining row, in result order, and returns an empty list when none
     * remain.
     */
    public static List<AcademyUserCourseData> mapAll(ResultSet resultSet) throws SQLException {

        List<AcademyUserCourseData> academyUserCourseList = new ArrayList<>();

        while (resultSet.next()) {

            AcademyUserCourseData academyUserCourseData = new AcademyUserCourseData();

            academyUserCourseData.setAcUserCourseId(resultSet.getInt("ac_user_course_id"));
            academyUserCourseData.setCourseId(resultSet.getInt("course_id"));
            academyUserCourseData.setUserId(resultSet.getInt("user_id"));
            academyUserCourseData.setCertEnabled(resultSet.getBoolean("cert_enabled"));
            academyUserCourseData.setLastUpdated(resultSet.getTimestamp("last_updated"));

            academyUserCourseList.add(academyUserCourseData);
        }
        return academyUserCourseList;
    }

    /**
     * Unlike mapAll, advances the cursor at most once. It returns null for an empty result and the
     * first row otherwise, leaving later rows unread, whereas AcademyPaymentDAO.map keeps the last
     * row.
     */
    public static AcademyUserCourseData map(ResultSet resultSet) throws SQLException {
        AcademyUserCourseData academyUserCourseData = null;
        if (resultSet.next()) {

            academyUserCourseData = new AcademyUserCourseData();

            academyUserCourseData.setAcUserCourseId(resultSet.getInt("ac_user_course_id"));
            academyUserCourseData.setCourseId(resultSet.getInt("course_id"));
            academyUserCourseData.setUserId(resultSet.getInt("user_id"));
            academyUserCourseData.setCertEnabled(resultSet.getBoolean("cert_enabled"));
            academyUserCourseData.setLastUpdated(resultSet.getTimestamp("last_updated"));
        }
        return academyUserCourseData;
    }
}
