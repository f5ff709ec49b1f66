/*
 * Stores and reads report rows in the yc_report table through plain JDBC. Each method opens its
 * own connection from JDBCConnector and closes it with try-with-resources. The static insert
 * returns the key the database generates, which selectByReportId can later use to load the row
 * back as a Report. selectByOuDeTs finds a row by its three text fields instead, and both lookups
 * pass their result set to map, which builds at most one Report. Failures inside the JDBC blocks
 * are logged and rethrown as an IllegalStateException with a generic message, so callers never see
 * a SQLException.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.entity.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReportDAO {
    public static final Logger s_logger = LogManager.getLogger(YCReportDAO.class);

    //////////////////////////////////// INSERT /////////////////////////////////

    private static String INSERT_YC_REPORT = "INSERT INTO yc_report (user_id, org_id, ou, de, ts) VALUES (?, ?, ?, ?, ?)";

    /**
     * Binds the five values in the same order as the INSERT column list and returns the first
     * generated key column as the new report id.
     */
    public static int insert(int userId, int orgId, String ou, String de, String ts) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_YC_REPORT, Statement.RETURN_GENERATED_KEYS)) {
                // This check runs inside the try, so an invalid ou is caught below like a SQL
                // error and reaches the caller with the generic insert message, not "Ou isn't
                // valid!".
                if (!StringUtil.isValid(ou)) {
                    throw new IllegalStateException("Ou isn't valid!");
                }

                int pos = 1;
                statement.setInt(pos++, userId);
                statement.setInt(pos++, orgId);
                statement.setString(pos++, ou);
                statement.setString(pos++, de);
                statement.setString(pos++, ts);

                //1. insert entry and get the inserted report id which we will return to caller
                statement.execute();

                //2. NOTE: get the generate key
                try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                    // An insert that yields no generated key is treated as failed, and that
                    // exception is also rewrapped by the catch below.
                    if(generatedKeys.next()){
                        return generatedKeys.getInt(1);
                    } else{
                        throw new IllegalStateException("Sorry, couldn't insert the yc report data");
                    }
                }
            }
        } catch (Exception e) {
            // The details go only to the log, and the caller gets a fixed message with no cause
            // attached.
            s_logger.error("Failed to insert yc report data. Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the yc report data");
        }

    }

    //////////////////////////////////// SELECT BY ID /////////////////////////////////

    private static String SELECT_YC_REPORT_BY_REPORT_ID_SQL = "SELECT * from yc_report where yc_report_id = ?";
    /**
     * Returns null rather than throwing when no row has this id. The result set is not closed here
     * but is closed along with the statement when the try block ends.
     */
    public Report selectByReportId(int ycReportId) {
        try(Connection cxn = JDBCConnector.getConnection()){
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_YC_REPORT_BY_REPORT_ID_SQL)){
                int pos = 1;
                statement.setInt(pos++, ycReportId);

                ResultSet resultSet = statement.executeQuery();
                return map(resultSet);

            }
        }catch (Exception e){
            s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve report data");
        }
    }

    //////////////////////////////////// SELECT BY OU, DE, TS /////////////////////////////////

    private static String SELECT_YC_REPORT_BY_OU_DE_TS_SQL = "SELECT * from yc_report where ou = ? AND de = ? AND ts = ?";
    /**
     * All three fields must match exactly. If several rows match, only the first one the database
     * returns is mapped, and null means none matched.
     */
    public Report selectByOuDeTs(String ou, String de, String ts) {
        try(Connection cxn = JDBCConnector.getConnection()){
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_YC_REPORT_BY_OU_DE_TS_SQL)){
                int pos = 1;
                statement.setString(pos++, ou);
                statement.setString(pos++, de);
                statement.setString(pos++, ts);

                ResultSet resultSet = statement.executeQuery();
                return map(resultSet);

            }
        }catch (Exception e){
            s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve report data");
        }
    }

    ///////////////// MAP -> RESULT SET TO OBJECT PROTOTYPE /////////////////////////
    
    protected static Report map(ResultSet resultSet) throws Exception {
        // Only the next row is read, so the cursor must not have been advanced before the call.
        Report report = null;

        // For example, a query matching zero rows skips this block and returns null, while one
        // matching two rows maps the first and ignores the second.
        if (resultSet.next()) {
            report = new Report();
            report.setReportId(resultSet.getInt("yc_report_id"));
            report.setUserId(resultSet.getInt("user_id"));
            report.setOrgId(resultSet.getInt("org_id"));
            report.setOu(resultSet.getString("ou"));
            report.setDe(resultSet.getString("de"));
            report.setTs(resultSet.getString("ts"));
        }

        return report;
    }

    /////////////// DELETE ////////////////////

    private static String DELETE_ALL_REPORT_SQL = "DELETE FROM yc_report";
    /**
     * Removes every row of yc_report, since the statement has no WHERE clause.
     */
    public void delete(){
        //INVOKE THIS TEST BEFORE DELETING
        DBDeleteUtil.canDelete();

        // canDelete runs outside this try, so anything it throws reaches the caller unwrapped and
        // no connection is opened.
        try(Connection cxn = JDBCConnector.getConnection()){
            try(PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REPORT_SQL)){
                statement.execute();
            }
        }catch (Exception e){
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete report data");
        }
    }
}
