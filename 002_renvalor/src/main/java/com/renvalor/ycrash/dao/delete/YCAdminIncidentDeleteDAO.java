/*
 * Manages yc_admin_incident_delete rows, which hold an org's delete frequency, who configured it,
 * when it was configured, and an active flag. Inserts only log their failures. Reads and updates
 * log the failure and then throw an IllegalStateException with a generic message, without the
 * original exception as its cause. Both update methods change every row that matches the org ID.
 */
package com.renvalor.ycrash.dao.delete;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAdminIncidentDeleteDAO {
    public static final Logger s_logger = LogManager.getLogger(YCAdminIncidentDeleteDAO.class);

    private static String INSERT_DELETE_DURATION = "INSERT INTO yc_admin_incident_delete (org_id, delete_frequency, who_configured, when_configured, is_active) " +
                                                    "VALUES (?, ?, ?, ?, ?)";

    /**
     * whenConfigured is stored as the given string, without parsing. A failure is logged and
     * swallowed, so a missing row after this call is the only sign that it failed.
     */
    public void insert(int orgId, int deleteFrequency, int whoConfigured, String whenConfigured, boolean isActive) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_DELETE_DURATION);) {
            statement.setInt(1, orgId);
            statement.setInt(2, deleteFrequency);
            statement.setInt(3, whoConfigured);
            statement.setString(4, whenConfigured);
            statement.setBoolean(5, isActive);
            statement.execute();
        }
        catch (Exception e) {
            s_logger.error("Failed to insert duration data. Due to:  " + ExceptionUtil.getDetails(e));
        }
    }
    // Returns the YCAdminIncidentDelete configured for the given org, or null if none.
    private static String SELECT_ALL_SQL_BY_ORGID = "SELECT * from yc_admin_incident_delete where org_id = ?";
    /**
     * When several rows share the org ID, only the first one the database returns is mapped; the
     * query has no ORDER BY, so which row comes first is not fixed.
     */
    public YCAdminIncidentDelete selectByOrgId(int orgId) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL_BY_ORGID);) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve yc_admin_incident_delete data");
        }
    }
    private static String SELECT_ALL_SQL = "SELECT * from yc_admin_incident_delete";
    /**
     * Returns an empty list when there are no rows; a failure throws instead of returning null.
     */
    public List<YCAdminIncidentDelete> selectAll() {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL);) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve yc_admin_incident_delete data");
        }
    }
    /**
     * Maps the same columns as map below, so a column change has to be made in both methods.
     */
    protected static List<YCAdminIncidentDelete> mapAll(ResultSet resultSet) throws Exception {
        List<YCAdminIncidentDelete> frequencyList = new ArrayList<>();
        while (resultSet.next()) {
            YCAdminIncidentDelete ycAdminIncidentDelete = new YCAdminIncidentDelete();
            ycAdminIncidentDelete.setDeletIncidentId(resultSet.getInt("delete_incident_id"));
            ycAdminIncidentDelete.setOrgId(resultSet.getInt("org_id"));
            ycAdminIncidentDelete.setDeleteFrequency(resultSet.getInt("delete_frequency"));
            ycAdminIncidentDelete.setWhoConfigured(resultSet.getInt("who_configured"));
            ycAdminIncidentDelete.setWhenConfigured(resultSet.getString("when_configured"));
            ycAdminIncidentDelete.setActive(resultSet.getBoolean("is_active"));
            frequencyList.add(ycAdminIncidentDelete);
        }
        return frequencyList;
    }
    /**
     * Advances the cursor once, so any further rows are ignored.
     */
    protected static YCAdminIncidentDelete map(ResultSet resultSet) throws Exception {
        YCAdminIncidentDelete ycAdminIncidentDelete = null;
        if (resultSet.next()) {
            ycAdminIncidentDelete = new YCAdminIncidentDelete();
            ycAdminIncidentDelete.setDeletIncidentId(resultSet.getInt("delete_incident_id"));
            ycAdminIncidentDelete.setOrgId(resultSet.getInt("org_id"));
            ycAdminIncidentDelete.setDeleteFrequency(resultSet.getInt("delete_frequency"));
            ycAdminIncidentDelete.setWhoConfigured(resultSet.getInt("who_configured"));
            ycAdminIncidentDelete.setWhenConfigured(resultSet.getString("when_configured"));
            ycAdminIncidentDelete.setActive(resultSet.getBoolean("is_active"));
        }
        return ycAdminIncidentDelete;
    }

    private static String UPDATE_DELETE_FREQUENCY_SQL_BY_USERID = "UPDATE yc_admin_incident_delete set delete_frequency = ?  WHERE org_id = ?";
    /**
     * Returns the number of rows updated, which is 0 when the org has no configuration row.
     */
    public int updateDeleteFrequencyByorgId(int deleteFrequency, int orgId) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(UPDATE_DELETE_FREQUENCY_SQL_BY_USERID);){
            // The check runs inside the try, after the connection is opened. Its exception is
            // caught below and replaced, so for orgId 0 the caller sees "couldn't update delete
            // frequency", not "Org Id isn't valid!".
            if(orgId <= 0){
                throw new IllegalStateException("Org Id isn't valid!");
            }
            statement.setInt(1, deleteFrequency);
            statement.setInt(2, orgId);
            return statement.executeUpdate();
        }
        catch (Exception e) {
            s_logger.error("Failed to update delete frequency" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update delete frequency");
        }
    }

    private static String UPDATE_IS_ACTIVE_SQL_BY_USERID = "UPDATE yc_admin_incident_delete set is_active = ?  WHERE org_id = ?";
    /**
     * Sets the active flag on every row for the org and returns the number of rows changed.
     */
    public int updateStatusByorgId(boolean isActive, int orgId) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_ACTIVE_SQL_BY_USERID);){
            // As in the frequency update, the invalid-org exception is caught and rethrown with
            // the generic status message.
            if(orgId <= 0){
                throw new IllegalStateException("Org Id isn't valid!");
            }
            statement.setBoolean(1, isActive);
            statement.setInt(2, orgId);
            return statement.executeUpdate();
        }
        catch (Exception e) {
            s_logger.error("Failed to update status of yc_admin_incident_delete" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update status");
        }
    }
}
