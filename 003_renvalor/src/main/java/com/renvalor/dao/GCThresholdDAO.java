/*
 * Stores and reads per-user limits in gc_threshold: a pause time and a throughput between 0 and
 * 100. insert validates its arguments before touching the database and sets last_updated with the
 * database's now(). selectByUserId and select share the column mapping in map and mapAll. Updates
 * and deletes act either on one user_id or on the whole table. Each method opens and closes its
 * own connection through JDBCConnector, and database failures are logged and rethrown as
 * IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.GCThreshold;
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

public class GCThresholdDAO {

    public static final Logger s_logger = LogManager.getLogger(GCThresholdDAO.class);

    private static String INSERT_THRESHOLD_DATA_SQL =
            "INSERT INTO gc_threshold (user_id, pause_time, throughput, last_updated)" +
            " VALUES (?, ?, ?, now())";

    /**
     * The checks run in the order userId, pauseTime, throughput, and only the first failing rule
     * is reported. For example, userId 5, pauseTime 200 and throughput 100 pass, while a
     * throughput of 0 or 100.5 is rejected.
     */
    public void insert(int userId, float pauseTime, float throughput) {
        // Validation throws before any connection is opened, so rejected input never reaches the
        // database.
        if (userId <= 0) {
            throw new IllegalStateException ("User Id can not be less than 0");
        } else if (pauseTime <= 0) {
            throw new IllegalStateException ("Pause Time isn't valid!");
        } else if (throughput <= 0 || throughput > 100) {
            throw new IllegalStateException ("Throughput isn't valid!");
        }
        else {
            try (Connection cxn = JDBCConnector.getConnection();
                 PreparedStatement statement = cxn.prepareStatement(INSERT_THRESHOLD_DATA_SQL)) {
                statement.setInt(1, userId);
                statement.setFloat(2, pauseTime);
                statement.setFloat(3, throughput);
                // Nothing here stops a second row for the same user. If one exists, selectByUserId
                // returns whichever matching row map reads last.
                statement.execute();
            }
            catch(Exception e) {
                s_logger.error("Failed to insert threshold data. : " + userId + ", " + pauseTime + ", " + throughput + ", because of: " + ExceptionUtil.getDetails(e));
                throw new IllegalStateException("Sorry, couldn't insert the threshold data");
            }
        }
    }

    private static String SELECT_THRESHOLD_SQL = "SELECT * from gc_threshold WHERE user_id = ?";

    /**
     * Returns null when the user has no row, because map signals absence that way.
     */
    public GCThreshold selectByUserId(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_THRESHOLD_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();

            return map(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
        }
    }

    private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from gc_threshold";
    /**
     * Returns one entry per row in the table, or an empty list when the table is empty.
     */
    public List<GCThreshold> select() {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_THRESHOLD_SQL)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
        }
    }

    public static List<GCThreshold> mapAll(ResultSet resultSet) throws SQLException {
        List<GCThreshold> thresholdList = new ArrayList<>();
        while (resultSet.next()) {
            GCThreshold threshold = new GCThreshold();
            threshold.setUserId(resultSet.getInt("user_id"));
            threshold.setPauseTimeLimit(resultSet.getFloat("pause_time"));
            threshold.setThroughputLimit(resultSet.getFloat("throughput"));
            thresholdList.add(threshold);
        }
        return thresholdList;
    }

    /**
     * Unlike mapAll, this reuses one object across rows, so later rows overwrite earlier values.
     */
    public static GCThreshold map(ResultSet resultSet) throws SQLException {
        GCThreshold threshold = new GCThreshold();
        // The flag is needed because threshold is created before the loop and would otherwise come
        // back empty instead of null when no row matched.
        boolean isDataPresent = Boolean.FALSE;
        while (resultSet.next()) {
            isDataPresent = Boolean.TRUE;
            threshold.setUserId(resultSet.getInt("user_id"));
            threshold.setPauseTimeLimit(resultSet.getFloat("pause_time"));
            threshold.setThroughputLimit(resultSet.getFloat("throughput"));
        }
        if (isDataPresent == Boolean.TRUE) {
            return threshold;
        }
        return null;
    }

    private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE gc_threshold set pause_time = ?, throughput = ? WHERE user_id = ?";

    /**
     * The arguments are bound in the SQL placeholder order: pauseTime, then throughput, then
     * userId in the WHERE clause. The row count from executeUpdate is discarded, so a user with no
     * row is silently left without one.
     */
    public void updateByUserId(float pauseTime, float throughput, int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(UPDATE_THRESHOLD_DATA_SQL)) {
            statement.setFloat(1, pauseTime);
            statement.setFloat(2, throughput);
            statement.setInt(3, userId);

            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }

    private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM gc_threshold";

    /**
     * Removes every threshold row. DBDeleteUtil.canDelete is called before the connection is
     * opened.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data");
        }
    }

    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";

    /**
     * Deleting for a user who has no row is not treated as an error.
     */
    public void deleteByUserId(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data by user id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
        }
    }
}
