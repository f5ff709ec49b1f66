/*
 * Reads and saves a user's GC alert thresholds: a pause time limit and a throughput percentage.
 * GET answers with plain text for the session user, preferring SignupServlet.lookupThreshold over
 * the copy stored on the user. POST runs doProcess, which parses both parameters, checks them with
 * isInputValid, and updates or inserts the row through GCThresholdDAO. It then reloads the row
 * into the session user and writes a JSON Response from its finally block. User-facing messages
 * pass through ContentProvider.getContent instead of being used directly.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class ThresholdServlet
 */
public class ThresholdServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(ThresholdServlet.class);
    public static final String STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    public static final String MISSING = " is missing";
    public static final String THRESHOLD_SUCCESS_CONFIRMATION = "Congratulations! Your values are saved successfully.";
    public static final String THRESHOLD_FAILED_CONFIRMATION = "Sorry! Failed to save your values. Please try again.";
    public static final String THRESHOLD_CONFIRMATION_URL = "/gc-threshold-confirmation.jsp";
    public static final String PAUSETIME_INVALID_MESSAGE = "Pause time value is invalid. It must be greater than 0.0";
    public static final String THROUGHPUT_INVALID_MESSAGE = "Throughput value is invalid.It must be between 0% and 100%";
    /**
     * Request parameter names read by doProcess; both must parse as floats, or the request ends
     * with the generic failure message.
     */
    public static final String PAUSE_TIME = "pausetime";
    public static final String THROUGHPUT = "throughput";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            User user = (User) request.getSession().getAttribute("user");
            App app = App.getApp(request);
            // No user in the session means the request cannot be tied to an account, so the
            // session-expiry message and the app's error page are shown.
            if (user == null) {
                UserErrorUtil.setErrorMsgInSession(UserErrorUtil.getSessionExpMessage(app, request), request);
                request.getRequestDispatcher(app.errorPage()).forward(request, response);
                return;
            }
            // A threshold from SignupServlet.lookupThreshold wins; only when it is null does the
            // user's stored threshold apply, and if that is also null the call below throws and
            // the catch only logs, leaving the body empty.
            GCThreshold threshold = SignupServlet.lookupThreshold(user.getUserId());
            if (threshold == null)
                threshold = user.getGCThreshold();
            // The body is the two limits joined by a single #, pause time first, with no JSON
            // wrapping.
            response.getWriter().print(
                    threshold.getPauseTimeLimit() + "#" + threshold.getThroughputLimit());
            return;
        } catch (Exception e) {
            s_logger.error("Failed to get threshold values: " + ExceptionUtil.getDetails(e));
            return;
        }
    }

    /**
     * Anything thrown by doProcess outside its own try, such as from getWriter or the
     * ContentProvider constructor, is only logged here and the client gets no body.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to insert threshold: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // res is filled by whichever branch runs and serialized once in the finally block, so
        // every return inside the try still sends a JSON reply.
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        ContentProvider cp = new ContentProvider("gc-alert-setting", request);

        try {
            GCThresholdDAO dao = new GCThresholdDAO();
            HttpSession session = request.getSession(true);
            User user = (User) session.getAttribute("user");

            if (user != null) {
                // Float.valueOf throws on a missing parameter (NullPointerException) or a
                // non-numeric one (NumberFormatException); the catch below turns either into the
                // failure message.
                float pauseTime = Float.valueOf(request.getParameter(PAUSE_TIME));
                float throughput = Float.valueOf(request.getParameter(THROUGHPUT));
                // isInputValid has already put the error text and a false status into res, so
                // returning lets the finally block send them.
                if (!isInputValid(pauseTime, throughput, res, cp))
                    return;
                GCThreshold threshold = dao.selectByUserId(user.getUserId());
                // A row counts as existing only if one is found and it carries a positive user id;
                // otherwise a new row is inserted.
                if (threshold != null && threshold.getUserId() > 0)
                    dao.updateByUserId(pauseTime, throughput, user.getUserId());
                else
                    dao.insert(user.getUserId(), pauseTime, throughput);

                // Reads the row back instead of building it from the inputs, so the session user
                // holds what the DAO returns after the save.
                GCThreshold thresholdData = dao.selectByUserId(user.getUserId());
                user.setGCThreshold(thresholdData);
                session.setAttribute("user", user); // update the session with the latest information
                res.setMessage(cp.getContent(THRESHOLD_SUCCESS_CONFIRMATION)); // Congratulations! Your values are saved successfully.
                res.setStatus(Boolean.TRUE);
                return;
            } else {
                // Without a session user, the POST is reported as a failed save rather than as an
                // expired session.
                res.setMessage(cp.getContent(THRESHOLD_FAILED_CONFIRMATION)); // Sorry! Failed to save your values. Please try again.
                res.setStatus(Boolean.FALSE);
                s_logger.error("Failed to insert threshold values.");
                return;
            }
        } catch (Exception e) {
            res.setMessage(cp.getContent(THRESHOLD_FAILED_CONFIRMATION)); // Sorry! Failed to save your values. Please try again.
            res.setStatus(Boolean.FALSE);
            s_logger.error("Failed to insert threshold values.");
            return;
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * Requires pause time above 0 and throughput in (0, 100], joining failures with a comma. For
     * example, pauseTime 0 with throughput 150 yields both messages separated by a comma, while 5
     * with 100 passes. On failure it sets the text and a false status on res itself.
     */
    public static boolean isInputValid(float pauseTime, float throughput, Response res, ContentProvider cp) {
        try {
            StringBuilder builder = new StringBuilder();
            if (pauseTime <= 0) { // Pause time can't be equal to or less than 0.
                builder.append(cp.getContent(PAUSETIME_INVALID_MESSAGE));
            }
            if (throughput <= 0 || throughput > 100) { // Throughput value must be between 0 and 100
                builder.append(builder.length() > 0 ?
                        ("," + cp.getContent(THROUGHPUT_INVALID_MESSAGE)) :
                        cp.getContent(THROUGHPUT_INVALID_MESSAGE));
            }
            String errText = builder.toString();
            if (StringUtil.isValid(errText)) {
                res.setMessage(errText);
                res.setStatus(Boolean.FALSE);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // If fetching a message throws, validation still fails, using the generic save-failure
            // text.
            s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
            res.setMessage(cp.getContent(THRESHOLD_FAILED_CONFIRMATION)); // Sorry! Failed to save your values. Please try again.
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }
    }

}
