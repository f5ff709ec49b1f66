/*
 * Base servlet that loads a stored analysis result for one data type and sends the user to the
 * matching report page. Subclasses supply the data type, the JSON response class, the post-load
 * step and the target URL prefix, and doProcess calls them in a fixed order. It reads the type's
 * JSON file from the request's RCA storage directory and copies its graph URL's query parameters
 * into request attributes. The subclass then loads its own results into the session. A failure can
 * leave a fault message in the session under faultDetails.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReportLoaderServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(ReportLoaderServlet.class);
    public static final String RETURN_URL = "returnURL";
    public static final String DETAILS = "\"details\": \"";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) {
        ResultType resultType = ResultType.NO_DATA;
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            // clear fault details if already exist
            request.getSession().removeAttribute("faultDetails");
            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            String jsonFileName = dataType().fileName();
            String jsonFilePath  = dirPath + jsonFileName;

            boolean isFileExist = storeMan.doesFileExist(jsonFilePath);
            // A heap dump report is loaded even when its JSON file is missing. For any other type,
            // a missing file gives NO_DATA without calling the subclass.
            boolean isHeapReport = YCrashDataType.HEAP_DUMP.fileName().equalsIgnoreCase(jsonFileName);

            resultType = (isFileExist || isHeapReport) ? loadResultToSession(request, jsonFilePath) : ResultType.NO_DATA;
            s_logger.info("Result Type: " + resultType);
            String prefixURL = getPrefixURL(resultType, request);

            String url = ReportURL.suffixURL(prefixURL, request);
            // When TContext has a storage path, the target URL is stored in the session under
            // returnURL instead of forwarding. The method then returns without writing a response.
            if (StringUtil.isValid(TContext.storagePath())) {
                request.getSession().setAttribute(RETURN_URL, url);
                return;
            }

            getServletConfig().getServletContext().getRequestDispatcher(url).forward(request, response);
        } catch (Exception e) {
            // Any failure, including one during the forward, is logged and rethrown as an
            // IllegalArgumentException with a generic message that does not carry the original
            // cause.
            s_logger.error("Failed to load doProcess: " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Sorry, Failed to handle your request");
        }
    }

    /**
     * Reads the file as lines and parses only the first line as JSON of the subclass's response
     * class. If read returns null, parsing is skipped, but loadAnalysisResultToSession still runs.
     * Any exception yields FAULT after handleFault searches whatever content was read.
     */
    protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {
        List<String> content = null;
        try {
            StoreMan storeMan = StoreMan.getInstance(oRequest);
            content = storeMan.read(filePath);
            if (content != null) {
                BaseJSONResponse jsonResponseObj = (BaseJSONResponse) new Gson().fromJson(content.get(0), getJSONResponseClass());
                populateORequest(oRequest, jsonResponseObj);
            }
            return loadAnalysisResultToSession(oRequest);
        } catch (Exception e) {
            s_logger.error("Failed to load" + dataType() + " AnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
            handleFault(oRequest, content);
        }
        return ResultType.FAULT;
    }

    /**
     * The marker is 12 characters long; its length is handed to ParserUtil.plough together with
     * the marker and END_TEXT.
     */
    public static final int DETAILS_LEN = DETAILS.length();
    public static final String END_TEXT = "\"";
    public static final String FAULT_DETAILS = "faultDetails";

    /**
     * Scans the lines in order and stores, as faultDetails, the first valid value that plough
     * returns for the details marker. Null or empty content does nothing, and errors here are only
     * logged, so they never replace the FAULT result.
     */
    protected static void handleFault(HttpServletRequest request, List<String> content) {
        try {
            if (content == null || content.size() == 0) {
                return;
            }
            for (String line : content) {
                String fault = ParserUtil.plough(line, DETAILS, DETAILS_LEN, END_TEXT);
                if (StringUtil.isValid(fault)) {
                    request.getSession().setAttribute(FAULT_DETAILS, fault);
                    return;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle Fault: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Takes the part of the graph URL that ParserUtil.plough returns for "?" and splits it into
     * key=value pairs. Splitting with a limit of 2 keeps any "=" inside a value, and a bare key
     * gets an empty string. For example, "a=1&b=x=y&c" sets a to "1", b to "x=y" and c to "".
     * Values are stored as given, without URL decoding.
     */
    public static void populateORequest(HttpServletRequest oRequest, BaseJSONResponse jsonResponse) {
        String webReportURL = jsonResponse.getGraphURL();
        String parameters = ParserUtil.plough(webReportURL, "?", 1);
        String[] keyValues = parameters.split("&");
        for (String keyValue : keyValues) {
            String[] tokens = keyValue.split("=", 2);
            oRequest.setAttribute(tokens[0], tokens.length > 1 ? tokens[1] : "");
        }
    }

    /**
     * Receives the load outcome, so a subclass can choose different pages for data, no data or a
     * fault.
     */
    protected abstract String getPrefixURL(ResultType resultType, HttpServletRequest request);

    protected abstract YCrashDataType dataType();

    protected abstract ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception;

    protected abstract Class getJSONResponseClass();
}
