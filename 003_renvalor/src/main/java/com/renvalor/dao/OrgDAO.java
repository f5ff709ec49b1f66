/*
 * Creates, reads, renames and deletes rows of the org table, each holding a name and two integer
 * monthly limits. insert returns the org_id the database generates, and the select, update and
 * delete methods then use it as the key. selectByOrgName looks rows up by name instead. Single-row
 * reads go through map and full reads through mapAll, and both read the same four columns. Each
 * method opens and closes its own connection via JDBCConnector, and failures are logged and
 * rethrown as IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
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

public class OrgDAO {
    public static final Logger s_logger = LogManager.getLogger(OrgDAO.class);
    
    private static String INSERT_ORG =
            "INSERT INTO org (org_name, ac_monthly_limit, ic_monthly_limit)" +
            " VALUES (?, ?, ?)";
    
    /**
     * Unpacks the entity and delegates to the three-argument insert. Any org id already set on the
     * object is not used, because the database assigns it.
     */
    public int insert(Org org) { return insert(org.getOrgName(), org.getACMonthlyLimit(), org.getICMonthlyLimit()); }

    /**
     * The return value is the first column of getGeneratedKeys, which is the new row's key.
     */
    public int insert(String orgName, int acMonthlyLimit, int icMonthlyLimit) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS)) {
            // The name is checked before execute, so an invalid name inserts nothing. The check
            // throws inside the try, so that exception is also caught, logged and replaced by the
            // generic insert message.
            if (StringUtil.isValid(orgName) == false) {
                throw new IllegalStateException ("Org name isn't valid!");
            }

            statement.setString(1, orgName);
            statement.setInt(2, acMonthlyLimit);
            statement.setInt(3, icMonthlyLimit);
            statement.execute();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                // An insert that produced no key is reported as a failure instead of returning a
                // placeholder id.
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                }
                else {
                    throw new IllegalStateException("Sorry, couldn't insert the org");
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to insert cloud. orgName: " + orgName + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the org");
        }
    }

    private static String SELECT_ORG_BY_ORG_ID_SQL = "SELECT * from org where org_id = ?";

    /**
     * Returns null when no org has this id, because map returns null on an empty result.
     */
    public Org selectByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();

            return map(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select org by org id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }
    }

    private static String SELECT_ORG_BY_ORG_NAME_SQL = "SELECT * from org where org_name = ?";

    /**
     * If several orgs share the name, only the first row the database returns is mapped.
     */
    public Org selectByOrgName(String orgName) {
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL)) {
            statement.setString(1, orgName);
            ResultSet resultSet = statement.executeQuery();

            return map(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select org by org name - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }
    }

    /**
     * Runs the caller's SQL text unchanged, with no bound parameters, and the query must produce
     * an org_name column. Only the first row is read, so the query's own ordering decides which
     * name comes back. Returns null when the query yields no rows.
     */
    public String selectLatestOrgName(String query) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(query)) {
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next()?resultSet.getString("org_name"):null;
        }
        catch (Exception e) {
            s_logger.error("Failed to select latest org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }
    }

    private static String SELECT_ALL_ORG_SQL = "SELECT * from org";

    public List<Org> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_SQL)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select all org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }
    }

    private static String UPDATE_ORG_NAME_SQL_BY_ORGID = "UPDATE org set org_name = ?  WHERE org_id = ?";
    /**
     * Returns the row count from executeUpdate, so 0 tells the caller that no org had this id.
     */
    public int updateOrgNameByOrgId(String orgName, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID)) {
            statement.setString(1, orgName);
            statement.setInt(2,orgId);

            return statement.executeUpdate();

        }
        catch (Exception e) {
            s_logger.error("Failed to update org name column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update org name column");
        }
    }

    private static String DELETE_ORG_BY_ORG_ID_SQL = "DELETE from org where org_id = ?";

    /**
     * An id that matches no row is not reported.
     */
    public void deleteByOrgId(int orgId){
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL)){
            statement.setInt(1,orgId);
            statement.execute();
        }
        catch (Exception e){
            s_logger.error("Failed to delete records by org id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete org data");
        }
    }

    private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";

    /**
     * Removes every org row. DBDeleteUtil.canDelete is called before the connection is opened.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ORG_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all org");
        }
    }

    /**
     * Uses if rather than while, so only the first row is mapped and any later rows are ignored.
     * Returns null when the result is empty.
     */
    protected static Org map(ResultSet resultSet) throws Exception {
        Org org = null;
        if(resultSet.next()) {
            org = new Org();
            org.setOrgId(resultSet.getInt("org_id"));
            org.setOrgName(resultSet.getString("org_name"));
            org.setACMonthlyLimit(resultSet.getInt("ac_monthly_limit"));
            org.setICMonthlyLimit(resultSet.getInt("ic_monthly_limit"));
        }
        return org;
    }

    /**
     * Returns an empty list when there are no rows. The row order is whatever the query returns,
     * and SELECT_ALL_ORG_SQL has no ORDER BY.
     */
    public static List<Org> mapAll (ResultSet resultSet) throws Exception {
        List<Org> orgs = new ArrayList<>();
        while (resultSet.next()) {
            Org org = new Org();
            org.setOrgId(resultSet.getInt("org_id"));
            org.setOrgName(resultSet.getString("org_name"));
            org.setACMonthlyLimit(resultSet.getInt("ac_monthly_limit"));
            org.setICMonthlyLimit(resultSet.getInt("ic_monthly_limit"));
            orgs.add(org);
        }
        return orgs;
    }
}
