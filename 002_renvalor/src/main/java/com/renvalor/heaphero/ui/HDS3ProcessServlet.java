/*
 * Processes a heap dump that was uploaded to cloud storage. It clears the previous session state
 * and takes the storage path from the session "filePaths" list or, if that is absent, from the
 * base64 parameter "p". The object is then brought to a local file, decompressed while streaming
 * for supported archives or archived directly otherwise. Unsupported archives and non-binary dumps
 * are sent to an error page. Otherwise HDMetaData, holding the original name, the local path and
 * the storage path, goes to the inherited doProcessHeapDump2_0. The finally block always deletes
 * the local file and removes "filePaths".
 */
package com.renvalor.heaphero.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageFileReadHelper;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class HDS3ProcessServlet
 */
public class HDS3ProcessServlet extends CrossOverServlet {
	private static final Logger s_logger = LogManager.getLogger(HDS3ProcessServlet.class);

	public static final int MAX_FILE_UPLOAD_LIMIT = 1; // Single file upload

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		File file = null;

		try {
			// Passing true creates a session when none exists, so the clearing and lookups below
			// always have one.
			HttpSession session = request.getSession(Boolean.TRUE);

			// clean all session variables, attributes
			ThreadUtil.clearSession(session);

			// identify storage file path from session, or else from the encoded request parameter
			List<String> filePaths = (List<String>)request.getSession().getAttribute("filePaths");
			String storageFilePath = null;
			// A path stored in the session takes precedence over the request parameter.
			if (filePaths != null) {
				storageFilePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(filePaths.get(0));
			} else {
				String oneLineFilePath = request.getParameter("p");
				storageFilePath = CodecUtil.base64Decode(oneLineFilePath);
			}

			// This name, not the local temporary name, is passed to the metadata as the
			// user-facing file name.
			String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(storageFilePath);

			// The bucket depends on the app and on the organisation taken from the request.
			String bucket = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));

			//Archive the file from S3 storage.
			if (UnCompressUtil.isSupportedCompressedFormat(storageFilePath)) {
				StorageReader reader = StorageUtil.getReader();
				// Decompress the stored file while streaming it
				try (InputStream s3InputStream = reader.getStorageInputStream(bucket, storageFilePath)) {
					// The try-with-resources closes the storage stream once decompression has
					// finished or failed.
					file = StorageFileReadHelper.decompressFile(storageFilePath, s3InputStream);
				}
			} else if (UnCompressUtil.isUnsupportedCompressedFormat(storageFilePath)) {
				UserErrorUtil.routeToErrorPage("Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", getServletContext(), request, response, App.HEAP_HERO);
				// Returning here still runs the finally block, so "filePaths" is removed.
				return;
			} else {
				StorageWriter storageWriter = StorageUtil.getWriter();
				// Files that are not archives are copied from storage to a local file by the
				// writer.
				file = storageWriter.archiveStorageFile(storageFilePath, bucket);
			}

			if (!FileUtil.isBinaryFile(file)) {
				// Text-format dumps are rejected after download; the local copy is still deleted
				// in the finally block.
				UserErrorUtil.routeToErrorPage("We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.", getServletContext(), request, response, App.HEAP_HERO);
				return;
			}

			HDMetaData metaData = new HDMetaData(originalFileName, file.getAbsolutePath(), storageFilePath);
			doProcessHeapDump2_0(request, response, metaData);
		} catch(Throwable e) {
			// A storage read failure, found by this message text, gets a detailed
			// upload-troubleshooting message; every other failure is logged with a generic
			// message.
			if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
				UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li><li> You are using old version of the browser. Try a different browser or newer version</li><li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads", request);
			} else {
				s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
				UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
			}

			// Both failure branches reply with the error page path for the client to load.
			response.getWriter().write("./heap-error.jsp");
		} finally {
			// Removing the files once the analysis is complete
			if(file != null && file.exists()) {
				System.out.println("File deleted after processing: " + file.getAbsolutePath());
				// The local copy is deleted on success, on an error-page return and on an
				// exception alike.
				file.delete();
			}

			// removing session variables
			HttpSession session = request.getSession(); 
			// Only "filePaths" is removed here; other attributes set during processing stay in the
			// session.
			session.removeAttribute("filePaths");
		}
	}
}
