/*
 * Serves a POST endpoint that receives a heap dump, analyzes it and answers in JSON or XML. doPost
 * first sets file name and path attributes on the request through preProcess, then checks
 * authorization, writes the payload to disk and builds metadata. The public analyze hands the
 * stored file to PowerBroker.webInvoke, which fills a HeapHeroJSONResponse. That response is
 * rejected unless it carries a valid total size; otherwise it gets report links from a share URL
 * and is serialized to match the Accept type. Analysis failures become error bodies in the same
 * format, and HDStorageManager.uploadAndCleanup runs whether analysis succeeded or not.
 */
package com.renvalor.heaphero.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

public class HeapHeroAPIServlet extends HttpServlet {
    protected static final Logger s_logger = LogManager.getLogger(HeapHeroAPIServlet.class);
    public static String HEAP_DUMP_NOT_FOUND = "Heap Dump not sent in the request";
    public static final String CONTENT_TYPE_NOT_FOUND = "Content-Type parameter not found. Please pass Content-Type in HTTP URL or in a request header.";
    /**
     * Root element for XML bodies. buildResponseObject and doPost's catch blocks use this constant
     * directly, while authorization and analyze errors go through getXMLRootElement.
     */
    public static final String HH_XML_ROOT_ELEMENT = "heapheroResponse";

