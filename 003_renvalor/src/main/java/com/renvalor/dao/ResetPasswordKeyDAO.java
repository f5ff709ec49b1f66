/*
 * Stores numeric password-reset keys against a user id and an app name in reset_password.
 * insertReset adds a row and updateResetKey overwrites the key of matching rows. selectByUserId
 * reads a key back, and deleteReset clears the whole table after calling DBDeleteUtil.canDelete.
 * Lookups and updates match on user_id and app_name together, so one user can hold separate keys
 * for different apps.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordKeyDAO {
    public static final Logger s_logger = LogManager.getLogger(ResetPasswordKeyDAO.class);

    private static String INSERT_RESET_SQL =
            "INSERT INTO reset_password (user_id, reset_key, app_name) VALUES (?, ?, ?)";

    /**
     * Failures are logged and rethrown as an IllegalStateException, so the caller knows the key
     * was not stored.
     */
    public void insertReset(int userId, int resetKey, String appName){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_RESET_SQL)) {
            statement.setInt(1, userId);
            statement.setInt(2, resetKey);
            // appName is part of the match in the update and select statements, so it must be
            // stored exactly as it will later be queried.
            statement.setString(3, appName);
            statement.execute();
        }
        catch(Exception e) {
            s_logger.error("Failed to insert reset key. Exception:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to store reset key");
        }
    }

    private static String UPDATE_RESET_KEY_SQL =
            "UPDATE reset_password set reset_key = ? WHERE user_id = ? AND app_name = ?";

    /**
     * Errors are logged and rethrown here as well. If no row exists for this user and app, nothing is
     * updated and no row is created.
     */
    public void updateResetKey(int userId,int resetKey, String appName){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_RESET_KEY_SQL)) {

            // Bound in placeholder order: the new key first, then the user id and app name used in
            // the WHERE clause.
            statement.setInt(1,resetKey);
            statement.setInt(2, userId);
            statement.setString(3, appName);

            statement.executeUpdate();

        }
        catch (Exception e){
            s_logger.error("Failed to update reset key" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to update reset key");
        }
    }

    private static String SELECT_RESET_KEY_SQL_BY_USER_ID = "SELECT * FROM reset_password WHERE user_id = ? AND app_name = ?";

    /**
     * Returns the key from the first matching row, or 0 when none matches. A stored key of 0
     * therefore looks the same to callers as no row at all.
     */
    public int selectByUserId(int userID, String appName) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_RESET_KEY_SQL_BY_USER_ID)) {
            statement.setInt(1, userID);
            statement.setString(2, appName);

            ResultSet resultSet = statement.executeQuery();
            // If several rows match the user and app, only the first one returned is read, and the
            // query has no ORDER BY to fix which one that is.
            if (resultSet.next()) {
                return resultSet.getInt("reset_key");
            }
            return 0;
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String DELETE_ALL_RESET_SQL = "DELETE FROM reset_password";

    /**
     * Removes the keys of every user and app. DBDeleteUtil.canDelete is called before the
     * connection is opened.
     */
    public void deleteReset() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_RESET_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete reset");
        }
    }
}
