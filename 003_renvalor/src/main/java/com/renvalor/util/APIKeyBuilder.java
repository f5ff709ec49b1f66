/*
 * Returns the API key shown for the current user: on a free offering it reads the session "user"
 * attribute and looks up that user's API access record, otherwise it takes the license's "UserNo"
 * feature. No user, no record, an invalid license value or any exception all yield an empty
 * string.
 */
package com.renvalor.util;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.User;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIKeyBuilder {
    private static final Logger s_logger = LogManager.getLogger(APIKeyBuilder.class);

    public static String getUserNoKey(HttpServletRequest request) {
        try {
            if (AppOfferingEnum.isFree()) {
                // getSession() creates a session when none exists, so an anonymous request reaches
                // the null check and returns an empty string instead of failing.
                User user = (User)request.getSession().getAttribute("user");
                if (user == null) return "";
                
                APIAccessData apiAccessData = new APIAccessDAO().selectAPIAccessByUserId(user.getUserId());
                
                return (apiAccessData != null) ? apiAccessData.getApiKey() : "";
            } else {
                return getUserNoFromLicense();
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the apiKey - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    public static String getUserNoFromLicense() {
        LicenseManager manager = LicenseManager.getInstance();

        String licenseAPIKey = manager.getFeature("UserNo");
        return StringUtil.isValid(licenseAPIKey) ? licenseAPIKey : "";
    }
}
