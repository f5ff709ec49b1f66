/*
 * Stores, lists and wipes course rows in the ac_course table through JDBC, opening a new
 * connection and prepared statement per call and closing both with try-with-resources. Each public
 * operation logs a failure with its details and rethrows it as an IllegalStateException with a
 * generic message, so callers never receive a SQLException. Reads go through mapAll, which turns
 * each result row into an AcademyCourseData.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseData;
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

public class AcademyCourseDAO {
	
	/** Static variable *************************************************************************************************************************/
	
	public static final Logger s_logger = LogManager.getLogger(AcademyCourseDAO.class);
	
	/** Insert ****************************************************************************************************************************/

	private static final String INSERT_QUERY = "INSERT INTO ac_course (title, description, price) VALUES (?, ?, ?)";	

	/**
	 * Only title, description and price are sent; the entity's course id is not part of the
	 * insert.
	 */
	public void insert(AcademyCourseData courseData) {
		insert(courseData.getTitle(), courseData.getDescription(), courseData.getPrice());
	}

	public void insert(String title, String description, int price) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY);) {

			// This check sits inside the try, so its message reaches only the log and the caller
			// gets the generic insert failure.
			if (!StringUtil.isValid(title)) {
				throw new IllegalStateException("Video title isn't valid!");
			}

			statement.setString(1, title);
			statement.setString(2, description);
			statement.setInt(3, price);

			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to insert in ac_course " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert data.");
		}
	}

	/** Select ****************************************************************************************************************************/

	private static String SELECT_ALL_AC_COURSE_DATA_SQL = "SELECT * FROM ac_course";

	public List<AcademyCourseData> selectAll() {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_AC_COURSE_DATA_SQL);) {
			ResultSet resultSet = statement.executeQuery();
			// The ResultSet is not in the resource list; closing the statement at the end of the
			// try also closes it under JDBC rules, so mapAll must finish reading first.
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve ac_course data");
		}
	}

	/**
	 * Reads every row from the cursor's current position by column name, so any query passed in
	 * must expose course_id, title, description and price; an empty result gives an empty list,
	 * never null.
	 */
	public static List<AcademyCourseData> mapAll(ResultSet resultSet) throws SQLException {

		List<AcademyCourseData> academyCourseDatas = new ArrayList<AcademyCourseData>();

		while (resultSet.next()) {
			AcademyCourseData academyCourseData = new AcademyCourseData();
			academyCourseData.setCourseId(resultSet.getInt("course_id"));
			academyCourseData.setDescription(resultSet.getString("description"));
			academyCourseData.setTitle(resultSet.getString("title"));
			academyCourseData.setPrice(resultSet.getInt("price"));

			academyCourseDatas.add(academyCourseData);
		}

		return academyCourseDatas;
	}

	/** Delete ****************************************************************************************************************************/
	private static final String DELETE_ALL = "DELETE FROM ac_course";
	
	public void deleteAll() {
		
		// The guard runs first, so anything it throws stops the delete before a connection is
		// opened.
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(DELETE_ALL);) {

			// No WHERE clause, so every course row is removed.
			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete all courses - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all courses");
		}
	}
}
