/*
 * Stores and reads per-user API access rows (key, request limit, time period, IP address) in the
 * api_access table over JDBC. Each method opens its own connection and prepared statement in
 * try-with-resources, so calls share only the static SQL strings. insert validates its arguments
 * before touching the database. The two lookups share map, which turns the first row of a result
 * into an APIAccessData or null. Database failures are logged and rethrown as
 * IllegalStateException with a generic message, so callers see one exception type.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIAccessDAO {
    public static final Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

    private static String INSERT_USER_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)";

    /**
     * All checks run before a connection is opened, so bad input never reaches the database.
     * ipAddress is the only argument not checked and is bound as given.
     */
    public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
        if (!StringUtil.isValid(apiKey)) {
            throw new IllegalStateException("API Key isn't valid!");
        }

        // Zero is rejected along with negatives, so the valid range is 1 and up; maxCount and
        // timePeriod follow the same rule.
        if (userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }

        if (maxCount <= 0) {
            throw new IllegalStateException("max count can not be less than 0");
        }

        if (timePeriod <= 0) {
            throw new IllegalStateException("time period can not be less than 0");
        }

        // try-with-resources closes the statement and then the connection, whether the insert
        // succeeds or throws.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, apiKey);
            statement.setInt(3, maxCount);
            statement.setInt(4, timePeriod);
            statement.setString(5, ipAddress);

            statement.execute();
        } catch (Exception e) {
            // The log line leaves out the API key. The original exception is not chained into the
            // thrown one, so its details survive only in this log.
            s_logger.error("Failed to insert api_access. : " + userId + ",  " + maxCount + ", " + timePeriod + ", " + ipAddress + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the api_access");
        }
    }

    private static String SELECT_API_ACCESS_SQL = "SELECT * FROM api_access WHERE api_key = ?";

    /**
     * Any row with a matching api_key is read by map. An unknown key gives null rather than an
     * exception.
     */
    public APIAccessData select(String apiKey) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_API_ACCESS_SQL)) {

            statement.setString(1, apiKey);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet == null) {
                return null;
            }

            // map moves the cursor once, so if several rows shared a key, only the first returned
            // by the database would be used.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    private static String SELECT_API_ACCESS_BY_USER_ID_SQL = "SELECT * FROM api_access WHERE user_id = ?";

    /**
     * Works like select but filters on user_id. If a user has more than one row, only the first
     * one the database returns is mapped.
     */
    public APIAccessData selectAPIAccessByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_API_ACCESS_BY_USER_ID_SQL)) {

            statement.setInt(1, userId);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet == null) {
                return null;
            }

            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve APIAccessData");
        }
    }

    /**
     * Advances the cursor exactly once. With no rows, next() is false and null is returned. With a
     * row, the five columns are copied into a fresh APIAccessData. Exceptions propagate, and the
     * calling select methods wrap them.
     */
    public static APIAccessData map(ResultSet resultSet) throws Exception {
        APIAccessData accessData = null;

        if (resultSet.next()) {
            accessData = new APIAccessData();
            accessData.setApiKey(resultSet.getString("api_key"));
            accessData.setMaxCount(resultSet.getInt("max_count"));
            accessData.setTimePeriod(resultSet.getInt("time_period"));
            accessData.setUserId(resultSet.getInt("user_id"));
            accessData.setIP(resultSet.getString("ip_address"));
        }

        return accessData;
    }

    private static String DELETE_ALL_API_ACCESS_SQL = "DELETE FROM api_access";

    public void delete() {
        // canDelete is called before any connection exists, so an exception from it stops the
        // table-wide delete before anything runs. Its return value is not used.
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_API_ACCESS_SQL)) {

            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";

    /**
     * Unlike insert, userId is not checked here. A value with no rows simply deletes nothing.
     */
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL)) {

            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }
}
