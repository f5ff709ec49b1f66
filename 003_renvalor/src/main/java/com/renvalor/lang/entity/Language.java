/*
 * Defines the two supported languages and works out which one applies to a request, falling back
 * to EN whenever input is missing or unknown or a lookup throws. Each constant carries its code
 * string and the zero-based CSV column that holds its text, which I18NUtility reads when it loads
 * translations.
 */
package com.renvalor.lang.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Language {
    EN ("EN", 0), CN ("CN", 1);

    private static final Logger s_logger = LogManager.getLogger(Language.class);

    public static final String LANGAUGE_TYPE = "languageType";
    
    /**
     * Static cache shared by all requests. Only the languageType system property sets it, and only
     * resetLanguage clears it.
     */
    private static Language languageType;

    private String name;

    private int columnNumber;

    private Language(String name, int columnNumber) {
        this.name = name;
        this.columnNumber = columnNumber;
    }

    public String language(){
        return this.name;
    }

    public int getColumnNumber(){
        return this.columnNumber;
    }

    /**
     * Matches the code ignoring case, so "cn" or "Cn" give CN. Null, invalid and unknown codes
     * such as "fr" give EN; only the invalid case is logged.
     */
    public static Language lineantValueOf(String language){
        try{
            if(!StringUtil.isValid(language)){
                throw new IllegalArgumentException("Invalid language: " + language);
            }
            if(language.toLowerCase().equalsIgnoreCase(EN.language().toLowerCase())) return EN;
            if(language.toLowerCase().equalsIgnoreCase(CN.language().toLowerCase())) return CN;
        }catch (Exception e){
            s_logger.error("Failed to get the lineant value of " + language + ", due to " + ExceptionUtil.getDetails(e));
        }
        return EN;
    }

    /**
     * Resolution order is the cached value, then the languageType system property, then the
     * session attribute, then the request host. A result taken from the system property is stored
     * statically and returned for every later request until resetLanguage runs.
     */
    public static Language getLanguage(HttpServletRequest request){
        try{
            if(languageType != null) return languageType;

            String lang = System.getProperty(LANGAUGE_TYPE);
            if(StringUtil.isValid(lang)){
                languageType = lineantValueOf(lang);
                return languageType;
            }
            
            // Passing TRUE creates a session when none exists, so this lookup can start a new
            // session for the request.
            Language language = (Language) request.getSession(Boolean.TRUE).getAttribute(LANGAUGE_TYPE);
            if(language != null){
                // The stored constant goes back through lineantValueOf, which returns the same EN
                // or CN. It is not cached, so each request reads its own session.
                return lineantValueOf(language.language());
            }

            String domain = request.getServerName();
            return Domain.getLanguageByDomain(domain);
        }catch (Exception e){
            s_logger.error("Failed to get the language from session - " + ExceptionUtil.getDetails(e));
            return EN;
        }
    }

    /**
     * Returns 0 for EN and 1 for CN. A null language is logged and also yields EN's column, 0.
     */
    public static int getColumnNumberByLanguage(Language language){
        try{
            if(language == null){
                throw new IllegalArgumentException("Invalid language: " + language);
            }
            switch (language){
                case EN : return EN.getColumnNumber();
                case CN : return CN.getColumnNumber();
            }
            return EN.getColumnNumber();
        }catch (Exception e){
            s_logger.error("Failed to get csv column number by language - " + language + ", due to " + ExceptionUtil.getDetails(e));
            return EN.getColumnNumber();
        }
    }

    public static void resetLanguage(){
        languageType = null;
        // The property is cleared along with the cache; otherwise the next getLanguage call would
        // read the property again and cache it again.
        System.clearProperty(LANGAUGE_TYPE);
    }
}
