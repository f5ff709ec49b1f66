/*
 * Translates UI strings for one page into the request's language. The page's translation CSV is
 * loaded on first use into a static map that all instances share. getContent resolves the language
 * through Language.getLanguage, fetches or lazily builds the page entry through
 * I18NUtility.readCSV, and returns the original text whenever no translation is found or any step
 * throws.
 */
package com.renvalor.lang.util;

import com.renvalor.lang.entity.Language;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentProvider {

    private static final Logger s_logger = LogManager.getLogger(ContentProvider.class);

    private static final String CSV_EXT = ".csv";
    public static final String LANG_FOLDER = "lang/";
    /**
     * Keyed by page name, then language, then source text. Once an entry is stored it stays for
     * the life of the class, even an empty one left by a failed read.
     */
    public static Map<String /*pageName*/, Map<Language, Map<String /*key*/, String /*value*/>>> content = Collections.synchronizedMap(new HashMap<>());

    private String pageName;
    private HttpServletRequest request;

    public ContentProvider(){ }

    public ContentProvider(String pageName, HttpServletRequest request){
        this.pageName = pageName;
        this.request = request;
    }

    public String getContent(String text){
        String translatedText = null;
        try{
           // Without a page name there is no file to load, so the text comes back untranslated.
           if(!StringUtil.isValid(pageName)) return text;
           Language selectedLanguage = Language.getLanguage(request);

           Map<Language, Map<String, String>>  pageContent = content.get(pageName);
           if(pageContent == null){
               initializeContent();
               // If loading failed, the page maps to an empty map and get(selectedLanguage) is
               // null. The resulting exception is caught, and the fallback in finally returns the
               // original text.
               translatedText = content.get(pageName).get(selectedLanguage).get(text);
           } else {
               translatedText = pageContent.get(selectedLanguage).get(text);
           }

        }catch (Exception e){
            s_logger.error("Failed to get translated text - " + ExceptionUtil.getBriefDetails(e));
        }finally {
            //If Translation is not found, then by default return same string
            translatedText = !StringUtil.isValid(translatedText) ? text : translatedText;
        }
        return translatedText;
    }

    private synchronized void initializeContent(){
        try{
            App app = App.getApp(request);
            // For example, an app whose toString is "Alpha" with page "home" gives the classpath
            // resource "lang/alpha/home.csv".
            String fileName = LANG_FOLDER + app.toString().toLowerCase() + "/" + pageName + CSV_EXT;
            content.put(pageName, I18NUtility.readCSV(fileName));
        }catch (Exception e){
            s_logger.error("Failed to initialize the map with all languages - " + ExceptionUtil.getDetails(e));
        }
    }

    public String getPageName() {
        return this.pageName;
    }

    public HttpServletRequest getRequest(){
        return this.request;
    }

}