    /**
     * This method is used to handle the POST methods.
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HDMetaData metadata = null;
        try {
            // Runs before the payload is read, so the name and path attributes it sets are already
            // on the request when readPayload is called.
            preProcess(request, response);
            AcceptType acceptType = BaseAPIServlet.acceptType(request);
            s_logger.info("Accept Type: " + acceptType);
            AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement());
            // Unauthorized requests end here with nothing written by this method; isAuthorized
            // receives the response, accept type and root element for that case.
            if (!authData.isAuthorized()) {
                return;
            }
            //read the payload and write it to the disk
            FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK, Boolean.FALSE);

            metadata = new HDMetaData(fid.getPath(), request);
            String json = analyze(fid, request, response, authData, metadata);
            s_logger.info("Heap API Response: " + json);
            // An error body returned by analyze also passes this check, so it is written and
            // recorded like a result. Only null skips both the reply and the incident details.
            if (json != null) {
                HttpResponseUtil.writeResponse(response, json, acceptType);
                CalendarIncidentBuilder.createHDDetails(metadata, json, request, response);
            }
        } catch (IllegalStateException e) {
            handleMemoryLimitError(e, request, response);
        } catch (Throwable e) {
            s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
            APIServlet.writeErrorResponse(response, e, "Failed to handle the request", BaseAPIServlet.acceptType(request), HeapHeroAPIServlet.HH_XML_ROOT_ELEMENT);
        }
    }

    /**
     * Replies with the exception's message in the request's accept type; it is protected so a
     * subclass can replace it.
     */
    protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
        APIServlet.writeErrorResponse(response, e, e.getMessage(), BaseAPIServlet.acceptType(request), HeapHeroAPIServlet.HH_XML_ROOT_ELEMENT);
    }

    public static void preProcess(HttpServletRequest request, HttpServletResponse response, HDMetaData hdMetaData) {

        // Becomes "api upload" unless the request is a cool-tools or remote-location one, in which
        // case it becomes "web upload".
        String tag = (!AppOffering.isCoolToolsRequest(request) && !AppOffering.isRemoteLocation(request)) ? "api upload" : "web upload";

        StringBuilder calendarIncidentDir = CalendarIncidentBuilder.create(request, response, tag);
        // A non-null directory from CalendarIncidentBuilder.create places the dump inside it.
        // Otherwise the file name comes from the request or the metadata.
        if (calendarIncidentDir != null) { // request to save in calendar dir

            // The name is computed from the request stored under the childRequest attribute, not
            // from this request.
            HttpServletRequest childRequest = (HttpServletRequest) request.getAttribute("childRequest");
            StringBuilder hdFileName = YCReceiverServletHeap.computeHDFileName(childRequest);

            StoreMan storeMan = StoreMan.getInstance(request);
            request.setAttribute("fileNameAsIs", hdFileName.toString());
            // The path is the directory, then the store's separator, then the computed name.
            String filePath = new StringBuilder(calendarIncidentDir).append(storeMan.separator()).append(hdFileName).toString();
            request.setAttribute("filePathAsIs", filePath);

        } else { // normal flow
            // A caller-supplied fileName parameter suppresses the random name. For example, with
            // no parameter and null metadata, fileNameAsIs becomes a UUID followed by ".hprof" and
            // filePathAsIs stays unset.
            if (request.getParameter("fileName") == null) {
                request.setAttribute("fileNameAsIs", UUID.randomUUID() + ".hprof");
            }
            // Metadata wins over the UUID name and also sets the path.
            if (hdMetaData!=null) {
                request.setAttribute("fileNameAsIs", hdMetaData.getHDFileName());
                request.setAttribute("filePathAsIs", hdMetaData.getLocalFilePath());
            }
        }
    }

    /**
     * doPost uses this form, so on the normal flow only the fileName check and the UUID name
     * apply.
     */
    public static void preProcess(HttpServletRequest request, HttpServletResponse response) {
        preProcess(request, response, null);
    }


    private Object analyze(String filePath, HttpServletRequest request,
                           HDMetaData metaData, AcceptType acceptType, String shareURLPrefix) throws Throwable {
        try {
            ProblemPrinter matRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
            ProblemPrinter superPowerRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
            WebResponse webResponse = new WebResponse();
            HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();
            // webInvoke fills both problem printers, the web response and apiResponse in place;
            // only apiResponse is used afterwards.
            PowerBroker.webInvoke(filePath, metaData, matRCAReport, superPowerRCAReport, request, webResponse,
                    apiResponse);

            if (!isValid(apiResponse)) {
                throw new IllegalStateException("Failed to handle request");
            }
            // The host is rewritten after the share URL is built. The PDF link is that URL plus
            // "&isPrinterFriendly=true", so it assumes a query string is already present.
            String graphURL = buildGraphURL(request, shareURLPrefix, metaData);
            graphURL = CloudUtil.replaceHost(graphURL);
            apiResponse.setGraphURL(graphURL);
            apiResponse.setWebReport(graphURL);
            apiResponse.setPDFReport(new StringBuilder().append(graphURL)
                    .append("&").append("isPrinterFriendly")
                    .append("=true").toString());

            return buildResponseObject(acceptType, apiResponse, request);
        } catch (Exception e) {
            s_logger.error("Failed to analyze heap dump: " + ExceptionUtil.getDetails(e));
            // Rethrown after logging, so the public analyze can convert it into an error body.
            throw e;
        }
    }

    public static void setProblems(ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport, HttpServletRequest request, HeapHeroJSONResponse apiResponse) {
        if (apiResponse == null) {
            return;
        }
        // Uses the MAT printer when PowerBroker reports a MAT process and the other printer
        // otherwise. yCrash report requests get header-style descriptions.
        ProblemPrinter rcaReport = PowerBroker.isMatProcess() ? matRCAReport : superPowerRCAReport;
        ProblemCountDescriptionType dataType = AppOffering.isYCrashReport(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
        List<Problem> problems = ThreadDumpAPIResponseBuilder.mapProblemPrinter(rcaReport, dataType);
        // A null list leaves any problems already on the response unchanged.
        if (problems != null) {
            apiResponse.setProblem(problems);
        }
    }

    /**
     * A response counts as valid only when its total size passes StringUtil.isValid. A null
     * response or an exception during the check makes it invalid.
     */
    public static boolean isValid(HeapHeroJSONResponse apiResponse) {
        try {
            if(apiResponse == null) {
                return Boolean.FALSE;
            }
            if (StringUtil.isValid(apiResponse.getTotalSize())) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to isValid: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    public String analyze(FileIdentifier fid,
            HttpServletRequest request,
            HttpServletResponse response, AuthData authData, HDMetaData hdMetaData)
            throws Throwable {
        AcceptType acceptType = BaseAPIServlet.acceptType(request);
        try {
            // A null share prefix is passed on. The cast holds because buildResponseObject returns
            // a String in both branches.
            return (String) analyze(fid.getPath(), request, hdMetaData, acceptType, null);
        } catch (Exception e) {
            s_logger.error("Failed to analyze heap dump:" + ExceptionUtil.getDetails(e));
            // Errors come back in the request's accept type, under this servlet's root element.
            return (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), acceptType,
                    getXMLRootElement());
        } finally {
            // Runs after success or failure, before doPost writes the reply.
            HDStorageManager.uploadAndCleanup(hdMetaData, request);
        }
    }

    /**
     * Returns the constant here; a subclass can override it to change the root for authorization
     * and analysis errors.
     */
    public String getXMLRootElement() {
        return HeapHeroAPIServlet.HH_XML_ROOT_ELEMENT;
    }

    public static String buildGraphURL(HttpServletRequest request, String shareURLPrefix, HDMetaData hdMetaData) {
        try {
            // Any failure is logged and yields an empty string, so the analysis still returns with
            // empty report links instead of failing.
            return ShareURLUtil.generateHeapHeroShareURL(request, shareURLPrefix, hdMetaData);
        } catch (Exception e) {
            s_logger.error("Failed to buildGraphURL: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    public static Object buildResponseObject(AcceptType acceptType,
            HeapHeroJSONResponse response, HttpServletRequest request) {
        switch (acceptType) {
            case XML:
                // The JSONObject is built from the bean's getters and then wrapped under the
                // HeapHero root element.
                JSONObject obj = new JSONObject(response);
                return XML.toString(obj, HH_XML_ROOT_ELEMENT);
            case JSON:
            default:
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                return gson.toJson(response);
        }
    }

}
