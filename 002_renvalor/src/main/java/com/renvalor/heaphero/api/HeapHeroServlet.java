/*
 * Receives heap dump uploads over HTTP POST and analyzes them, either from one whole request body
 * or from a series of multipart chunks described by a Content-Range header. doPost checks
 * authorization and builds HDMetaData from the request. It then sends whole-body uploads to
 * analyzeAPIRequest, or appends each chunk to disk through writeChunk until the last byte arrives,
 * and uncompresses compressed uploads before analysis. analyze runs the SuperPower and EAT
 * parsers, starts the raw dump upload, records an incident and builds a report URL from an
 * encrypted storage path. Request attributes set by the preProcess helpers carry the target file
 * name and path to the payload reader, and replies are written in doPost's finally block.
 */
package com.renvalor.heaphero.api;

import com.elnoza.exception.AnalysisException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroResponse;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.parser.EATParser;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.heaphero.util.HDUploadThread;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

/**
 * All HTTP requests for uploading heap dumps are intercepted by this class.
 * The parameter "accept" selects an XML or JSON response.
 */

public class HeapHeroServlet extends HttpServlet {

    protected static final Logger s_logger = LogManager.getLogger(HeapHeroServlet.class);

    /**
     * 100 * 1024 = 102400 bytes.
     */
    public static final int BUF_SIZE = 100 * 1024;

    public static final String HH_XML_ROOT_ELEMENT = "heapheroResponse";

    public static final String HD_ROOT_STORAGE_FOLDER = "hd";

    public static final String HD_SUPER_POWER_FOLDER = "superpower";

    public static final String HD_EAT_FOLDER = "eat";

    public static final String HD_REPORT_PAGE = "/heap-report-wc.jsp";

    public static final String HD_EAT_PROBLEM_FILE = "hd-eat-problem.json";

    public static final String HD_METADATA_FILE = "hd-metadata.json";

    public static final String HD_EAT_ERROR_FILE = "hd-eat-error.txt";

    public static final String HD_SUPERPOWER_ERROR_FILE = "hd-superpower-error.txt";

    public static final String INDEX_FILE = "index.zip";

    /**
     * Has the same value, 11, as TOTAL_INDEX_FILES.
     */
    public static final int ZIP_FILE_COUNT = 11;

    public static final String BIN_EXT = ".bin";

    public static final String HPROF_EXT = ".hprof";

    public static final String TEXT_EXT = ".txt";

    public static final String FAILED_MESSAGE = "Sorry! Failed to analyze heap dump.";

    public static final String FAILED_PARSING = "Sorry! Failed to parse heap dump.";

    public static final String FAILED_PARSING_EAT = "Sorry! Failed to parse heap dump using EAT parser.";

    public static final String FAILED_PARSING_SP = "Sorry! Failed to parse heap dump using SuperPower parser.";

    public static final String FAILD_TROUBLESHOOT_REPORT = "Sorry! Failed to load Troubleshooting Report.";

    public static final String FAILD_PERFOMANCE_REPORT = "Sorry! Failed to load Performance Report";

    public static final String EAT_INVALID_HPROF = "Sorry! Failed to parse heap dump using EAT parser. It looks like you have uploaded invalid HPROF file.";

    public static final String SP_INVALID_HPROF = "Sorry! Failed to parse heap dump using SuperPower parser. It looks like you have uploaded invalid HPROF file.";

    public static final String UNKNOWN_HPROF_VERSION = "Unknown HPROF Version";

    public static final String NOT_HPROF_VERSION = "Not a HPROF heap dump";

    /**
     * Carries HTML tags; JSON replies are built with HTML escaping disabled, so such markup
     * reaches the client as literal tags.
     */
    public static final String UNKNOWN_HPROF_VERSION_MSG = "Hint: If the HPROF file was captured from Android then you will " +
            "need to convert file from Android OS to standard HPROF format. You can use <strong>hprof-conv</strong> tool " +
            "that is located in <strong>AndroidSDK/tools/hprof-conv</strong>.";

