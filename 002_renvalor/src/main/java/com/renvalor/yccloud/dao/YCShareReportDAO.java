/*
 * Reads and writes rows of the yc_report_share table, each of which links a report id to an email
 * address and a sharing type, through plain JDBC. Each query method opens its own connection from
 * JDBCConnector and closes it with try-with-resources, so no connection or statement is shared
 * between calls. Selectors hand their result set to mapAll when every match is wanted, or to map
 * when only the first match (or null) is wanted. Errors inside the JDBC block are logged with
 * ExceptionUtil details and rethrown as IllegalStateException. The two delete methods call
 * DBDeleteUtil.canDelete before opening a connection.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.ShareReport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCShareReportDAO {

    /**
     * Used by every catch block below; only insert logs its arguments, while the other messages
     * carry just the exception details.
     */
    public static final Logger s_logger = LogManager.getLogger(YCShareReportDAO.class);

    /**
     * yc_report_share_id is not supplied here; insert reads it back as a generated key.
     */
    private static String INSERT_YC_REPORT_SHARE = "INSERT INTO yc_report_share (yc_report_id, email_address, sharing_type) VALUES (?, ?, ?)";

    public static int insert(final int ycReportId, final String emailAddress, final String sharingType) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            // RETURN_GENERATED_KEYS asks the driver to keep the key created by this insert;
            // without it getGeneratedKeys would not give the new id back.
            try (final PreparedStatement statement = cxn.prepareStatement(INSERT_YC_REPORT_SHARE, Statement.RETURN_GENERATED_KEYS)) {
                statement.setInt(1, ycReportId);
                statement.setString(2, emailAddress);
                statement.setString(3, sharingType);
                statement.execute();

                try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // Column 1 of the generated keys holds the key created for this row, and
                        // it becomes insert's return value.
                        return generatedKeys.getInt(1);
                    } else {
                        // This exception is thrown inside the try, so the catch below also takes
                        // it: it is logged and replaced by the general insert failure message.
                        throw new IllegalStateException("Sorry, couldn't insert the yc share report data");
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert share report data. ycReportId: " + ycReportId 
                + ", emailAddress: " + emailAddress + ", sharingType: " + sharingType + ". Due to:  " + ExceptionUtil.getDetails(e));
            // Every failure ends here, whether it comes from the connection, the statement or the
            // missing key, so callers see the same message for all of them.
            throw new IllegalStateException("Sorry, couldn't insert the share report data");
        }
    }

    private static String SELECT_YC_SHARE_REPORT_BY_REPORT_ID_SHARE_ID_SQL     = "SELECT * from yc_report_share where yc_report_id = ? AND yc_report_share_id = ?";

    /**
     * Both the report id and the share id must match, so the list is empty, not null, when the
     * share id is unknown or belongs to a different report.
     */
    public List<ShareReport> selectByreportIdShareId(final int ycReportId, final int ycReportShareId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_YC_SHARE_REPORT_BY_REPORT_ID_SHARE_ID_SQL)) {
                statement.setInt(1, ycReportId);
                statement.setInt(2, ycReportShareId);
                // The result set has no try block of its own; closing the statement closes it
                // under JDBC, so mapAll must finish reading before the enclosing block ends.
                final ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    /**
     * Same WHERE clause as SELECT_SHARE_REPORT_BY_REPORT_ID_SQL; the two methods differ only in
     * whether they map all rows or just the first.
     */
    private static String SELECT_YC_SHARE_REPORT_BY_REPORT_ID_SQL = "SELECT * from yc_report_share where yc_report_id = ?";

    /**
     * Returns every share row of the report through mapAll, or an empty list when the report has
     * none.
     */
    public static List<ShareReport> selectByReportId(final int ycReportId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_YC_SHARE_REPORT_BY_REPORT_ID_SQL)) {
                statement.setInt(1, ycReportId);
				final ResultSet resultSet = statement.executeQuery();
				 return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String SELECT_SHARE_REPORT_BY_REPORT_ID_SQL    = "SELECT * from yc_report_share where yc_report_id = ?";

    /**
     * Uses map, so only the first matching row is returned and null is returned when none match;
     * with no ORDER BY, the database decides which row comes first.
     */
    public static ShareReport selectReportByReportId(final int ycReportId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_SHARE_REPORT_BY_REPORT_ID_SQL)) {
                statement.setInt(1, ycReportId);
                final ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String SELECT_YC_SHARE_REPORT_BY_REPORT_SHARE_ID_SQL = "SELECT * from yc_report_share where yc_report_share_id = ?";

    /**
     * Looks up one share row by its own id and returns null when no row has that id.
     */
    public static ShareReport selectByReportShareId(final int shareReportId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_YC_SHARE_REPORT_BY_REPORT_SHARE_ID_SQL)) {
                statement.setInt(1, shareReportId);
                final ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String SELECT_SHARE_REPORT_BY_REPORT_ID_AND_SHARING_TYPE_SQL    = "SELECT * from yc_report_share where yc_report_id = ? and sharing_type = ?";

    /**
     * A report with several shares of the same sharing type yields only the first row found; null
     * means no share of that type exists for the report.
     */
    public static ShareReport selectReportByReportIdAndSharingType(final int ycReportId, final String sharingType) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_SHARE_REPORT_BY_REPORT_ID_AND_SHARING_TYPE_SQL)) {
                statement.setInt(1, ycReportId);
                statement.setString(2, sharingType);
                final ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String SELECT_YC_SHARE_REPORT_BY_REPORT_SHARE_ID_EMAIL_ID_SQL = "SELECT * from yc_report_share where yc_report_share_id = ? AND email_address = ?";

    /**
     * Returns null both when the share id is unknown and when that share holds a different email
     * address.
     */
    public ShareReport selectByReportShareIdEmailId(final int shareReportId, final String emailId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_YC_SHARE_REPORT_BY_REPORT_SHARE_ID_EMAIL_ID_SQL)) {
                statement.setInt(1, shareReportId);
                statement.setString(2, emailId);
                final ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String SELECT_YC_SHARE_REPORT_BY_REPORT_ID_EMAIL_ID_SQL = "SELECT * from yc_report_share where yc_report_id = ? AND email_address = ?";

    /**
     * Unlike selectByReportShareIdEmailId, this keys on the report id and returns every matching
     * row, so the same address shared twice on one report gives two elements.
     */
    public List<ShareReport> selectByReportIdEmailId(final int ycReportId, final String emailId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(SELECT_YC_SHARE_REPORT_BY_REPORT_ID_EMAIL_ID_SQL)) {
                statement.setInt(1, ycReportId);
                statement.setString(2, emailId);
                final ResultSet resultSet = statement.executeQuery();
                 return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select share report by report id and email id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve share report data");
        }
    }

    private static String UPDATE_SHARE_REPORT_SQL_BY_EMAIL_ID = "UPDATE yc_report_share set email_address = ?  WHERE yc_report_share_id = ?";

    /**
     * Note the parameter order: the new address comes first and the share id second, matching the
     * placeholders in the SQL. The result is the executeUpdate row count, which is 0 when no row
     * has that share id.
     */
    public int updateEmailIdBySharedId(final String emailId, final int sharedId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(UPDATE_SHARE_REPORT_SQL_BY_EMAIL_ID)) {
                statement.setString(1, emailId);
                statement.setInt(2, sharedId);

                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update email address column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't email address column");
        }
    }

    private static String UPDATE_REPORT_SQL_BY_EMAIL_ID = "UPDATE yc_report_share set email_address = ?  WHERE yc_report_id = ?";

    /**
     * Overwrites the address on every share row of the report. For example, a report with three
     * shares returns 3, and all three rows now hold emailId.
     */
    public int updateEmailIdByReportId(final String emailId, final int reportId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(UPDATE_REPORT_SQL_BY_EMAIL_ID)) {
                statement.setString(1, emailId);
                statement.setInt(2, reportId);

                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update email address column by reportId " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update email address column by reportId");
        }
    }

    private static String UPDATE_REPORT_SQL_BY_SHARING_TYPE = "UPDATE yc_report_share set sharing_type = ?  WHERE yc_report_id = ?";

    /**
     * Like updateEmailIdByReportId, this changes every share row of the report at once and returns
     * how many rows were changed, or 0 when the report has none.
     */
    public int updateSharingTypeByReportId(final String sharingType, final int reportId) {
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(UPDATE_REPORT_SQL_BY_SHARING_TYPE)) {
                statement.setString(1, sharingType);
                statement.setInt(2, reportId);

                return statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update sharing type column by reportId " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update sharing type column by reportId");
        }
    }

    /**
     * Turns every remaining row into a ShareReport and returns an empty list when there are none.
     * It reads yc_report_share_id, yc_report_id, email_address and sharing_type.
     */
    public static List<ShareReport> mapAll(final ResultSet resultSet) throws Exception {
        final List<ShareReport> shareReports = new ArrayList<>();

        // Each pass reads the cursor's current row, so a result set that was already advanced by
        // the caller yields only the rows after that point.
        while (resultSet.next()) {
            final ShareReport shareReport = new ShareReport();
            // Under JDBC, getInt returns 0 for a SQL NULL, so a missing id shows up as 0 rather
            // than null.
            shareReport.setShareReportId(resultSet.getInt("yc_report_share_id"));
            shareReport.setYcReportId(resultSet.getInt("yc_report_id"));
            shareReport.setEmailAddress(resultSet.getString("email_address"));
            // getString returns null for SQL NULL, so email address and sharing type may be null
            // on the entity.
            shareReport.setSharingType(resultSet.getString("sharing_type"));
            shareReports.add(shareReport);
        }
        
        return shareReports;
    }

    /**
     * Reads at most one row and returns null when the query matched nothing. Any further rows are
     * left unread, so the selectors that use it return only the first match. Like mapAll, it
     * also fills shareReportId from yc_report_share_id.
     */
    protected static ShareReport map(final ResultSet resultSet) throws Exception {
        ShareReport shareReport = null;

        // Only a single next() call is made, so the cursor stays on the first row afterwards.
        if (resultSet.next()) {
            shareReport = new ShareReport();
            shareReport.setShareReportId(resultSet.getInt("yc_report_share_id"));
            shareReport.setYcReportId(resultSet.getInt("yc_report_id"));
            shareReport.setEmailAddress(resultSet.getString("email_address"));
            shareReport.setSharingType(resultSet.getString("sharing_type"));
        }

        return shareReport;
    }

    private static String DELETE_ALL_SHARE_REPORT_BY_REPORT_ID_SQL = "DELETE FROM yc_report_share where yc_report_id = ?";

    /**
     * canDelete runs before the try, so anything it throws reaches the caller without being logged
     * or wrapped here.
     */
    public void deleteByReportId(final int reportId) {
        DBDeleteUtil.canDelete();
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SHARE_REPORT_BY_REPORT_ID_SQL)) {
                statement.setInt(1, reportId);

                // execute's return value and the number of deleted rows are discarded, so a report
                // with no shares passes silently.
                statement.execute();
            }
        } catch (Exception ex) {
            s_logger.error("Failed to delete records: "+ ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete all share report data");
        }
    }

    /**
     * With no WHERE clause, this statement removes every row of yc_report_share.
     */
    private static String DELETE_ALL_SHARE_REPORT_SQL = "DELETE FROM yc_report_share";

    /**
     * Removes all share rows for all reports; canDelete is called first, outside the try, exactly
     * as in deleteByReportId.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (final Connection cxn = JDBCConnector.getConnection()) {
            try (final PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SHARE_REPORT_SQL)) {
                statement.execute();
            }
        } catch (Exception ex) {
            s_logger.error("Failed to delete records: "+ ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete all share report data");
        }
    }
}
