/*
 * Runs once per timer period and purges old incidents, but only when this host is the active
 * server. Every exception is caught and logged, because an exception escaping a TimerTask would
 * end the Timer thread and stop all later runs.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsTask extends TimerTask {

    private final static Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsTask.class);

    /**
     * Scheme of the request that started the timer, used to build the URLs of the other servers.
     */
    private String httpRequestScheme;

    public AutoDeleteIncidentsTask(String httpRequestScheme){
        this.httpRequestScheme = httpRequestScheme;
    }

    @Override
    public void run() {
        try {
            if (DeleteIncidentMan.isServerActive(httpRequestScheme)){
               DeleteIncidentMan.deleteIncidents(httpRequestScheme);
            }
        } catch (Exception e){
            s_logger.error("Failed to delete local incidents by timer task: " + ExceptionUtil.getDetails(e));
        }
    }
}
