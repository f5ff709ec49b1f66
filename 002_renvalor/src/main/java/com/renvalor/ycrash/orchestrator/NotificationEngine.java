/*
 * Sends email alerts for a new incident to the recipients of every active notification rule that
 * matches it. The request-based entry point loads the incident and its metadata from the RCA
 * storage directory, then hands off to the incident-based overload. That overload picks rules with
 * findMatchingNotificationObjects, which uses isMatch for the app and isHostMatch for the host,
 * and calls notify for each rule. notify fills the SUBJECT and BODY templates through
 * buildContent. notifyEmail is a separate path that sends to one address using an HTML template
 * from the classpath.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {
    private static final Logger s_logger = LogManager.getLogger(NotificationEngine.class);
    /**
     * The @{appName}, @{hostName} and @{reportURL} names here match the map keys that buildContent
     * fills.
     */
    public static final String SUBJECT = "ycrash incident - @{appName} in @{hostName}!";
    public static final String BODY = "Hello!\n\n New ycrash incident has been reported!\n\n"+
            "  App name: @{appName}\n"+
            "  Host name: @{hostName}\n"+
            "  Analysis report: @{reportURL}\n\n";

    public static List<NotificationRule> processIncident(HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
            Incident incident = storeMan.transformToIncident(dirPath.toString());
            MetaData metadata = storeMan.readMetaData(dirPath.toString());
            // The metadata must be attached before matching, because
            // findMatchingNotificationObjects returns no rules when the metadata is null.
            incident.setMetaData(metadata);
            return processIncident(incident, request);
        } catch (Exception e) {
            // Any storage or parsing failure is only logged, and the caller gets null, the same
            // result as when no rule matches.
            s_logger.error("Failed to notify: "+ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Returns null when nothing matched or sending failed; otherwise it returns the matched rules
     * after their emails have been sent.
     */
    public static List<NotificationRule> processIncident(Incident incident, HttpServletRequest request) {
        try {
            List<NotificationRule> notifications = findMatchingNotificationObjects(incident, request);
            if (notifications == null || notifications.size()==0) {
                s_logger.info("No Matching notifications are found");
                return null;
            }
            s_logger.info(notifications.size()+" - notification requests matched!");

            for (NotificationRule notificationRule : notifications) {
                notify(notificationRule, incident, request);
            }
            return notifications;
        } catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Builds the report link from the request's URL prefix plus the incident URL, with spaces
     * percent-encoded; for example "my app/r1" becomes "my%20app/r1".
     */
    public static String buildContent(String rawText, HttpServletRequest request, Incident incident) {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("appName", incident.appName());
        inputMap.put("hostName", incident.hostName());
        inputMap.put("reportURL", CloudUtil.getCloudReportPrefix(ShareURLUtil.urlPrefix(request))+"/"+incident.getIncidentURL().replaceAll(" ", "%20"));
        return TextBuilder.buildText(rawText, inputMap);
    }

    private static void notify(NotificationRule notification, Incident incident, HttpServletRequest request) {
        try {
            List<String> emails = notification.getEmails();
            // Each address gets its own try block, so one failed send is logged and the remaining
            // addresses are still attempted.
            for (String email : emails) {
                try {
                    // In a test context the loop still runs, but no mail is sent.
                    if (!TContext.isTest()) {
                        String emailSignature = CloudUtil.isDashboardInstance() ? EmailSender.buildEmailSignature("yCrash Cloud Team") : "Regards,\n Friends @ ycrash";
                        EmailSenderManager.send(EmailSender.FROM, email, buildContent(SUBJECT, request, incident), buildContent(BODY, request, incident)+emailSignature);
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to notify customer: "+ExceptionUtil.getDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to notify customer: "+ExceptionUtil.getDetails(e));
        }
    }

    public static void notifyEmail(Incident incident, String email, HttpServletRequest request) {
        try {
            if (TContext.isTest()) {
                return;
            }

            // The subject is concatenated directly rather than taken from the SUBJECT template,
            // while emailSubject is only a value passed into the HTML template.
            String subject = "ycrash incident - "+incident.appName()+" in "+incident.hostName()+"!";
            String emailSubject = "Incident Reported";
            final ClassLoader classLoader = new NotificationEngine().getClass().getClassLoader();
            File file = new File(classLoader.getResource("yc-incident-reported-email-template.html").getFile());
            // The resource URL's path keeps percent-encoding, so "%20" is turned back into spaces
            // before the file is opened.
            String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");
            InputStream is = new FileInputStream(htmlTemplatePath);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();
            for (; line != null; line = buf.readLine()) {
                sb.append(line).append("\n");
            }
            buf.close();
            is.close();

            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("emailSubject", emailSubject);
            inputMap.put("appName", incident.appName());
            inputMap.put("hostName", incident.hostName());
            inputMap.put("reportURL", CloudUtil.getCloudReportPrefix(ShareURLUtil.urlPrefix(request))+"/"+incident.getIncidentURL().replaceAll(" ", "%20"));
            // The current year is passed to the template alongside the incident values.
            inputMap.put("year", LocalDate.now().getYear());
            String body = TextBuilder.buildText(sb.toString(), inputMap);

            EmailSenderManager.send(EmailSender.FROM, email, subject, body);
        } catch (Exception e) {
            s_logger.error("Failed to send notification link to "+email+", due to "+ExceptionUtil.getDetails(e));
        }
    }

    protected static List<NotificationRule> findMatchingNotificationObjects(Incident incident, HttpServletRequest request) {

        if (incident == null || incident.getMetaData() == null) {
            // Returns an empty list rather than null here, so processIncident takes its "no
            // matching notifications" branch.
            return new ArrayList<>(1);
        }

        NotificationLSDAO dao = new NotificationLSDAO();
        List<NotificationRule> dbNotifications = dao.selectAll(request);
        if (dbNotifications == null) {
            return new ArrayList<>(1);
        }

        List<NotificationRule> matchingNotifications = new ArrayList<>();
        for (NotificationRule dbNotification: dbNotifications) {

            if (!dbNotification.isActive()) {
                continue;
            }

            // A rule with neither an app nor a host acts as a catch-all and matches every
            // incident.
            if (dbNotification.getApp() == null && dbNotification.getHost() == null) {
                matchingNotifications.add(dbNotification);
                continue;
            }

            // A rule that sets only one of app or host still matches on the other, because isMatch
            // treats a missing rule value as a match.
            boolean isAppMatch = isMatch(dbNotification.getApp(), incident.appName()) ? Boolean.TRUE : Boolean.FALSE;

            boolean isHostMatch = isHostMatch(dbNotification.getHost(), incident.hostName()) ? Boolean.TRUE : Boolean.FALSE;

            if (isAppMatch && isHostMatch) {
                matchingNotifications.add(dbNotification);
            }

        }

        return matchingNotifications;
    }

    /**
     * A rule value that StringUtil.isValid rejects matches anything. When both values are valid
     * they are compared ignoring case, and every other case returns false.
     */
    private static boolean isMatch(String ruleValue, String incidentValue) {
        try {
            if (!StringUtil.isValid(ruleValue)) {
                return Boolean.TRUE;
            }
            if (StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                return ruleValue.equalsIgnoreCase(incidentValue);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do isMatch: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    private static boolean isHostMatch(String ruleValue, String incidentValue) {
        try {
            // After the case-insensitive equality check fails, a case-sensitive substring test in
            // either direction is tried. For example, rule "web" matches host "web-01", and rule
            // "web-01.prod" matches host "web-01". A null incident host throws here, which is
            // caught, and the method returns false.
            if (isMatch(ruleValue, incidentValue)) {
                return Boolean.TRUE;
            }
            if (incidentValue.contains(ruleValue)) {
                return Boolean.TRUE;
            }

            if (ruleValue.contains(incidentValue)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to do isHostMatch: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

}