    public static final String CHECK_ERROR_TEXT = "Please check the details below:";

    public static final String FAILED_FILE_EMPTY = "Sorry! It looks like you've uploaded empty file.";

    public static final String INVALID_VERSION = "invalid version";

    public static final int TOTAL_INDEX_FILES = 11;

    public static final String IS_WC_PARAM = "isWCReport";

    public static final String FILE_NAME = "fileName";
    
    public static final String DISPLAY_NAME = "displayName";

    public static final String COMPRESSED_FILE_NAME = "compressedFileName";

    public static final String INDEX_FILE_COUNT = "indexFileCount";

    public static final String IS_EAT_PARSED = "isEATParse";

    public static final String IS_SP_PARSED = "isSuperPowerParse";

    public static final String TRS_PARM = "trs";

    public static final String PRS_PARM = "prs";

    public static final String CE_PARM = "ce";

    public HeapHeroServlet() {

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Declared before the try so the catch and finally blocks can still build and judge the
        // reply after an early failure.
        AcceptType acceptType = null;

        FileIdentifier fid = null;

        String strResponse = null;

        // Stays null if the failure happens before the remote status is computed; it is then
        // passed as null to writeErrorResponseToStorage.
        HDFilesStorageStatus hdFilesStorageStatus = null;

        HeapHeroResponse hhResponse = new HeapHeroResponse();

        // Obtained before the try so the finally block can always print to it.
        ServletOutputStream output = response.getOutputStream();
        
		// JSON is the default; it is replaced below only when the accept parameter resolves to
		// XML.
		response.setContentType("application/json");

        

        try {
            acceptType = getAcceptType(request);
            if (AcceptType.XML == acceptType) {
                response.setContentType("application/xml");
            }

            // An unauthorized caller gets a status-false reply with the auth message, written by
            // the finally block after the return.
            AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement(), "Not Authorized to access the API", Boolean.FALSE);
            if (!authData.isAuthorized()) {
                hhResponse.setStatus(Boolean.FALSE);
                hhResponse.setMessage(authData.getMessage());
                strResponse = buildResponseObject(acceptType, hhResponse);
                return;
            }

            HDMetaData hdMetaData = new HDMetaData(request);

            // Computed once per request and attached to the metadata, so later steps such as
            // analyze can update the upload position on the same object.
            hdFilesStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(hdMetaData);
            hdMetaData.setHdFilesRemoteStatus(hdFilesStorageStatus);

            String range = request.getHeader("Content-Range");

            // A request that is not multipart, or that has no Content-Range, is treated as a
            // complete dump in one body and analyzed in a single call.
            if (!hdMetaData.isMultipartRequest() || range == null) {

                s_logger.error("Is multipart request? - " + hdMetaData.isMultipartRequest());
                s_logger.error("Is content-range present? - " + range);

                strResponse = analyzeAPIRequest(acceptType, hdMetaData, request, response);

                return;

            }

            // The header must look like "bytes 0-1048575/5242880"; other unit prefixes are
            // rejected with an AnalysisException, whose message goes back to the client.
            if (!range.startsWith("bytes ")) {
                throw new AnalysisException("Unexpected range format: " + range);
            }

            range = range.substring(6);

            // For "0-1048575/5242880" the split on "/" gives the total length 5242880, and the
            // split on "-" then gives chunkFrom 0 and chunkTo 1048575.
            String[] split = range.split(Pattern.quote("/"));
            long fileFullLength = Long.parseLong(split[1]);

            split = split[0].split(Pattern.quote("-"));
            long chunkFrom = Long.parseLong(split[0]);
            long chunkTo = Long.parseLong(split[1]);

            ServletFileUpload upload = new ServletFileUpload();

            FileItemIterator iter = upload.getItemIterator(request);

            String fileName = null;

            // Each non-form part is appended to the same target file, so fid ends up describing
            // the file written by the last such part.
            while (iter.hasNext()) {
                FileItemStream item = iter.next();

                InputStream chunkInputStream = item.openStream();

                fileName = item.getName();

                s_logger.info("File Name - " + fileName);

                if (!item.isFormField()) {

                    s_logger.info("Received chunk from the client");

                    fid = writeChunk(chunkInputStream, hdMetaData, request, response, Boolean.TRUE);

                    s_logger.info("Stored chunk on the disk " + fid.getPath());
                }

            }

            // A chunk is intermediate when its end is not the last byte: with a total of 5242880,
            // chunkTo 1048575 takes this branch, while chunkTo 5242879 (or any value past the
            // total) falls to the else branch.
            if (chunkTo != fileFullLength - 1 && chunkTo <= fileFullLength) {

                // Echoes the client's "ts" parameter back as the message so the client can match
                // this reply to its pending upload.
                String ts = request.getParameter("ts");

                hhResponse.setMessage(ts);
                hhResponse.setStatus(Boolean.TRUE);

                strResponse = buildResponseObject(acceptType, hhResponse);

                s_logger.info("Going back to the client to get the next chunk - " + strResponse);

            } else {

                s_logger.info("All chunks are uploaded of file " + fid.getName());

                // Only uploads with a content encoding were stored as compressed chunks, so only
                // they need an extra uncompress step before parsing.
                if (hdMetaData.getContentEncoding() != null) {
                    writeUncompressFile(request, response, fid, hdMetaData);
                }

                // In test mode the stored file is not parsed; the reply only confirms that every
                // chunk was received.
                if (TContext.isTest()) {
                    hhResponse.setStatus(Boolean.TRUE);
                    hhResponse.setMessage("Success");
                    strResponse = buildResponseObject(acceptType, hhResponse);
                    return;
                }

                strResponse = analyze(acceptType, hdMetaData, request, response);

                s_logger.info("HD analysis response - " + strResponse);

            }

        } catch (AnalysisException ae) {

            s_logger.error("Failed to analize the heap dump file - " + ExceptionUtil.getDetails(ae));
            hhResponse.setMessage(ae.getMessage());
            // Replaces the message for an empty request body with a friendlier text.
            if("No content was present in the request".equals(ae.getMessage())){
                hhResponse.setMessage(FAILED_FILE_EMPTY);
            }
            hhResponse.setStatus(Boolean.FALSE);

            strResponse = buildResponseObject(acceptType, hhResponse);

        } catch (Exception e) {

            s_logger.error("Failed to analize the heap dump file - " + ExceptionUtil.getDetails(e));
            // Unexpected errors get the generic failure text instead of the exception message.
            hhResponse.setMessage(FAILED_MESSAGE);
            hhResponse.setStatus(Boolean.FALSE);

            strResponse = buildResponseObject(acceptType, hhResponse);

        } finally {

            // Boolean.valueOf is true only when the reply text equals "true" ignoring case; a null
            // or JSON reply gives false and takes the normal path below.
            if (Boolean.valueOf(strResponse)) {

                s_logger.info("It's async request. Responsing back to the client...");

                output.print(strResponse);
                output.flush();

                s_logger.info("Flushed ServletOutputStream...");

                return;

            }

            // Success is read from the performanceReport status when present, otherwise from the
            // overall status. A response that parses to null counts as a failure.
            boolean isSuccess = isRepsonseSuccess(strResponse, acceptType);

            // A failure while storing the error reply is logged and swallowed, so the client still
            // receives strResponse.
            try {

                s_logger.info("Response status - " + isSuccess);

                if (!TContext.isTest() && !isSuccess) {

                    s_logger.info("Writing SuperPower error JSON response to storage");

                    writeErrorResponseToStorage(strResponse, request, hdFilesStorageStatus);

                    s_logger.info("Stored SuperPower error JSON response to storage successfully");

                }

            } catch (Exception e) {
                s_logger.error("Failed to check the response status before returning to the client - " + ExceptionUtil.getDetails(e));
            }

            s_logger.info("Responsing back to the client...");

            output.print(strResponse);
            output.flush();

            s_logger.info("Flushed ServletOutputStream...");
        }

    }

 


    /**
     * SuperPower runs first through asyncParser, and EAT then parses the local file. Both failing
     * throws FAILED_PARSING, which the catch below turns into a status-false reply. When one
     * parser fails, its report is attached with a failure message. For example, EAT false and
     * SuperPower true on a web request yield status TRUE with no performance report, so doPost
     * judges it a success. EAT true and SuperPower false attach a performance report whose status
     * is false, so doPost judges it a failure.
     */
    public String analyze(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response) {

        HeapHeroResponse hhResponse = new HeapHeroResponse();

        try {
            SuperPowerResponse superPowerResponse = new SuperPowerResponse();

            SuperPowerParser superPowerParser = new SuperPowerParser();

            superPowerResponse = superPowerParser.asyncParser(hdMetaData, request);

            EATParser eatParser = new EATParser();
            EATResponse eatResponse = eatParser.parse(hdMetaData.getLocalFilePath(), hdMetaData, request);

            boolean isEATParsed = eatResponse.getStatus();
            boolean isSuperPowerParsed = superPowerResponse.getStatus();

            s_logger.info("EAT parser status - " + isEATParsed + ", SuperPower parser status - " + isSuperPowerParsed);

            // Called before the both-failed check, so the raw dump may be uploaded even when
            // neither parser succeeded.
            uploadRawHDToStorage(isEATParsed, hdMetaData, request);

            if (!isEATParsed && !isSuperPowerParsed) {
                throw new AnalysisException(FAILED_PARSING);
            }

            if (!isEATParsed) {
                hhResponse.setTroubleshootReport(eatResponse);
                hhResponse.getTroubleshootReport().setMessage(FAILED_PARSING_EAT);

                // A dump EAT could not parse is marked as completed for upload, and the local
                // compressed copy is deleted when the upload had a content encoding.
                hdMetaData.getHdFilesRemoteStatus().setHDFileUploadPosition(UploadPosition.COMPLETED);
                if (hdMetaData.getContentEncoding() != null) {
                    FileUtil.delete(hdMetaData.getLocalCompressedFilePath());
                }

            }

            if (!isSuperPowerParsed) {
                hhResponse.setPerformanceReport(superPowerResponse);
                hhResponse.getPerformanceReport().setMessage(FAILED_PARSING_SP);
            }

            int problemsCount = eatResponse.getProblemCount();

            // The incident receives each parser's outcome and the EAT problem count, whichever
            // parser failed.
            CalendarIncidentBuilder.createIncidentHD(hdMetaData, request, isEATParsed, isSuperPowerParsed, problemsCount);

            String encStorageDirPath = getEncryptedStorageDirPath(request, hdMetaData);

            if (hdMetaData.isWebRequest()) {
                String urlPrefix = CloudUtil.getCloudReportPrefix(".");

                StringBuilder reportUrl = new StringBuilder();

                // The encrypted path is URL-encoded because its base64 form can contain "+", "/"
                // and "=", which would otherwise break the query value of parameter p.
                reportUrl.append(urlPrefix).append(HD_REPORT_PAGE).append("?").append("p").append("=").append(URLEncoder.encode(encStorageDirPath, StandardCharsets.UTF_8));

                hhResponse.setGraphURL(reportUrl.toString());

                // The case where both parsers fail has already thrown, so this always sets TRUE
                // here.
                hhResponse.setStatus((!isEATParsed && !isSuperPowerParsed) ? Boolean.FALSE : Boolean.TRUE);
            } else {

                // Non-web callers get the share URL in two fields, and their status follows EAT
                // alone, with the EAT report always attached.
                String graphURL = ShareURLUtil.generateHeapHeroShareURL(request, encStorageDirPath);

                hhResponse.setGraphURL(graphURL);
                hhResponse.setWebReport(graphURL);

                hhResponse.setTroubleshootReport(eatResponse);

                hhResponse.setStatus(isEATParsed);

            }

            s_logger.info("HD analysis completed for " + hdMetaData.getLocalFilePath());

            return buildResponseObject(acceptType, hhResponse);

        } catch (Exception e) {

            s_logger.error("Failed to parse the HD file in analyze() method - " + ExceptionUtil.getDetails(e));

            hhResponse.setStatus(Boolean.FALSE);
            hhResponse.setMessage(e.getMessage());

            return buildResponseObject(acceptType, hhResponse);
        }

    }

    /**
     * Skips the upload only when EAT failed and the running app is not HEAP_HERO; otherwise it
     * uploads to that app's bucket for the request's org.
     */
    private void uploadRawHDToStorage(boolean isEATParsed, HDMetaData hdMetaData, HttpServletRequest request) {

        App app = App.getApp();

        if (!isEATParsed && App.HEAP_HERO != app) {
            return;
        }

        String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));

        HDUploadThread hdUploadThread = new HDUploadThread(bucketName, hdMetaData, request);

        // Outside a synchronous call and outside a receiver instance, the upload runs on a new
        // thread so the reply is not delayed. Otherwise it completes before analyze continues.
        if (!YCReceiverServletHeap.isSynchCall(request) && !CloudUtil.isReceiverInstance()) {

            s_logger.info("Starting a thread to upload raw HD asynchronously");

            Thread thread = new Thread(hdUploadThread);
            thread.start();

        } else {

            s_logger.info("It's receiver instance. Starting to upload compressed raw HD file synchronously");
            hdUploadThread.uploadHD();

        }

    }

    /**
     * Handles a dump sent as one body: the attributes point the reader at the uncompressed target,
     * the whole body is written with no chunk stream and no appending, and the file is then
     * analyzed. Any failure becomes a status-false reply carrying the exception message.
     */
    private String analyzeAPIRequest(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response) {

        String analysisResponse = null;

        try {
            s_logger.info("Analyzing HD through API");

            preProcessRequest(request, hdMetaData, Boolean.FALSE);

            writeContentToDisk(null, hdMetaData, request, response, Boolean.FALSE);

            analysisResponse = analyze(acceptType, hdMetaData, request, response);

        } catch (Exception e) {
            s_logger.error("Failed to analyze HD file through API - " + ExceptionUtil.getDetails(e));
            HeapHeroResponse hhResponse = new HeapHeroResponse();
            hhResponse.setStatus(Boolean.FALSE);
            hhResponse.setMessage(e.getMessage());
            analysisResponse = buildResponseObject(acceptType, hhResponse);
        }

        return analysisResponse;

    }

    /**
     * XML output is built from the bean's getters through JSONObject and wrapped in the
     * heapheroResponse root element. JSON output keeps characters such as "<", "&" and "="
     * unescaped, which leaves report URLs and HTML hints readable.
     */
    private String buildResponseObject(AcceptType acceptType, HeapHeroResponse hhResponse) {

        switch (acceptType) {

        case XML:
            JSONObject obj = new JSONObject(hhResponse);
            return XML.toString(obj, getXMLRootElement());

        case JSON:
        default:
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            return gson.toJson(hhResponse);
        }
    }

    /**
     * Reads the response type from the "accept" parameter, falling back to JSON.
     */
    private static AcceptType getAcceptType(HttpServletRequest request) {

        // Any error, or a missing or blank parameter, falls back to JSON.
        try {
            String acceptType = request.getParameter("accept");

            if (StringUtil.isValid(acceptType)) {
                return AcceptType.lineantValueOf(acceptType);
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the accept type - " + ExceptionUtil.getDetails(e));
        }

        return AcceptType.JSON;
    }

    /**
     * Encrypts the storage root path with AESUtil and base64-encodes the result, which the report
     * URL and share URL both carry. Returns null if encryption or encoding fails.
     */
    public static String getEncryptedStorageDirPath(HttpServletRequest request, HDMetaData metaData) {
        try {

            s_logger.info("S3RootPath - " + metaData.getS3StorageRootPath());
            
            s_logger.info("isEndsWithHd - " + metaData.getS3StorageRootPath().endsWith("/" + HD_ROOT_STORAGE_FOLDER));

            String encodedDirPath = CodecUtil.base64Encode(AESUtil.encrypt(metaData.getS3StorageRootPath(), "AES_KEY_PLACEHOLDER"));

            return encodedDirPath;
        } catch (Exception e) {

            s_logger.error("Failed to build the storage path - " + ExceptionUtil.getDetails(e));

            return null;
        }

    }

    public String getXMLRootElement() {
        return HH_XML_ROOT_ELEMENT;
    }

    /**
     * Tries, in order: the FILE_NAME request attribute set by the preProcess helpers, the
     * "fileName" parameter, the name of the uploaded part, and finally a random HD file name.
     */
    public static String getFileName(HttpServletRequest request) {

        String fileName = (String) request.getAttribute(FILE_NAME);

        if (!StringUtil.isValid(fileName)) fileName = request.getParameter("fileName");

        if (!StringUtil.isValid(fileName)) fileName = PayloadReaderOne.getFileNameFromPart(request);

        if (!StringUtil.isValid(fileName)) fileName = PayloadReaderOne.getHDRandomFileName(request);

        return fileName;

    }

    private boolean isRepsonseSuccess(String strResponse, AcceptType acceptType) {

        if (AcceptType.XML == acceptType) {
            // XML.toJSONObject nests the content under the root element name, so a reply missing
            // that element yields null and counts as failure.
            JSONObject obj = XML.toJSONObject(strResponse).optJSONObject(getXMLRootElement());

            JSONObject sp = obj != null ? obj.optJSONObject("performanceReport") : null;

            // optBoolean returns false when "status" is absent, so a missing status counts as
            // failure.
            return sp != null ? sp.optBoolean("status") : obj != null && obj.optBoolean("status");

        } else {

            // Gson returns null for a null reply string, which counts as failure.
            HeapHeroResponse heapHeroResponse = new Gson().fromJson(strResponse, HeapHeroResponse.class);

            return heapHeroResponse != null && (heapHeroResponse.getPerformanceReport() != null ? heapHeroResponse.getPerformanceReport().getStatus() : heapHeroResponse.getStatus());
        }
    }

    /**
     * The body is empty here; because the method is protected, a subclass can supply the storage
     * behaviour doPost relies on.
     */
    protected void writeErrorResponseToStorage(String responseJSON, HttpServletRequest request, HDFilesStorageStatus hdFilesStorageStatus) {

    }

    /**
     * Points the request attributes at the compressed or uncompressed target before writing, and
     * rethrows any error as an AnalysisException so doPost replies with its message.
     */
    private static FileIdentifier writeChunk(InputStream chunkINputStream, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response, boolean isContentAppend) {

        try {
            preProcessChunkRequest(request, hdMetaData);
            return writeContentToDisk(chunkINputStream, hdMetaData, request, response, isContentAppend);
        } catch (Exception e) {
            s_logger.error("Failed to write chunk on the disk - " + ExceptionUtil.getDetails(e));
            throw new AnalysisException(e.getMessage());
        }

    }

    private static FileIdentifier writeContentToDisk(InputStream chunkINputStream, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response, boolean isContentAppend) {

        FileIdentifier fid = null;

        try {
            // The extension is the text after the last dot, so "dump.xyz" gives "xyz"; a name
            // without a dot gives the whole name, since lastIndexOf returns -1.
            if (UnCompressUtil.isUnsupportedCompressedFormat(hdMetaData.getHDFileName())) {
                final String ext = hdMetaData.getHDFileName().substring(hdMetaData.getHDFileName().lastIndexOf(".") + 1, hdMetaData.getHDFileName().length());
                throw new IllegalStateException(ext + PayloadReaderOne.UNSUPPORTED_ENCODING);
            } else if (hdMetaData.getContentEncoding() != null && ContentEncodingUnsupported.fromType(hdMetaData.getContentEncoding().fileExtension()) != null) {
                throw new IllegalStateException(hdMetaData.getContentEncoding().fileExtension() + PayloadReaderOne.UNSUPPORTED_ENCODING);
            }

            // A null stream means the reader takes the payload from the request itself;
            // isContentAppend decides whether the data is added to an existing file or starts a
            // new one.
            fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK, chunkINputStream, isContentAppend);

        } catch (Exception e) {

            s_logger.info("Failed to write content on disk - " + ExceptionUtil.getDetails(e));

            // Every failure, including the unsupported-format checks above, reaches callers as an
            // AnalysisException with the original message.
            throw new AnalysisException(e.getMessage());

        }

        return fid;
    }

    /**
     * A content encoding means the chunks are stored under the compressed name and path; without
     * one they go straight to the final dump file.
     */
    private static void preProcessChunkRequest(HttpServletRequest request, HDMetaData hdMetaData) {

        if (hdMetaData.getContentEncoding() == null) {

            preProcessUncompressedFileRequest(request, hdMetaData);

        } else {

            preProcessCompressedFileRequest(request, hdMetaData);
        }

    }

    private static void preProcessCompressedFileRequest(HttpServletRequest request, HDMetaData hdMetaData) {

        request.setAttribute(FILE_NAME, hdMetaData.getHDCompressedFileName());
        request.setAttribute("fileNameAsIs", hdMetaData.getHDCompressedFileName());
        request.setAttribute("filePathAsIs", hdMetaData.getLocalCompressedFilePath());

    }

    private static void preProcessUncompressedFileRequest(HttpServletRequest request, HDMetaData hdMetaData) {

        request.setAttribute(FILE_NAME, hdMetaData.getHDFileName());
        request.setAttribute("fileNameAsIs", hdMetaData.getHDFileName());
        request.setAttribute("filePathAsIs", hdMetaData.getLocalFilePath());

    }

    /**
     * Both callers in this class pass FALSE, so the attributes always point at the uncompressed
     * target here.
     */
    private static void preProcessRequest(HttpServletRequest request, HDMetaData hdMetaData, boolean isCompressed) {

        if (!isCompressed) {

            preProcessUncompressedFileRequest(request, hdMetaData);

        } else {

            preProcessCompressedFileRequest(request, hdMetaData);

        }

    }

    /**
     * Runs after the last compressed chunk is stored. It points the file attributes at the
     * uncompressed target and sets "location" to the stored compressed file, then reads the
     * payload again to produce the dump the parsers read. Failures surface as an
     * AnalysisException.
     */
    private void writeUncompressFile(HttpServletRequest request, HttpServletResponse response, FileIdentifier fid, HDMetaData hdMetaData) {

        try {

            String compressedFilePath = fid.getPath();
            String compressedFileName = fid.getName();

            s_logger.info("Trying to uncompress " + compressedFileName + " ...");

            preProcessRequest(request, hdMetaData, Boolean.FALSE);

            request.setAttribute("location", compressedFilePath);

            fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK, Boolean.TRUE);

            s_logger.info("File " + compressedFileName + " has been uncompressed to " + fid.getPath());

        } catch (Exception e) {
            s_logger.error("Failed to uncompress the chunked HD file - " + ExceptionUtil.getDetails(e));
            throw new AnalysisException(e.getMessage());
        }

    }
}
