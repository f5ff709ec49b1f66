/*
 * Chooses between the international and the CN variants of a captcha script URL, a host name and a
 * blog link. The choice depends only on whether the languageType system property equals "CN",
 * ignoring case. It reads neither the session nor Language's cached value.
 */
package com.renvalor.lang.util;

import com.renvalor.lang.entity.Domain;
import com.renvalor.lang.entity.Language;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChinaUtil {

    private static final Logger s_logger = LogManager.getLogger(ChinaUtil.class);

    public static final String GOOGLE_CAPTCHA = "https://www.google.com/recaptcha/api.js";
    public static final String CHINESE_CAPTCHA = "https://www.recaptcha.net/recaptcha/api.js";

    public static boolean isChinese(){
        try{
            String lang = System.getProperty(Language.LANGAUGE_TYPE);
            // equalsIgnoreCase returns false for a null argument, so an unset property counts as
            // not Chinese.
            Boolean isChinese = Language.CN.language().equalsIgnoreCase(lang);
            if(isChinese) return Boolean.TRUE;
        }catch(Exception e){
            s_logger.error("Failed to check chinese system property - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static void reset(){
        // Only the property is cleared here; Language.resetLanguage also clears the static
        // language cache that getLanguage may already hold.
        System.clearProperty(Language.LANGAUGE_TYPE);
    }

    public static String getCaptchaURL(){
        try{
            if(!isChinese()) return GOOGLE_CAPTCHA;
            return CHINESE_CAPTCHA;
        }catch (Exception e){
            s_logger.error("Failed to check  captcha library " + ExceptionUtil.getDetails(e));
            return GOOGLE_CAPTCHA;
        }
    }

    public static String getDomainName(){
        try{
            // Both this method and getBlogLink use the GCEASY constants, whichever host serves the
            // request.
            if(isChinese()) return Domain.GCEASY_CN.getDomain();
        }catch(Exception e){
            s_logger.error("Failed to check  domain name dynamically " + ExceptionUtil.getDetails(e));
        }
        return  Domain.GCEASY_IO.getDomain();
    }

    public static String getBlogLink(){
        try{
            if(isChinese()) return  Domain.GCEASY_CN.getBlogLink();
        }catch(Exception e){
            s_logger.error("Failed to load blog " + ExceptionUtil.getDetails(e));
        }
        return Domain.GCEASY_IO.getBlogLink();
    }

}
