/*
 * Maps each known host name to a blog link and to a display language. getLanguageByDomain compares
 * a host name, ignoring case, against the three _IO domains, which give EN, and the three _CN
 * domains, which give CN. Any other host, and any invalid one, falls back to EN.
 */
package com.renvalor.lang.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Domain {

    /**
     * Each constant pairs the host name that getLanguageByDomain matches with the link that
     * getBlogLink returns; the three _CN constants share one blog link.
     */
    GCEASY_IO ("site-a.example",  "https://blog.site-a.example"),
    GCEASY_CN ("site-a.cn-mirror.example", "https://blog.cn-mirror.example"),

    FASTTHREAD_IO ("site-b.example", "https://blog.site-b.example/"),
    FASTTHREAD_CN ("site-b.cn-mirror.example", "https://blog.cn-mirror.example"),

    HEAPHERO_IO ("site-c.example", "https://blog.site-c.example"),
    HEAPHERO_CN ("site-c.cn-mirror.example", "https://blog.cn-mirror.example");

    private static final Logger s_logger = LogManager.getLogger(Domain.class);

    private String domain;

    private String blogLink;

    private Domain(String domain, String blogLink) {
        this.domain = domain;
        this.blogLink = blogLink;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getBlogLink(){
        return this.blogLink;
    }

    public static Language getLanguageByDomain(String domainName){
        try{
            // The exception thrown here is caught just below, so an invalid name is logged and
            // ends in EN instead of reaching the caller.
            if(!StringUtil.isValid(domainName)){
                throw new IllegalArgumentException("Invalid domain: " + domainName);
            }
            if(domainName.toLowerCase().equalsIgnoreCase(GCEASY_IO.getDomain().toLowerCase())
                    || domainName.toLowerCase().equalsIgnoreCase(FASTTHREAD_IO.getDomain().toLowerCase())
                    || domainName.toLowerCase().equalsIgnoreCase(HEAPHERO_IO.getDomain().toLowerCase())
            ) return Language.EN;
            
            if(domainName.toLowerCase().equalsIgnoreCase(GCEASY_CN.getDomain().toLowerCase())
                    || domainName.toLowerCase().equalsIgnoreCase(FASTTHREAD_CN.getDomain().toLowerCase())
                    || domainName.toLowerCase().equalsIgnoreCase(HEAPHERO_CN.getDomain().toLowerCase())
            ) return Language.CN;
        }catch (Exception e){
            s_logger.error("Failed to get the language by domain - " + domainName + ", due to " + ExceptionUtil.getDetails(e));
        }
        // Unmatched hosts also end here without logging; for example "localhost" matches none of
        // the six domains and yields EN.
        return Language.EN;
    }
}
