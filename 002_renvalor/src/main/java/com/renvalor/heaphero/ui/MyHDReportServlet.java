/*
 * Serves a stored heap dump report. It decodes a Base64 report path from the request and fetches
 * the report JSON from S3 or from the local upload directory. It then stores the parsed
 * WebResponse and an HDMetaData of related file paths in the session, and writes the relative JSP
 * path the client should open. If the JSON can't be read, or WebResponseUtil says it has expired,
 * reprocessHeapDump locates the raw dump and hands the request to HDProcessServlet. Failures write
 * the error JSP path, except IllegalArgumentException, which is logged to usage stats and
 * rethrown.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyHDReportServlet extends CrossOverServlet {

    private static final Logger s_logger = LogManager.getLogger(MyHDReportServlet.class);

    /**
     * Key that reprocessHeapDump puts in TContext to mark the current request as a rerun of an
     * already analysed dump.
     */
    public static final String IS_HEAP_DUMP_PROCESSED_AGAIN = "isHeapDumpReprocessedAgain";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
        javax.servlet.ServletException {
        doProcess(request, response);
    }

    /**
     * The response body is a relative JSP path rather than HTML. When the report is rebuilt,
     * nothing is written here and HDProcessServlet takes over the response.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
        javax.servlet.ServletException {

        File file = null;
        HDMetaData metaData = new HDMetaData();

        try {
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);
            HDUploadServlet.clearSession(session);
            // The p parameter wins; the request attribute of the same name is only a fallback.
            // Either value is Base64 encoded.
            String path = request.getParameter("p");
            if (path == null) {
                path = (String)request.getAttribute("p");
            }

            path = CodecUtil.base64Decode(path);

            if (StorageUtil.isS3FilePath(path)) {

                // incase of S3, download the file into local storage and read it
                s_logger.info("S3 FilePath: " + path);

                DiamondGCS3ProcessServlet.extractS3OriginalFileName(path);

                String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));
                StorageWriter writer = StorageUtil.getWriter();
                // Downloads the S3 object into local storage. A null result records only the S3
                // paths, and the read below then fails into the reprocess branch.
                file = writer.archiveStorageFile(path, bucketName);

                // set the s3 file path in the meta data
                metaData.setS3JSONFilePath(path);
                // put all s3 file path to meta data
                String s3HDFilePath = buildS3FilePath(path);
                // The S3 paths drop the .json suffix: for key r/abc.json the dump is r/abc and the
                // Eclipse archive is r/abc_eclipse.zip.
                metaData.setS3FilePath(s3HDFilePath);
                metaData.setS3EclipseFilePath(s3HDFilePath + "_eclipse.zip");

                if (file != null) {
                    metaData.setLocalJSONFilePath(file.getAbsolutePath());
                }
            } else {
                file = new File(path);

                // set the local file paths in the meta data
                metaData.setLocalJSONFilePath(path);
                // For /up/x.hprof.json the raw file is /up/x.hprof and the Eclipse archive is
                // /up/x.hprof_eclipse.zip.
                String rawFile = buildLocalFilePath(path);
                metaData.setLocalFilePath(rawFile);
                metaData.setLocalEclipseFilePath(rawFile + "_eclipse.zip");

                // The file must exist and its normalized absolute path must start with the upload
                // directory, so a path whose .. segments lead elsewhere fails. On failure the
                // error page is routed first, and the exception then goes to the outer catch.
                if (!file.exists() || !file.getAbsoluteFile().toPath().normalize().startsWith(FileUtil.getUploadDirAbsFilePath())) {
                    s_logger.info("Unable to find the file: " + file.getAbsolutePath());
                    UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - " + path,
                        request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
                }
            }

            String json;
            WebResponse webResponse = null;
            // Any read or parse error, including the NullPointerException from a null S3 file,
            // leads to a reprocess instead of an error page.
            try {
                json = FileUtil.readFileContentsAsSingleString(file.getAbsolutePath());
                webResponse = new Gson().fromJson(json, WebResponse.class);

            } catch (Exception ex) {
                // report could not be read, so process the heap dump again
                reprocessHeapDump(path, request, response);
                return;
            }

            // If reprocessHeapDump gets no dump file it returns false, and the expired report is
            // shown anyway.
            boolean needToUpdate = WebResponseUtil.timestampExpired(webResponse);
            if (needToUpdate) {
                boolean reInitiated = reprocessHeapDump(path, request, response);
                if (reInitiated) {
                    return;
                }
            }

            session.setAttribute("hdJsonResponse", webResponse);
            session.setAttribute("hdMetaData", metaData);
            response.getWriter().write("./heap-report2_0.jsp");

        } catch (IllegalArgumentException ex) {
            // Reached for a missing local report or dump. The error page has already been routed,
            // so the failure is only logged and rethrown to the container.
            UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
            throw ex;
        } catch (Throwable e) {
            // A storage read failure is recognised only by this exact message text and gets an
            // HTML list of upload causes. Anything else is logged with its details and gets a
            // generic message.
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {

                UserErrorUtil
                    .setErrorMsgInSession(
                        "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
                            + "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
                            + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
                            + "<li> File size is very large.</li></ol><br/>"
                            + "We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> "
                            + "to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads",
                        request);
            } else {
                s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
            }

            response.getWriter().write("./heap-error.jsp");
        }
    }

    /**
     * Derives the dump path from the JSON path and fetches it from S3 or checks that it exists
     * locally. It then passes the path as the only entry of the session's filePaths list to a new
     * HDProcessServlet. Returns true only after that hand-off; false means the S3 download yielded
     * no file. The TContext flag stays set even then.
     */
    public boolean reprocessHeapDump(String jsonFilePath, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        boolean needToInitiateProcessRequest = Boolean.FALSE;

        TContext.getTContext().put(IS_HEAP_DUMP_PROCESSED_AGAIN, Boolean.TRUE);

        String heapDumpFilePath = WebResponseUtil.getHeapDumpFilePath(jsonFilePath);

        File file = null;
        if (StorageUtil.isS3FilePath(heapDumpFilePath)) {
            s_logger.info("S3 heap file path: " + heapDumpFilePath);

            StorageWriter writer = StorageUtil.getWriter();
            String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));
            file = writer.archiveStorageFile(heapDumpFilePath, bucketName);
        } else {
            file = new File(heapDumpFilePath);
            // A missing local dump routes to the error page and throws; doProcess's outer catch
            // then logs the exception and rethrows it.
            if (!file.exists()) {
                UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - "
                    + file.getAbsolutePath(), request, response, App.HEAP_HERO);
                throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
            }
        }

        if (file != null) {
            List<String> paths = new ArrayList<String>();
            paths.add(file.getAbsolutePath());
            request.getSession().setAttribute("filePaths", paths);
            needToInitiateProcessRequest = Boolean.TRUE;
            new HDProcessServlet().doProcess(request, response);
        }
        return needToInitiateProcessRequest;
    }

    /**
	 * This methods creates the local file path for compress and eclipse archive
	 *
	 * @param filePath
	 * @return
	 */
	public static String buildLocalFilePath(String filePath) {
		// Invalid input gives an empty string. A path with no dot, or whose last dot is its first
		// character, comes back unchanged.
		if (!StringUtil.isValid(filePath)) {
			return "";
		}

		int index = filePath.lastIndexOf(".");
		if (index <= 0) {
			return filePath;
		}

		String lastTxt = filePath.substring(filePath.lastIndexOf('.') + 0).trim();

		// Only a final segment containing .json is removed: the path is split on every dot and
		// rejoined without its last piece. So /up/a.b.json becomes /up/a.b, while /up/a.hprof is
		// returned as is.
		if (lastTxt.contains(".json")) {
			String pathArr[] = filePath.split("[.]");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pathArr.length - 1; i++) {
				sb.append(pathArr[i] + ".");
			}
			return sb.toString().substring(0, sb.toString().length() - 1);
		} else {
			return filePath;
		}
	}
	
	/**
	 * This method creates the S3 file path for compress and eclipse archive
	 *
	 * @param jsonFilePath
	 * @return
	 */
	public static String buildS3FilePath(String jsonFilePath) {
		if (!StringUtil.isValid(jsonFilePath)) {
			return null;
		}
		
		return jsonFilePath.replaceAll("\\.json$", "");
	}	

}
