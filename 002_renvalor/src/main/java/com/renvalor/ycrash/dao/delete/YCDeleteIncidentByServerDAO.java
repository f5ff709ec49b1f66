/*
 * Records one row per deletion run in yc_delete_incident_by_server, holding the server IP, last
 * run time, deleted incidents and a status flag. It opens a new connection for each insert and
 * only logs failures.
 */
package com.renvalor.ycrash.dao.delete;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCDeleteIncidentByServerDAO {
    public static final Logger s_logger = LogManager.getLogger(YCDeleteIncidentByServerDAO.class);
    /**
     * Unlike the other DAOs, the SQL is an instance field, so each DAO object holds its own copy.
     */
    private String INSERT_DELTED_INCIDENTS_BY_SERVER = "INSERT INTO yc_delete_incident_by_server (server_ip, last_executed, deleted_incidents, status) " +
                                                                            "VALUES (?, ?, ?, ?)";
    /**
     * lastExecuted and deletedIncidents are stored exactly as the given strings. A failure is only
     * logged, so the caller cannot tell whether the row was written.
     */
    public void insert(String serverIP, String lastExecuted, String deletedIncidents, boolean status){
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_DELTED_INCIDENTS_BY_SERVER)){
            statement.setString(1, serverIP);
            statement.setString(2, lastExecuted);
            statement.setString(3, deletedIncidents);
            statement.setBoolean(4, status);
            statement.execute();
        }catch (Exception e){
            s_logger.error("Failed to insert deleted incidents by server. Due to:  " + ExceptionUtil.getDetails(e));
        }
    }

}
