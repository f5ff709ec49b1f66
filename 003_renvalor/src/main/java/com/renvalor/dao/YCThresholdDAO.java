/*
 * Reads and writes per-organization threshold rows in the ycc_threshold table through JDBC,
 * opening a fresh connection and prepared statement for each call and closing both with
 * try-with-resources. Rows are keyed by org id and app name. Rows whose app name is NULL are read
 * by the generic-error lookup and reached through the IS comparison in the Global methods. Limits
 * travel as strings in both directions, and map and mapAll turn result rows into YCThreshold
 * objects using the column-name constants. Every method except the generic-error lookup logs a
 * failure and rethrows it as IllegalStateException; that lookup falls back to false instead.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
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

/**
 * Holds no instance state, and each method gets its own connection, so no two calls share a
 * connection.
 */
public class YCThresholdDAO {

    public static final Logger s_logger = LogManager.getLogger(YCThresholdDAO.class);

    /**
     * Column names that map and mapAll read from result rows; each value must equal a column name
     * used in the SQL strings below, spelling of GENERIC_ERROR's column included.
     */
    public static final String ORG_ID = "org_id";
    public static final String APP_NAME = "app_name";
    public static final String GC_PAUSE_TIME = "gc_pause_time";
    public static final String GC_THROUGHPUT = "gc_throughput";
    public static final String CPU_PERCENTAGE = "cpu_percentage";
    public static final String DISK_PERCENTAGE = "disk_percentage";
    public static final String MEMORY_PERCENTAGE = "memory_percentage";
    public static final String GENERIC_ERROR = "genric_error";

    /**
     * Insert the given threshold details
     */
    private static String INSERT_THRESHOLD_DATA_SQL = "INSERT INTO ycc_threshold (org_id, app_name, gc_pause_time, gc_throughput, cpu_percentage, memory_percentage, disk_percentage, genric_error, last_updated) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, now())";

