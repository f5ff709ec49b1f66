/*
 * Checks a reset-password link before showing the reset page. The id and key request parameters
 * each arrive Base64-encoded and are decoded to integers. The key is compared with the one
 * ResetPasswordKeyDAO holds for that user and the App found from the request. A match forwards to
 * that app's reset page. A mismatch forwards to error.jsp with the message set in the form that
 * app expects. GET and POST take the same path through doProcess.
 */
package com.renvalor.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.entity.Response;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordLinkValidationServlet extends HttpServlet
{
    public static final Logger s_logger = LogManager.getLogger(ResetPasswordLinkValidationServlet.class);

    /**
     * Request parameter names. Both values are Base64 text, not plain numbers.
     */
    public static final String ID = "id";

    public static final String KEY = "key";

    public static final String RESET_PASSWORD_ERR_MSG = "Sorry! This reset password link is no longer valid. A new link has been sent to you.";

    public static final String ERROR = "error";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            // doProcess catches its own exceptions, so this catch only logs what escapes it;
            // nothing further is written to the response.
            doProcess(request, response);
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            doProcess(request, response);
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            String userID = request.getParameter(ID);
            String resetKey = request.getParameter(KEY);

            if ( !StringUtil.isValid(userID) )
            {
                throw new IllegalArgumentException("User Id is missing");
            }
            if ( !StringUtil.isValid(resetKey) )
            {
                throw new IllegalArgumentException("Reset Key is missing");
            }

            // A decoded value that is not an integer throws NumberFormatException, a subclass of
            // IllegalArgumentException, so the catch below answers 400.
            int userId = Integer.parseInt(CodecUtil.base64Decode(userID));
            int resetkey = Integer.parseInt(CodecUtil.base64Decode(resetKey));
            App app = App.getApp(request);

            // The key is looked up under the app's toString(), so the same user can hold different
            // keys per app.
            if ( resetkey == new ResetPasswordKeyDAO().selectByUserId(userId, app.toString()) )
            {
                request.getRequestDispatcher(app.resetPasswordPage()).forward(request, response);
            }
            else
            {
                // For YC_ANSWERS the error reaches the page as a JSON Response under "message";
                // other apps get the plain text under "error".
                if ( App.YC_ANSWERS.equals(app) )
                {
                    Response res = new Response();
                    res.setMessage(RESET_PASSWORD_ERR_MSG);
                    res.setStatus(false);
                    request.setAttribute("message", new Gson().toJson(res));
                }
                else
                {
                    request.setAttribute(ERROR, RESET_PASSWORD_ERR_MSG);
                }
                request.getRequestDispatcher("error.jsp").forward(request, response);
            }

        }
        catch ( Exception e )
        {
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
            // sendError on a committed response would throw IllegalStateException, for example
            // after a forward has already written output, so it is skipped then.
            if ( !response.isCommitted() )
            {
                response.sendError(e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
