/*
 * Handles GET and POST alike by loading one or more thread dump files and handing their lines to
 * doProcessFastThread. The paths come either from a session attribute set earlier or from a
 * base64-encoded share value, and each path is read from cloud storage or from local disk. Both
 * readers build parallel lists of names and per-dump lines. Failures become a session error
 * message, with the error page path written to the response, and the session's path list is
 * removed afterwards in every case.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageFileReadHelper;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes uploaded thread dump files from storage or local disk.
 */
public class FastThreadS3ProcessServlet extends CrossOverServlet {

    private static final Logger s_logger = LogManager.getLogger(FastThreadS3ProcessServlet.class);
    public static final int MAX_FILE_UPLOAD_LIMIT = 5;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Raw uploads count as new and shared reports as not new. Anything else, including a failure
     * while checking, counts as new.
     */
    public static boolean isNewReport(HttpServletRequest request) {
        try {
            if(MyGCReportServlet.isRawUpload(request)){
                return Boolean.TRUE;
            }else if(isSharedReport(request)){
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isNewReport: "+ ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * A report is shared only when the isSharedReport parameter equals t in either case; a missing
     * parameter means not shared.
     */
    public static boolean isSharedReport(HttpServletRequest request) {
        String isSharedReport = request.getParameter("isSharedReport");
        if (isSharedReport != null && isSharedReport.equalsIgnoreCase("t")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @SuppressWarnings("unchecked")
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // Creates the session if none exists, then passes it to ThreadUtil.clearSession before
            // any new data is loaded.
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);
            request.setAttribute("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));

            boolean isNewReport = isNewReport(request);

            // Paths left in the session by an earlier step take priority. The finally block
            // removes them so a later request cannot reuse them.
            List<String> filePaths = (List<String>) request.getSession().getAttribute("filePaths");

            // With session paths, the choice between storage and local disk depends on whether
            // storage is configured, not on the form of the paths.
            if(filePaths != null) {
                //Local or S3
                if (StorageConfigurations.isStorageConfigured()) {
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
            } else if(filePaths == null) {
                //Re-open from many shared locations.
                String oneLineFilePath = request.getParameter("p");

                // The share value is taken from the request parameter p, or from the request
                // attribute p when the parameter is not valid, and is then base64-decoded.
                // ShareURLUtil splits the decoded text into paths according to whether it names a
                // storage location.
                if (!StringUtil.isValid(oneLineFilePath)) {
                    oneLineFilePath = (String) request.getAttribute("p");
                }

                oneLineFilePath=CodecUtil.base64Decode(oneLineFilePath);

                //File path based on local or S3
                if(StorageUtil.isS3FilePath(oneLineFilePath)) {
                    filePaths = ShareURLUtil.convertToS3FilePaths(oneLineFilePath);
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
            }
        } catch (IllegalArgumentException iae) {
            // The exception's own message becomes the error text stored for the user.
            s_logger.error("Failed to upload thread dump file - " + ExceptionUtil.getDetails(iae));
            UserErrorUtil.setErrorMsgInSession(iae.getMessage(), request);
            response.getWriter().write("./ft-error.jsp");
            return;
        } catch (Throwable e) {
            // Storage read failures get a specific help message and are not logged. Any other
            // error, including the IllegalStateException for an empty path list, is logged and
            // shown as a generic message.
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
                UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li><li> You are using old version of the browser. Try a different browser or newer version</li><li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"ft-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads",
                        request);
            } else {
                s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
            }
            // The response body is just the error page path, not a redirect status.
            response.getWriter().write("./ft-error.jsp");
            return;
        } finally {
            HttpSession session = request.getSession();
            session.removeAttribute("filePaths");
        }
    }

    /**
     * Reads each storage path from the bucket chosen for this request and org, and collects the
     * lines of each dump. An empty path list is rejected with IllegalStateException.
     */
    protected void doProcessS3Files(HttpServletRequest request, HttpServletResponse response, List<String> filePaths,
                                    boolean isNewReport) throws Exception{
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }

        List<String> fileNames = new ArrayList<>();

        List<String> filePathList = new ArrayList<>();

        List<List<String>> threadDumpsContent = new ArrayList<>();

        for (String storageFilePath : filePaths) {

            String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(storageFilePath);

            Org org = CloudUtil.getOrg(request);
            // yCrash reports read from the YC bucket and all others from the FAST_THREAD bucket,
            // each scoped to the caller's org.
            String bucket = AppOffering.isYCrashReport(request)
                    ? S3FormBuilder.getBucketName(App.YC, org)
                    : S3FormBuilder.getBucketName(App.FAST_THREAD, org);

            s_logger.info("Bucket: " + bucket + ", isYCrash: " + AppOffering.isYCrashReport(request));

            //Read the storage file
            StorageReader reader = StorageUtil.getReader();
            // try-with-resources closes the storage stream after each file, whichever branch reads
            // it.
            try(InputStream s3InputStream = reader.getStorageInputStream(bucket,storageFilePath)) {
                List<List<String>> multiThreadDumps = StorageFileReadHelper.readStorageZipFileWithMultipleEntries(
                              s3InputStream, storageFilePath, Boolean.FALSE);

                // When no zip entries are found, the same stream is read as plain lines, giving
                // one dump, one name and one path.
                if (multiThreadDumps == null || multiThreadDumps.size() == 0) {
                    //read as a plain file.
                    List<String> threadDumpLines = StorageFileReadHelper.readStorageFileContents(s3InputStream,storageFilePath);
                    threadDumpsContent.add(threadDumpLines);
                    fileNames.add(originalFileName);
                    filePathList.add(storageFilePath);
                } else if (multiThreadDumps.size() == 1) {
                    //stored as in a zip file as only one file. So, just read the file.
                    threadDumpsContent.add(multiThreadDumps.get(0));
                    fileNames.add(originalFileName);
                    filePathList.add(storageFilePath);
                } else {
                    //stored as .zip file. Read all files.
                    threadDumpsContent.addAll(multiThreadDumps);
                    // A zip with several entries adds every entry as its own dump but records the
                    // storage path only once and repeats the file name per entry. Names therefore
                    // stay parallel with dumps while paths do not: a 3-entry zip adds 3 dumps, 3
                    // names and 1 path.
                    filePathList.add(storageFilePath);
                    for (int counter = 0; counter<multiThreadDumps.size(); counter++) {
                        fileNames.add(originalFileName);
                    }
                }
            }
        }

        doProcessFastThread(request, response, filePathList, fileNames, threadDumpsContent, isNewReport);
    }

    /**
     * Local counterpart: each path yields exactly one name and one dump, so the original path list
     * is passed on unchanged and all three lists line up by index. An empty list is rejected the
     * same way.
     */
    protected void doProcessLocalFiles(HttpServletRequest request, HttpServletResponse response, List<String> filePaths,
                                    boolean isNewReport) throws Exception {
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }

        List<String> fileNames = new ArrayList<>();
        List<List<String>> threadDumpsContent = new ArrayList<>();

        for (String filePath : filePaths) {

            String originalFileName = DiamondGCS3ProcessServlet.extractLocalOriginalFileName(filePath);

            fileNames.add(originalFileName);

            List<String> threadDumpLines = FileUtil.readFileContents(filePath);
            threadDumpsContent.add(threadDumpLines);
        }

        doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, isNewReport);
    }
}
