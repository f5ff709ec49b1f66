/*
 * Inserts and lists rows of the yc_server table, which pairs a server IP with an active flag. Each
 * call opens and closes its own JDBCConnector connection. Failures are logged rather than thrown,
 * so callers learn about them only through return values.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.delete.YCServerIP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCServerDAO {
    private static final Logger s_logger = LogManager.getLogger(YCServerDAO.class);

    private static String INSERT_SERVER_IP_SQL = "INSERT INTO yc_server(yc_server_ip, is_active) values (?, ?)";
    /**
     * An invalid IP is logged at info level and never reaches the database. A failed insert is
     * only logged, so the caller cannot tell success from failure.
     */
    public void insert(String serverIP,boolean isActive){
        if(!StringUtil.isValid(serverIP)){
            s_logger.info("ServerIP can't be: "+serverIP);
            return;
        }
        try(// Connection associated with an active statement will be auto closed.
            Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_SERVER_IP_SQL);)
        {
            statement.setString(1,serverIP);
            statement.setBoolean(2,isActive);
            statement.execute();
        } catch (Exception e){
            s_logger.error("Failed to insert serverIP. serverIP: "+ serverIP + " - Exception:  " + ExceptionUtil.getDetails(e));
        }
    }

    private static String SELECT_ALL_Server_IP_DATA_SQL = "SELECT * FROM yc_server";
    /**
     * Returns an empty list when the table has no rows, but null when the query fails, so callers
     * must check for null.
     */
    public List<YCServerIP> selectAll(){
        try (
            // Connection associated with an active statement will be auto closed.
            Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_Server_IP_DATA_SQL);){

            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    /**
     * Walks the cursor to its end and builds one YCServerIP per row from yc_server_id,
     * yc_server_ip and is_active. Because it is public static, it works on any result set that has
     * those columns.
     */
    public static List<YCServerIP> mapAll(ResultSet resultSet) throws Exception {
        List<YCServerIP> ycServerIPs = new ArrayList<>();
        while (resultSet.next()) {
            YCServerIP ycServerIP = new YCServerIP();
            ycServerIP.setYcServerID(resultSet.getInt("yc_server_id"));
            ycServerIP.setServerIP(resultSet.getString("yc_server_ip"));
            ycServerIP.setActive(resultSet.getBoolean("is_active"));
            ycServerIPs.add(ycServerIP);
        }
        return ycServerIPs;
    }
}
