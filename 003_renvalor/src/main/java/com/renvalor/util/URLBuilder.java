/*
 * Builds absolute URL prefixes and request path suffixes from an HttpServletRequest. The system
 * properties appURLPrefix and appHostName can override what the request reports. urlPrefix joins
 * scheme, a host from computeHostName, a port from portNumber that is left out for default ports,
 * and the context path. urlSuffix joins context path, servlet path, path info and query string.
 * All members are static and keep no state.
 */
package com.renvalor.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.Boolean.TRUE;

public class URLBuilder {

    private static final Logger s_logger = LogManager.getLogger(URLBuilder.class);

    public static final String APP_URL_PREFIX = "appURLPrefix";
    public static final String APP_HOST_NAME = "appHostName";

    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public static final String PORT_80 = "80";
    public static final String PORT_443 = "443";

    public static final String NO_DATA = "";
    public static final String NO_PORT = "";

    /**
     * Loopback host names are replaced by default.
     */
    public static String urlPrefix(HttpServletRequest request) {
        return urlPrefix(request, TRUE);
    }

    public static String urlPrefix(HttpServletRequest request, boolean overrideLocalHost) {

        StringBuilder uri = new StringBuilder();

        String sysPropertyAppURLPrefix = System.getProperty(APP_URL_PREFIX);
        if(StringUtil.isValid(sysPropertyAppURLPrefix)) {
            uri.append(sysPropertyAppURLPrefix);
            return uri.toString();
        }

        String scheme = request.getScheme();
        uri.append(scheme).append("://");
        uri.append(computeHostName(request, overrideLocalHost));

        String port = portNumber(scheme, request);
        if(StringUtil.isValid(port))
            uri.append(":").append(port);

        // The context path is empty for the root context, so it then adds nothing.
        if(StringUtil.isValid(request.getContextPath()))
            uri.append(request.getContextPath());

        return uri.toString();
    }

    /**
     * Loopback names are replaced by default.
     */
    public static String computeHostName(HttpServletRequest request) {
        return computeHostName(request, TRUE);
    }

    /*
    If request.getServerName() returns a loop back IP address then fetch the IP address of local machine
    If the IP address of local machine is also a loop back IP address then fetch the host name
    If the host name is also a loop back IP address then return loop back 127.0.0.1
    If the host name is not a loop back IP address then return the host name
     */
    public static String computeHostName(HttpServletRequest request, boolean overrideLocalHost) {
        // A valid appHostName property wins over the request and over all loopback handling.
        try {
            String appHostName = System.getProperty(APP_HOST_NAME);
            if(StringUtil.isValid(appHostName))
                return appHostName;

            String serverHostName = request.getServerName();
            boolean isLocalHost = isLocalHost(serverHostName);
            // A loopback server name is kept as-is only when overrideLocalHost is false, and a
            // non-loopback name is always returned unchanged.
            if(isLocalHost && !overrideLocalHost)
                return serverHostName;

            if(!isLocalHost)
                return serverHostName;

            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();
            if(!isLocalHost(localHostIP))
                return localHostIP;

            String localHostName = ipAddr.getHostName();
            if(isLocalHost(localHostName))
                return "127.0.0.1";

            return localHostName;

        } catch (Exception e) {
            s_logger.error("Failed to compute host name: " + ExceptionUtil.getDetails(e));
            return "127.0.0.1";
        }
    }

    /**
     * Returns an empty string for http on 80 and https on 443, so urlPrefix omits the port; https
     * on 8443 gives "8443". A failure reading the port also omits it.
     */
    private static String portNumber(String scheme, HttpServletRequest request) {
        try {
            int port = request.getServerPort();
            if(HTTP.equals(scheme) && port == 80) return NO_PORT;
            if(HTTPS.equals(scheme) && port == 443) return NO_PORT;
            return String.valueOf(port);
        } catch (Exception e){
            return NO_PORT;
        }
    }

    public static final boolean isLocalHost(String hostName) {
        return hostName.equals("localhost") || hostName.equals("127.0.0.1") || hostName.equals("0:0:0:0:0:0:0:1");
    }

    /**
     * Example: context /app, servlet /view, path info /42 and query a=1 give "/app/view/42?a=1".
     * Parts that fail isValid are skipped. A null request or any exception yields an empty string.
     */
    public static final String urlSuffix(HttpServletRequest request) {
        try {
            if(request == null)
                return NO_DATA;

            String contextPath = request.getContextPath();
            String servletPath = request.getServletPath();
            String pathInfo = request.getPathInfo();
            String queryString = request.getQueryString();

            StringBuilder urlSuffix = new StringBuilder();

            if(StringUtil.isValid(contextPath))
                urlSuffix.append(contextPath);

            if(StringUtil.isValid(servletPath))
                urlSuffix.append(servletPath);

            if(StringUtil.isValid(pathInfo))
                urlSuffix.append(pathInfo);

            if(StringUtil.isValid(queryString))
                urlSuffix.append("?").append(queryString);

            return urlSuffix.toString();
        } catch (Exception e) {
            s_logger.error("failed to build URL suffix: " + ExceptionUtil.getDetails(e));
        }
        return NO_DATA;
    }

}
