/*
 * Stores and reads rows of the trial table through JDBC, one pooled connection per call from
 * JDBCConnector, with try-with-resources closing the connection and statement. insert checks its
 * arguments and returns the generated trial_id. The three select methods share map1Record to turn
 * the current row into a TrialData. delete and deleteByUserId remove rows. Apart from the argument
 * checks in insert, any database failure is logged and turned into an IllegalStateException with a
 * fixed message, so callers never see SQLException.
 */
package com.renvalor.license.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialDAO
{
    public static final Logger s_logger = LogManager.getLogger(TrialDAO.class);

    /**
     * Column order here sets the parameter indexes 1 to 8 used in insert.
     */
    private static String INSERT_TRIAL_SQL = ( "INSERT INTO trial (user_id, product, license_path, download_count, duration, ip_address, trial_api_key, country)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

    public int insert(int userId, String product, String licenseS3Path, int downloadCount, int duration, String ipAddress, String apiKey, String country)
    {
        /**
         * if user Id is zero or less throw exception
         */
        if ( userId <= 0 )
        {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        /**
         * product can not be null nor empty
         */
        if ( !StringUtil.isValid(product) )
        {
            throw new IllegalStateException("product isn't valid");
        }
        /**
         * license path can not be null nor empty
         */
        if ( !StringUtil.isValid(licenseS3Path) )
        {
            throw new IllegalStateException("license_path isn't valid");
        }
        /**
         * duration of the license. If duration is less than 0 throw exception
         */
        if ( duration < 0 )
        {
            throw new IllegalStateException("duration can not be less than 0");
        }
        // Zero is rejected here as well, so a stored duration is always at least 1.
        if ( duration <= 0 )
        {
            throw new IllegalStateException("duration can not be less than 0");
        }

        // ipAddress and downloadCount are never checked, so a null IP is bound as-is.
        if ( !StringUtil.isValid(apiKey) )
        {
            throw new IllegalStateException("Sorry failed to create license file. "
                + "Please reach out to <a href='mailto:support@vendor.example'>support@vendor.example</a> to get new license file.");
        }
        if ( !StringUtil.isValid(country) )
        {
            throw new IllegalStateException("Country is not valid");
        }
        try
        {
            // RETURN_GENERATED_KEYS is needed, or getGeneratedKeys below would return no trial_id.
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( INSERT_TRIAL_SQL, Statement.RETURN_GENERATED_KEYS))
            {
                statement.setInt(1, userId);
                statement.setString(2, product);
                statement.setString(3, licenseS3Path);
                statement.setInt(4, downloadCount);
                statement.setInt(5, duration);
                statement.setString(6, ipAddress);
                statement.setString(7, apiKey);
                statement.setString(8, country);
                statement.execute();
                ResultSet rs = statement.getGeneratedKeys();
                // If the driver returns no key row, control leaves the try and reaches the throw
                // at the end, even though the row may already be inserted.
                if ( rs.next() )
                {
                    return rs.getInt(1);
                }
            }
        }
        catch ( Exception e )
        {
            // The exception is swallowed after logging so that every failure path ends at the
            // single throw below.
            s_logger.error("Failed to insert trial. : " + userId + ", " + product + ",  " + licenseS3Path + ", " + downloadCount + ", " + duration + ", "
                + ipAddress + ", because of: " + ExceptionUtil.getDetails(e));
        }

        /*
         * in case of exceptions or if no generated trial id is returned, throw exception
         */
        throw new IllegalStateException("Sorry, couldn't insert the trial");
    }

    private static String SELECT_TRIAL_SQL = ("SELECT * FROM trial WHERE trial_id = ?");

    /**
     * Looks up one trial by primary key. Returns null when no row matches, and the first row if
     * there are several. Any failure becomes an IllegalStateException.
     */
    public TrialData select(int trialKey)
    {
        try
        {
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( SELECT_TRIAL_SQL))
            {
                statement.setInt(1, trialKey);
                ResultSet resultSet = statement.executeQuery();
                if ( resultSet == null )
                {
                    return null;
                }
                // The cursor starts before the first row, so next() must run before map1Record can
                // read columns.
                if ( !resultSet.next() )
                {
                    return null;
                }
                return map1Record(resultSet);
            }
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve trial records");
        }
    }

    private static String SELECT_TRIAL_SQL_USER_PRODUCT = ("SELECT * FROM trial WHERE user_id = ? and product = ?");

    /**
     * Returns every trial for this user and product, or an empty list when none match; null is
     * returned only if the driver gives no result set.
     */
    public List<TrialData> select(int userId, String product)
    {
        try
        {
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( SELECT_TRIAL_SQL_USER_PRODUCT))
            {
                statement.setInt(1, userId);
                statement.setString(2, product);
                ResultSet resultSet = statement.executeQuery();
                if ( resultSet == null )
                {
                    return null;
                }
                List<TrialData> trialDatas = new ArrayList<>();
                while ( resultSet.next() )
                {
                    trialDatas.add(map1Record(resultSet));
                }
                return trialDatas;
            }
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't retrieve trial records");
    }

    /**
     * Built as a prefix and a suffix because the day count is spliced into the SQL text rather
     * than bound as a parameter.
     */
    private static String SELECT_TRIAL_SQL_REMAINDERS = ("SELECT * FROM trial WHERE DATE(NOW()) = DATE(DATE_ADD(trial_start, INTERVAL ");

    private static String SUFFIX = " DAY))";

    /**
     * Finds trials whose trial_start plus days falls on today's date by the database clock. For
     * example, with days = 7, a trial started on the 3rd is returned only on the 10th. The time of
     * day is dropped on both sides by DATE(). Returns null for days of zero or less without
     * querying.
     */
    public List<TrialData> selectRemainderTrials(int days)
    {
        if ( days <= 0 )
        {
            return null;
        }
        // days is an int, so for 7 the full text ends in "INTERVAL 7 DAY))".
        String sql = SELECT_TRIAL_SQL_REMAINDERS + days + SUFFIX;
        try
        {
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( sql))
            {
                ResultSet resultSet = statement.executeQuery();
                if ( resultSet == null )
                {
                    return null;
                }
                List<TrialData> trialDatas = new ArrayList<>();
                while ( resultSet.next() )
                {
                    trialDatas.add(map1Record(resultSet));
                }
                return trialDatas;
            }
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't retrieve trial records");
    }

    /**
     * Copies the row under the cursor into a new TrialData by column name. The caller must already
     * have moved the cursor onto a row with next(). SQL NULL in int columns comes back as 0.
     */
    public static TrialData map1Record(ResultSet resultSet) throws Exception
    {
        TrialData trialData = new TrialData();
        trialData.setTrialId(resultSet.getInt("trial_id"));
        trialData.setUserId(resultSet.getInt("user_id"));
        trialData.setProduct(resultSet.getString("product"));
        trialData.setLicenseS3Path(resultSet.getString("license_path"));
        trialData.setDownloadCount(resultSet.getInt("download_count"));
        // trial_start is never set by insert, so its value comes from the database side.
        trialData.setTrialStart(resultSet.getTimestamp("trial_start"));
        trialData.setDuration(resultSet.getInt("duration"));
        trialData.setIP(resultSet.getString("ip_address"));
        trialData.setApiKey(resultSet.getString("trial_api_key"));
        trialData.setCountry(resultSet.getString("country"));
        return trialData;
    }

    private static String DELETE_ALL_TRIAL_SQL = ("DELETE FROM trial");

    /**
     * Removes every row in the trial table.
     */
    public void delete()
    {
        // Runs before any connection is opened; its return value is not used here.
        DBDeleteUtil.canDelete();
        try
        {
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( DELETE_ALL_TRIAL_SQL))
            {
                statement.execute();
            }
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = ("DELETE FROM trial where user_id = ?");

    /**
     * Deletes all trials of one user. userId is not checked, and matching no rows completes
     * without error.
     */
    public void deleteByUserId(int userId)
    {
        try
        {
            try (Connection cxn = JDBCConnector.getConnection (); PreparedStatement statement = cxn.prepareStatement ( DELETE_ALL_BY_USER_ID_TRIAL_SQL))
            {
                statement.setInt(1, userId);
                statement.execute();
            }
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }

    }

}
