package com.renvalor.servlet;

/**
 * The sign-up servlet's name for the messages of SignupServlet (GENERIC_ERROR) that the account
 * servlets answer with.
 */
public abstract class SignupServletInternal extends SignupServlet {
}
