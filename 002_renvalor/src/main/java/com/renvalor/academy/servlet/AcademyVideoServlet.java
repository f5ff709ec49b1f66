/*
 * Serves video data as JSON, handling GET and POST the same way through doProcess. doProcess needs
 * a user in the session. It then loads either every video or one course's videos for that user
 * through the DAO, and wraps the serialized list in a Response. The envelope is written in the
 * finally block, so every failure path still sends a JSON body with status false and the failure
 * message.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.academy.dao.AcademyVideoDAO;
import com.renvalor.academy.entity.AcademyVideoData;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyVideoServlet extends HttpServlet {
    protected static final Logger s_logger = LogManager.getLogger(AcademyVideoServlet.class);
    /**
     * Name of the optional request parameter; it is parsed as an int when present.
     */
    public static final String COURSE_ID = "courseId";

    public static final String FAILED_MESSAGE = "Sorry! Failed to get video(s).";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        // Dates in both the video list and the envelope are formatted as year-month-day
        // hour:minute:second:millis.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        Response res = new Response();
        try {
            User user = (User)request.getSession().getAttribute("user");
            if (user == null) {
                s_logger.info("User doesn't exist in session.");
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_MESSAGE);
                // Returning inside try still runs finally, so a caller with no session user gets
                // status false with FAILED_MESSAGE.
                return;
            }

            String courseId = request.getParameter(COURSE_ID);
            AcademyVideoDAO dao = new AcademyVideoDAO();
            List<AcademyVideoData> videoDataList = null;

            // Without a courseId every video is returned, and the user id is not passed to the
            // DAO.
            if (courseId == null) {
                videoDataList = dao.selectAll();
                res.setStatus(Boolean.TRUE);
                // The list is turned into a JSON string before it is stored in the Response, and
                // the Response is serialized again when written.
                res.setResults(gson.toJson(videoDataList));
                return;
            }

            // A non-numeric courseId such as "abc" throws NumberFormatException here, and the
            // catch turns it into the failure response.
            int id = Integer.valueOf(courseId);
            videoDataList = dao.selectAllByCourse(id, user.getUserId());
            res.setStatus(Boolean.TRUE);
            res.setResults(gson.toJson(videoDataList));
        } catch (Exception e) {
            s_logger.error("Failed to get video data - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MESSAGE);
        } finally {
            // Runs on every path, including early returns and caught exceptions, so one JSON
            // envelope is written per request.
            output.print(gson.toJson(res));
            output.flush();
        }
    }
}
