package com.renvalor.yccloud.servlet;

import javax.servlet.http.HttpServlet;

/**
 * The cloud sign-up servlet. Only its class loader is used so far (ForgotPasswordServlet loads the
 * e-mail templates through it).
 */
@SuppressWarnings("serial")
public class YCCloudSignupServletInternal extends HttpServlet {
}
