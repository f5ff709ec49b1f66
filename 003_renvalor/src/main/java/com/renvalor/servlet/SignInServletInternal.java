package com.renvalor.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignInServletInternal extends SignupServlet
{

    private static final Logger s_logger = LogManager.getLogger(SignInServletInternal.class);

    @Override
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try
        {
            /*
             * Create a session if none exists.
             */
            request.getSession(Boolean.TRUE);
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            boolean rememberMe = "true".equals(request.getParameter("rememberMe"));

            /*
             * get the application category
             */
            App app = App.getApp(request);
            /*
             * I18N
             */
            ContentProvider cp = new ContentProvider("gc-signin-modal", request);

            boolean isInputValid = isSignInInputValid(email, password, app, cp, res);
            if ( !isInputValid )
            {
                return;
            }

            /*
             * Check with database to get the user information
             */

            UserDAO userDao = new UserDAO();
            User userData = userDao.selectByEmail(email);
            /*
             * Check if the provided EmailID exists in user table
             */
            if ( userData == null )
            {
                res.setMessage(cp.getContent("Sorry! Your account doesn't exist"));
                res.setStatus(false);
                return;
            }
            /*
             * If user provided EmailID exists check the provided password is valid, if password field in user table is null then it's a invalid password.
             */
            String dbPassword = userData.getPassword();
            if ( !StringUtil.isValid(dbPassword) )
            {
                res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                res.setStatus(false);
                return;
            }

            /*
             * stored passwords are MD5 hex, possibly encoded in base64 format
             */

            boolean isBase64 = CodecUtil.isBase64(dbPassword);
            String decodePassword = dbPassword;
            if ( isBase64 )
            {
                decodePassword = CodecUtil.base64Decode(dbPassword);
            }

            String inputPasswordMD5 = CodecUtil.md5Hex(password);

            /*
             * if both passwords are equal then it's a valid user else it's a invalid user
             */
            if ( inputPasswordMD5.equals(decodePassword) )
            {
                /*
                 * Initialize the login.
                 */
                loginInit(userData, request);
                res.setStatus(Boolean.TRUE);
            }
            else if ( !dbPassword.matches("[0-9a-fA-F]{32}") && !decodePassword.matches("[0-9a-fA-F]{32}") && password.equals(dbPassword) )
            {
                /* plain-text password in the database: store it as base64-encoded MD5 */

                String md5Pwd = CodecUtil.md5Hex(dbPassword);
                String base64Pwd = CodecUtil.base64Encode(md5Pwd);

                userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());
                loginInit(userData, request);
                res.setStatus(Boolean.TRUE);
            }
            else
            {
                res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                res.setStatus(false);
                return;
            }

            if ( rememberMe )
            {
                String cookieId = UUID.randomUUID().toString();
                addCookie(response, "REMEMBER_ME", cookieId, 2592000/* Timeout is 30 days --> 30 * 24 * 60 * 60 */);
                /*
                 * Update the newly created cookie id to current user.
                 */
                userDao.updateCookieId(userData.getUserId(), cookieId);
            }
        }
        catch ( IllegalArgumentException ie )
        {
            s_logger.error("Failed to authenticate user " + ExceptionUtil.getDetails(ie));
            res.setMessage(ie.getMessage());
            res.setStatus(false);
            return;
        }
        catch ( Exception e )
        {
            s_logger.error("Failed to authenticate the user: " + ExceptionUtil.getDetails(e));
            res.setMessage(GENERIC_ERROR);
            res.setStatus(false);
            return;
        }
        finally
        {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
