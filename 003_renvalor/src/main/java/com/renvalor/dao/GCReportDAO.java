/*
 * Reads the gc_report rows of one user and turns them into GCReport objects.
 * selectAllReportsByUserId opens a connection from JDBCConnector, binds the user id and passes the
 * result set to mapAll. mapAll builds one object per row and keeps the order the query returns,
 * which puts the newest uploaded_date first. map reads the same columns but yields a single
 * object, which suits queries expected to match one row. Failures while querying or mapping are
 * logged and reach callers as an IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReportDAO {
    public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);

    /**
     * The only parameter is the user id. The descending sort on uploaded_date puts the most recent
     * upload at index 0 of the returned list.
     */
    private static String SELECT_ALL_USER_REPORTS_SQL =
            "SELECT * FROM gc_report WHERE user_id = ? ORDER BY uploaded_date desc";

    public List<GCReport> selectAllReportsByUserId (int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL)) {
            statement.setInt(1, userId);
            // The result set is not declared in the try header, but closing the statement also
            // closes it under JDBC rules. So mapAll must finish reading before the try block ends,
            // which it does by running before the return.
            ResultSet resultSet = statement.executeQuery();

            return mapAll(resultSet);
        }
        catch(Exception e) {
            // The catch takes in mapping errors as well as SQL errors, so callers get an
            // IllegalStateException instead of a SQLException.
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(("Sorry, couldn't retrieve user report data"));
        }
    }

    /**
     * Returns an empty list, not null, when there are no rows. Each row reads the same fixed set
     * of columns, so the query must select all of them, which SELECT * does.
     */
    public static List<GCReport> mapAll(ResultSet resultSet) throws Exception {
        List<GCReport> GCUserReportList = new ArrayList<>();
        while (resultSet.next()) {
            GCReport gCReportData = new GCReport();
            gCReportData.setId(resultSet.getInt("id"));
            gCReportData.setUserId(resultSet.getInt("user_id"));
            gCReportData.setFileName(resultSet.getString("o_file_name"));
            gCReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            // The raw column text goes straight to valueOf. If valueOf throws for that text,
            // mapping stops and no partial list is returned.
            gCReportData.setReportType(ReportType.valueOf(typeOfReport));
            gCReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            // JDBC getFloat returns 0 for SQL NULL, so a missing throughput, average or maximum
            // pause reads as 0.
            gCReportData.setThroughput(resultSet.getFloat("throughput"));
            gCReportData.setAvgPauseTime(resultSet.getFloat("avg_pause_time"));
            gCReportData.setMaxPauseTime(resultSet.getFloat("max_pause_time"));
            gCReportData.setOrigin(resultSet.getString("origin"));
            gCReportData.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            gCReportData.setLastUpdated ( resultSet.getTimestamp("last_updated"));
            gCReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            gCReportData.setReportActive(resultSet.getBoolean("report_active"));
            gCReportData.setTags(resultSet.getString("tags"));

            GCUserReportList.add(gCReportData);
        }
        return GCUserReportList;
    }


    /**
     * Every row overwrites the same variable, so with several rows the last one is returned. With
     * no rows, null is returned.
     */
    public static GCReport map(ResultSet resultSet) throws SQLException {
        GCReport gCReportData = null;
        while (resultSet.next()) {
            gCReportData = new GCReport();
            gCReportData.setId(resultSet.getInt("id"));
            gCReportData.setUserId(resultSet.getInt("user_id"));
            gCReportData.setFileName(resultSet.getString("o_file_name"));
            gCReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            gCReportData.setReportType(ReportType.valueOf(typeOfReport));
            gCReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            gCReportData.setThroughput(resultSet.getFloat("throughput"));
            gCReportData.setAvgPauseTime(resultSet.getFloat("avg_pause_time"));
            gCReportData.setMaxPauseTime(resultSet.getFloat("max_pause_time"));
            gCReportData.setOrigin(resultSet.getString("origin"));
            gCReportData.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            gCReportData.setLastUpdated (resultSet.getTimestamp("last_updated"));
            gCReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            gCReportData.setReportActive(resultSet.getBoolean("report_active"));
            gCReportData.setTags(resultSet.getString("tags"));
        }
        return gCReportData;
    }

}
