/*
 * Removes incident folders older than a configured number of days and coordinates that cleanup
 * across the registered servers. startCRONJob starts a daily daemon timer whose task calls
 * isServerActive and, only when that returns true, deleteIncidents. deleteIncidents takes the
 * retention per organization on a dashboard, or from the servlet setting otherwise.
 * deleteIncidentsByFrequency then deletes day folders from the oldest stored month up to the
 * cutoff and records what it deleted; for remote storage it also posts the same date range to each
 * registered server's /delete endpoint. The shared server list lives in a yc-server.txt file on
 * standalone instances and behind YCServerDAO on dashboard or receiver instances, and
 * preseveServerIP fills it.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.YCServerDAO;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.dao.delete.YCDeleteIncidentByServerDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.entity.delete.YCServerIP;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;

public class DeleteIncidentMan {

    private static final Logger s_logger = LogManager.getLogger(DeleteIncidentMan.class);

    /**
     * Registers hostPort in the shared server list read by isServerActive and
     * deleteLocalFilesFromAllServers. Failures are only logged, so the caller never sees them.
     */
    public static void preseveServerIP(String hostPort, HttpServletRequest request){
        try {
            if (!StringUtil.isValid(hostPort)){
                s_logger.info("Invalid yCrash server IP");
                return;
            }
            // Instances that are neither dashboard nor receiver keep the list as one line per
            // server in entity/yc-server.txt under the default OU; the other instances store it
            // through the DAO.
            if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
                StoreMan storeMan = StoreMan.getInstance(request);
                Org org = CloudUtil.getOrg(request);
                StringBuilder storageDir = new StringBuilder(storeMan.rootDir())
                        .append(storeMan.separator())
                        .append(storeMan.defaultOU(org))
                        .append(storeMan.separator())
                        .append("entity")
                        .append(storeMan.separator())
                        .append("yc-server.txt");
                storeMan.createOrAppend(storageDir.toString(), Arrays.asList(hostPort));
            } else {
                YCServerDAO ycServerDAO = new YCServerDAO();
                ycServerDAO.insert(hostPort, true);
            }
        } catch (Exception e){
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records one audit entry for a cleanup run: this host, the run timestamp and the
     * comma-separated list of deleted folders.
     */
    public static void preserveDeletedIncidentsDir(StoreMan storeMan, StringBuilder deletedDir, String serverIP){
        if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()){
            String ts = BundleUploadServlet.getTimeStamp();
            JSONObject obj = new JSONObject();
            obj.put("server_IP", LCFilter.getHostPort());
            obj.put("last_executed", ts);
            obj.put("status", true);
            obj.put("deleted_incidents", deletedDir);
            // The date part of the timestamp becomes a folder path: the text before "T" has its
            // dashes replaced by the separator, so a YYYY-MM-DD prefix becomes YYYY/MM/DD and each
            // day gets its own file, appended to on every run that day.
            String storageDir = storeMan.rootDir()
                    + storeMan.separator()
                    + storeMan.defaultOU(null)
                    + storeMan.separator()
                    + ts.split("T")[0].replace("-", storeMan.separator())
                    + storeMan.separator()
                    + "yc-delete-incident-by-server.txt";
            storeMan.createOrAppend(storageDir, Arrays.asList(obj.toString()));
        } else {
            YCDeleteIncidentByServerDAO serverDAO = new YCDeleteIncidentByServerDAO();
            serverDAO.insert(LCFilter.getHostPort(), BundleUploadServlet.getTimeStamp(), deletedDir.toString(), true);
        }
    }

    /**
     * Asks every registered server to delete its local files for the range, and returns false if
     * any server failed or the list could not be read.
     */
    public static boolean deleteLocalFilesFromAllServers(String startDate, String endDate, String requestScheme){
        boolean allDone = Boolean.TRUE;
        try {
            if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
                StoreMan storeMan = StoreMan.getInstance(null);
                Org org = CloudUtil.getOrg(null);
                StringBuilder storageDir = new StringBuilder(storeMan.rootDir())
                        .append(storeMan.separator())
                        .append(storeMan.defaultOU(org))
                        .append(storeMan.separator())
                        .append("entity")
                        .append(storeMan.separator())
                        .append("yc-server.txt");
                List<String> serverIPPorts = storeMan.read(storageDir.toString());
                // An absent or empty list makes no calls and still returns true.
                if (serverIPPorts != null && !serverIPPorts.isEmpty()){
                    for (String serverIPPort : serverIPPorts){
                        try {
                            // Each line is host-port; buildURL splits it on "-" into the host and
                            // an optional port.
                            deleteLocalFiles(startDate, endDate, serverIPPort.split("-"), requestScheme);
                        } catch (Exception e){
                            s_logger.info("Failed to delete local files on " + serverIPPort + ": " + ExceptionUtil.getDetails(e));
                            // A failed server is logged and the loop goes on to the remaining
                            // servers, so one unreachable host does not stop the others from being
                            // cleaned.
                            allDone = Boolean.FALSE;
                        }
                    }
                }
            } else {
                YCServerDAO ycServerDAO = new YCServerDAO();
                List<YCServerIP> serverIP = ycServerDAO.selectAll();
                if (serverIP != null && !serverIP.isEmpty()){
                    for (YCServerIP ycServerIP : serverIP){
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        try {
                            deleteLocalFiles(startDate, endDate, serverIPPort, requestScheme);
                        } catch (Exception e){
                            s_logger.info("Failed to delete local files on " + ycServerIP.getServerIP() + ": " + ExceptionUtil.getDetails(e));
                            allDone = Boolean.FALSE;
                        }
                    }
                }
            }
        } catch (Exception e){
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
            // A failure while reading the server list ends the run here.
            return Boolean.FALSE;
        }
        return allDone;
    }

    /**
     * Posts {"startDate","endDate"} as JSON to the server's URL prefix plus /delete. Errors from
     * buildURL or the HTTP call propagate, so the caller can count the failure.
     */
    private static void deleteLocalFiles(String startDate, String endDate, String[] serverIPPort, String requestScheme) throws Exception {
        StringBuilder url = new StringBuilder(buildURL(serverIPPort, requestScheme));
        url.append("/delete");

        JSONObject req = new JSONObject();
        req.put("startDate", startDate);
        req.put("endDate", endDate);

        HTTPConnector.postRequest(url.toString(), req.toString(), "application/json");
    }

    /**
     * Deletes one day folder per day from startDate inclusive to endDate exclusive; if startDate
     * is not before endDate, nothing is done.
     */
    public static void deleteIncidentsFromStorage(LocalDate startDate, LocalDate endDate, Org org, StringBuilder incidentsDirs, StoreMan storeMan){
        // The local startDate is reassigned each pass; the caller's LocalDate is immutable and
        // stays unchanged.
        while(startDate.isBefore(endDate)){
            try {
                StringBuilder storagePath = new StringBuilder(storeMan.getStorageHandler().ycRootDir())
                        .append(storeMan.separator())
                        .append(storeMan.defaultOU(org))
                        .append(storeMan.separator())
                        .append(startDate.getYear())
                        .append(storeMan.separator())
                        .append((startDate.getMonthValue() < 10) ? "0" + startDate.getMonthValue() : startDate.getMonthValue())
                        .append(storeMan.separator())
                        .append((startDate.getDayOfMonth() < 10) ? "0" + startDate.getDayOfMonth() : startDate.getDayOfMonth())
                        .append(storeMan.separator());
                // Days without a folder are skipped and not recorded; only folders actually
                // deleted go into incidentsDirs.
                if (storeMan.getStorageHandler().doesFolderExist(storagePath.toString())){
                    storeMan.deleteFolder(storagePath.toString());
                    incidentsDirs.append(storagePath).append(",");
                }
            } catch (Exception e){
                // A failure on one day is logged and the loop still advances to the next day.
                s_logger.info("Failed to delete storagePath: " + ExceptionUtil.getDetails(e));
            }
            startDate = startDate.plusDays(1);
        }
    }

    /**
     * Finds the oldest stored month: the smallest year folder under the OU, then the smallest
     * month folder inside that year, with the day fixed to the 1st. For example, year Y with month
     * 7 parses as Y-07-01. Any failure, such as an empty store, falls back to a fixed early date.
     */
    public static LocalDate startDate(Org org, StoreMan storeMan){
        try {
            StringBuilder dir = new StringBuilder(storeMan.rootDir())
                    .append(storeMan.separator())
                    .append(storeMan.defaultOU(org));
            int year = storeMan.minFolderName(dir.toString());
            // dir is extended in place here, so the month is searched inside the chosen year
            // folder.
            int month = storeMan.minFolderName(dir.append(storeMan.separator()).append(year).toString());
            return LocalDate.parse(new StringBuilder()
                    .append(year).append("-")
                    .append((month < 10) ? "0" + month : month).append("-")
                    .append("01"));
        } catch (Exception e) {
           s_logger.info("Failed to delete storagePath: " + ExceptionUtil.getDetails(e));
            return LocalDate.parse("2018-01-01");
        }
    }

    /**
     * Picks the retention in days and runs the cleanup. A dashboard does one pass per row of the
     * admin delete table, each with its own org, StoreMan and result buffer; other instances do a
     * single pass with the default store.
     */
    public static void deleteIncidents(String requestScheme){
        if (CloudUtil.isDashboardInstance()) {
            YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
            List<YCAdminIncidentDelete> frequencies = adminDAO.selectAll();
            for (YCAdminIncidentDelete frequency : frequencies){
                Org org = new Org();
                org.setOrgId(frequency.getOrgId());
                StoreMan storeMan = new StoreMan(org);
                StringBuilder incidentsDirs = new StringBuilder();
                deleteIncidentsByFrequency(org, storeMan, incidentsDirs, requestScheme, frequency.getDeleteFrequency());
            }
        } else {
            StoreMan storeMan = StoreMan.getInstance(null);
            int frequency = 0;
            try {
                // If the setting is missing or not a number, frequency stays 0 and
                // deleteIncidentsByFrequency returns without deleting anything.
                frequency = Integer.parseInt(AutoDeleteIncidentsServlet.getDeleteFrequency());
            } catch (Exception e) {
                s_logger.error("Failed to get delete frequecny: " + ExceptionUtil.getDetails(e));
            }
            StringBuilder incidentsDirs = new StringBuilder();
            deleteIncidentsByFrequency(null, storeMan, incidentsDirs, requestScheme, frequency);
        }
    }

    /**
     * selectedFrequency is the number of days to keep; zero or less disables deletion.
     */
    public static void deleteIncidentsByFrequency(Org org, StoreMan storeMan, StringBuilder incidentsDirs, String requestScheme, int selectedFrequency){
        if (selectedFrequency <= 0){
            return;
        }
        // Days before the cutoff are purged. With a frequency of 30, endDate is today minus 30
        // days, and every day folder from the oldest stored month up to the day before endDate is
        // deleted.
        LocalDate endDate = LocalDate.now().minusDays(selectedFrequency);
        LocalDate startDate = startDate(org, storeMan);

        deleteIncidentsFromStorage(startDate, endDate, org, incidentsDirs, storeMan);
        // The audit entry is written even when no folder was deleted, so incidentsDirs can be
        // empty.
        preserveDeletedIncidentsDir(storeMan, incidentsDirs, requestScheme);
        if (storeMan.isRemoteStorage()){
            // With remote storage the servers' local copies are cleaned as well, using the same
            // ISO-formatted date range.
            deleteLocalFilesFromAllServers(startDate.toString(), endDate.toString(), requestScheme);
        }
    }

    // True only if the first reachable registered server is this host.
    public static boolean isServerActive(String requestScheme){
        try {
            // Dashboard and receiver instances read the list from the DAO; other instances read
            // yc-server.txt. Servers are tried in list order, so the list order decides which
            // server becomes active.
            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()){
                YCServerDAO dao = new YCServerDAO();
                List<YCServerIP> serverIPs = dao.selectAll();
                if (serverIPs != null && !serverIPs.isEmpty()){
                    for (YCServerIP ycServerIP : serverIPs){
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        try {
                            String url = buildURL(serverIPPort, requestScheme);
                            // The POST only probes whether the server is reachable; any exception
                            // counts as not alive, and the loop moves to the next entry.
                            HTTPConnector.postRequest(url.toString(), null, "application/json");
                            // The comparison is against the whole stored host-port string, so this
                            // host's entry must match LCFilter.getHostPort() exactly.
                            return (LCFilter.getHostPort().equals(ycServerIP.getServerIP())) ? true : false;
                        } catch (Exception e){
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                StoreMan storeMan = StoreMan.getInstance(null);
                StringBuilder storageDir = new StringBuilder(storeMan.rootDir())
                        .append(storeMan.separator())
                        .append(storeMan.defaultOU(null))
                        .append(storeMan.separator())
                        .append("entity")
                        .append(storeMan.separator())
                        .append("yc-server.txt");
                List<String> serverIPPorts = storeMan.read(storageDir.toString());
                if (serverIPPorts != null && !serverIPPorts.isEmpty()){
                    for (String ycServerIP : serverIPPorts){
                        String[] serverIPPort = ycServerIP.split("-");
                        try {
                            String url = buildURL(serverIPPort, requestScheme);
                            HTTPConnector.postRequest(url.toString(), null, "application/json");
                            return (LCFilter.getHostPort().equals(ycServerIP)) ? true : false;
                        } catch (Exception e){
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to check yc server status: " + ExceptionUtil.getDetails(e));
        }
        return false;
    }

    private static String buildURL(String[] serverIPPort, String requestScheme){
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        childRequest.setServerName(serverIPPort[0]);
        childRequest.setScheme(requestScheme);
        if (serverIPPort.length == 2){
            childRequest.setServerPort(Integer.valueOf(serverIPPort[1]));
        }
        return ShareURLUtil.urlPrefix(childRequest);
    }

    public static void startCRONJob(HttpServletRequest request) {
        // The first run is set to 23:59:00 today. If this is called after that time, the start
        // lies in the past, and scheduleAtFixedRate runs the task at once before the daily cycle
        // continues.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 0);

        // Each call starts a new daemon Timer thread, which does not keep the process alive. The
        // scheme of this request is used for every later run.
        Timer timer = new Timer(true);
        // The period is 24 hours in milliseconds, measured from the first run time.
        timer.scheduleAtFixedRate(new AutoDeleteIncidentsTask(request.getScheme()), today.getTime(), TimeUnit.DAYS.toMillis(1));
    }
}