    /**
     * Always inserts a new row, with last_updated taken from the database's now() rather than a
     * bound value, and returns the executeUpdate row count, 1 for the single inserted row. Any
     * failure from connecting through executing is logged with details and rethrown as
     * IllegalStateException, without the original exception attached as its cause.
     */
    public int insert(int OrgId, String appName, String gcPauseTime, String gcThroughput, String cpuPercentage, String memoryPercentage, String diskPercentage, boolean genricError) {
        // Negative org ids are rejected before any connection is opened; zero is accepted.
        if (OrgId < 0) {
            throw new IllegalStateException("Org Id can not be less than 0");
        }

        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_THRESHOLD_DATA_SQL)) {
                statement.setInt(1, OrgId);
                statement.setString(2, appName);
                statement.setString(3, gcPauseTime);
                statement.setString(4, gcThroughput);
                statement.setString(5, cpuPercentage);
                statement.setString(6, memoryPercentage);
                statement.setString(7, diskPercentage);
                statement.setBoolean(8, genricError);
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert threshold data. : " + OrgId + ", " + gcPauseTime + ", " + gcThroughput + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the threshold data");
        }
    }

    /**
     * Retrieve the threshold data
     */
    private static String SELECT_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name = ?";

    /**
     * Returns the mapped row for this org and app, or null when none matches. The SQL compares
     * app_name with =, which under SQL NULL rules never matches a NULL column, so a null appName
     * finds nothing here; selectByOrgIdForGlobal uses IS for that case.
     */
    public YCThreshold selectByOrgId(int orgId, String appName) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(SELECT_THRESHOLD_SQL)) {
                statement.setInt(1, orgId);
                statement.setString(2, appName);
                ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
        }
    }

    /**
     * Retrieve the global threshold data
     */
    private static String SELECT_THRESHOLD_SQL_Global = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name IS ?";

    /**
     * Same flow as selectByOrgId, but the query compares app_name with IS, the SQL form for
     * testing NULL, so it is the variant meant for a null appName where = would match nothing.
     */
    public YCThreshold selectByOrgIdForGlobal(int orgId, String appName) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(SELECT_THRESHOLD_SQL_Global)) {
                statement.setInt(1, orgId);
                statement.setString(2, appName);
                ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
        }
    }

    /**
     * Retrieve the generic error data
     */
    private static String SELECT_GENERIC_ERROR_SQL = "SELECT genric_error from ycc_threshold WHERE org_id = ? AND app_name IS NULL";

    /**
     * Reads only the generic-error flag of the org's row whose app name is NULL. Returns false
     * when no such row exists and also when any error occurs, which is only logged, so callers
     * cannot tell a missing row or a failure from a stored false.
     */
    public Boolean selectGenericErrorByOrgId(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(SELECT_GENERIC_ERROR_SQL)) {
                statement.setInt(1, orgId);
                ResultSet resultSet = statement.executeQuery();
                if (!resultSet.next()) {
                    return Boolean.FALSE;
                }
                // getBoolean yields false when the column holds SQL NULL, so a NULL flag also
                // reads as false.
                return resultSet.getBoolean(GENERIC_ERROR);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    /**
     * Retrieve all the records of a organization
     */
    private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ?";

    /**
     * Returns every row of the org, app-specific rows and NULL-app rows alike, as a list that is
     * empty, not null, when the org has none.
     */
    public List<YCThreshold> select(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_THRESHOLD_SQL)) {
                statement.setInt(1, orgId);
                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
        }
    }

    /**
     * Advances the cursor itself, so it expects a freshly executed ResultSet; each row becomes its
     * own YCThreshold, kept in the order the database returns them.
     */
    public static List<YCThreshold> mapAll(ResultSet resultSet) throws SQLException {
        List<YCThreshold> thresholdList = new ArrayList<>();
        while (resultSet.next()) {
            YCThreshold threshold = new YCThreshold();
            threshold.setOrgId(resultSet.getInt(ORG_ID));
            threshold.setAppName(resultSet.getString(APP_NAME));
            threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
            threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
            threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
            threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
            threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
            threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
            thresholdList.add(threshold);
        }
        return thresholdList;
    }

    /**
     * Unlike mapAll, fills one object and overwrites it on every row, so with several matching
     * rows whichever the database returns last wins: rows A then B yield B's values. Returns null
     * rather than an empty object when there are no rows, which isDataPresent tracks.
     */
    public static YCThreshold map(ResultSet resultSet) throws SQLException {
        YCThreshold threshold = new YCThreshold();
        boolean isDataPresent = Boolean.FALSE;
        while (resultSet.next()) {
            isDataPresent = Boolean.TRUE;
            threshold.setOrgId(resultSet.getInt(ORG_ID));
            threshold.setAppName(resultSet.getString(APP_NAME));
            threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
            threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
            threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
            threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
            threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
            threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
        }
        return isDataPresent ? threshold : null;
    }


    /**
     * Update threshold data
     */
    private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?, disk_percentage = ? WHERE org_id = ? and app_name = ?";

    /**
     * Parameters arrive as pause, throughput, disk, memory, cpu, but slots 3 to 5 take cpu,
     * memory, disk to follow the SET list; updateByOrgIdGlobal takes cpu, memory, disk in that
     * order instead, so callers must check which method they call. Only an existing row changes: a
     * missing org and app pair returns 0 and inserts nothing.
     */
    public int updateByOrgId(String pauseTime, String throughput, String disk, String memory, String cpu, int orgId, String appname) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(UPDATE_THRESHOLD_DATA_SQL)) {
                statement.setString(1, pauseTime);
                statement.setString(2, throughput);
                statement.setString(3, cpu);
                statement.setString(4, memory);
                statement.setString(5, disk);
                statement.setInt(6, orgId);
                statement.setString(7, appname);
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }

    /**
     * Each statement sets one limit column to null for a single org and app row, leaving the other
     * limits and the row itself in place; getSoftDeleteQuery picks among them.
     */
    private static String UPDATE_GC_PAUSE = "UPDATE `ycc_threshold` SET `gc_pause_time` = null WHERE (`org_id` = ? and `app_name` = ?)";
    private static String UPDATE_GC_THROUGHPUT = "UPDATE `ycc_threshold` SET `gc_throughput` = null WHERE (`org_id` = ? and `app_name` = ?)";
    private static String UPDATE_DISK = "UPDATE `ycc_threshold` SET `disk_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
    private static String UPDATE_CPU = "UPDATE `ycc_threshold` SET `cpu_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
    private static String UPDATE_MEMORY = "UPDATE `ycc_threshold` SET `memory_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";

    /**
     * Clears one limit chosen by thresholdSettingType and returns the number of rows changed. The
     * query is chosen before the try block, so an unknown or null type name escapes as the
     * exception Threshold.valueOf throws, not as the IllegalStateException used for database
     * failures.
     */
    public int updateAppSettingsRows(int orgId, String appname, String thresholdSettingType) {
        String softDeleteQuery = getSoftDeleteQuery(thresholdSettingType);
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(softDeleteQuery)) {
                statement.setInt(1, orgId);
                statement.setString(2, appname);
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }

    /**
     * Maps a Threshold constant name, matched exactly and case-sensitively by valueOf, to its
     * column-clearing UPDATE: "CPU_PERCENTAGE" gives UPDATE_CPU. A constant not listed in the
     * switch falls through to null, and a null name makes valueOf throw NullPointerException.
     */
    public String getSoftDeleteQuery(String thresholdSettingType) {

        switch (Threshold.valueOf(thresholdSettingType)) {
            case CPU_PERCENTAGE:
                return UPDATE_CPU;
            case MEMORY_PERCENTAGE:
                return UPDATE_MEMORY;
            case DISK_PERCENTAGE:
                return UPDATE_DISK;
            case GC_MAX_PAUSE_TIME:
                return UPDATE_GC_PAUSE;
            case GC_THROUGHPUT_PERCENTAGE:
                return UPDATE_GC_THROUGHPUT;
        }
        return null;
    }

    /**
     * Update global threshold data
     */
    private static String UPDATE_THRESHOLD_DATA_SQL_GLOBAL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?, disk_percentage = ? WHERE (org_id = ? and app_name IS ?)";

    /**
     * Same SET list as updateByOrgId, but parameters come in column order and app_name is compared
     * with IS, so a null appname targets the row whose app name is NULL. Returns the count of rows
     * changed, 0 when no row matches.
     */
    public int updateByOrgIdGlobal(String pauseTime, String throughput, String cpu, String memory, String disk, int orgId, String appname) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(UPDATE_THRESHOLD_DATA_SQL_GLOBAL)) {
                statement.setString(1, pauseTime);
                statement.setString(2, throughput);
                statement.setString(3, cpu);
                statement.setString(4, memory);
                statement.setString(5, disk);
                statement.setInt(6, orgId);
                statement.setString(7, appname);
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }

    /**
     * Delete the threshold data
     */
    private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM ycc_threshold";

    /**
     * Removes every threshold row of every org. DBDeleteUtil.canDelete runs first and outside the
     * try, so if it throws, the delete never runs and its exception reaches the caller unwrapped.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_SQL)) {
                statement.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data");
        }
    }

    /**
     * Delete the threshold data by org id
     */
    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM ycc_threshold WHERE org_id = ?";

    /**
     * Removes all rows of the org, app-specific and NULL-app alike, and reports no count to the
     * caller.
     */
    public void deleteByOrgId(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, orgId);
                statement.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data by org id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
        }
    }

    /**
     * Delete the threshold data by org id and app name
     */
    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME = "DELETE FROM ycc_threshold WHERE (org_id = ? and app_name = ?)";

    /**
     * Removes only the row for this org and app and returns the count; app_name is compared with
     * =, so a null appname deletes nothing and leaves the NULL-app row in place.
     */
    public int deleteByOrgId(int orgId, String appname) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME)) {
                statement.setInt(1, orgId);
                statement.setString(2, appname);
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data by org id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
        }
    }

}
