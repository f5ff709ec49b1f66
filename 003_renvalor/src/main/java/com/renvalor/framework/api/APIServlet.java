/*
 * Abstract servlet template that serves GET and POST through one flow: work out the response
 * format and unit flag, let the subclass authorize, read the payload with PayloadReaderOne,
 * optionally move the saved file to remote storage, pass everything to the subclass's analyze and
 * write its String result. Subclasses supply authorization, bucket names, the XML root element and
 * the analysis, and may override readMode and handleMemoryLimitError. Static helpers read request
 * values with a fixed precedence: query parameter, then header, then a fallback. An
 * IllegalStateException is reported with its own message; any other Throwable becomes a generic
 * failure response.
 */
package com.renvalor.framework.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class APIServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(APIServlet.class);

	public static final String IS_WEB_UPLOAD = "isWebUpload";

	public static final String API_KEY = "apiKey";

	public static final String ORIGINATOR = "originator";

	public static final String USER_NO = "UserNo";

	public static final String IMAGE_SERVLET = "/graph-image";

	public static final String API_KEY_MISSING = "apiKey is missing";

	public static final String NOT_AUTHORIZED = "Not Authorized to access the API";

	public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";

	public static final String FAILED_TO_PROCESS_REQUEST = "Failed to process request";

	public static final String NO_CONTENT = "No content was present in the request";

	public static final String NO_LINE_BREAKS = "Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing";

	public static final String NO_LINE_BREAKS_SOLUTION = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";

	public static final String X_FORWARADED_FOR = "X-FORWARDED-FOR";

	public static final String ACCEPT = "accept";

	public static final String NORMALIZED_UNITS = "normalizeUnits";

	public static final String SAVE_ONLY_TRUE = "t";
	public static final String SAVE_ONLY = "saveOnly";

	/**
	 * When false, uploadToRemoteStorage leaves the file local and the path unchanged.
	 */
	public abstract boolean canUploadToS3();

	/**
	 * On a denial doProcess returns without writing anything, so any rejection body must be
	 * written here through the response argument; the result must never be null.
	 */
	public abstract AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response,
			AcceptType acceptType, String rootElement);

	public abstract String getBucketName(HttpServletRequest request);

	public abstract String getDefaultBucketName(Org org);

	/**
	 * doProcess casts the result to String; any other type raises ClassCastException, which the
	 * generic Throwable handler reports as a failure.
	 */
	protected abstract Object analyze(String filePath, String fileName, List<String> reportContent,
			HttpServletRequest request, AuthData authData, String originator, AcceptType acceptType, String rootElement,
			boolean isNormalizedUnits) throws Exception;

	public abstract String getXMLRootElement();

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		this.doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		this.doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {

			AcceptType acceptType;
			String xmlRootElement = getXMLRootElement();

			acceptType = acceptType(request);
			s_logger.info("Accept Type: " + acceptType);

			boolean isNormalizedUnits = isNormalizedUnits(request);

			AuthData authData = isTxnAuthorized(request, response, acceptType, xmlRootElement);

			if (!authData.isAuthorized()) {
				s_logger.info("Request not authorized!");
				return;
			}

			FileIdentifier fid = FileIdentifier.NONE;
			// Overridable through readMode; the default writes the body to disk and then reads it
			// into memory.
			PayloadReaderOne.Mode mode = readMode();

			fid = PayloadReaderOne.readPayload(request, mode, Boolean.FALSE);

			// Missing content ends the request with a NO_CONTENT error, except in DO_NOT_READ
			// mode, where no content is expected.
			if (fid.getContent() == null && PayloadReaderOne.Mode.DO_NOT_READ != mode) {
				s_logger.info("No content in the payload, exiting");
				String content = (String) BaseAPIResponseBuilder.buildErrorResponse(NO_CONTENT, acceptType,
						getXMLRootElement());
				HttpResponseUtil.writeResponse(response, content, acceptType);
				return;
			}

			// Runs before analyze, so after a successful upload the local file is deleted and fid
			// carries the remote path that analyze receives, while the content stays in memory.
			uploadToRemoteStorage(fid, fid.getContent(), getBucketName(request), mode);
			s_logger.info("Request has been written to file path: " + fid.getPath());

			String originator = originator(request);
			s_logger.info("filePath: " + fid.getPath() + ", name: " + fid.getName() + ", originator: " + originator
					+ ", acceptType: " + acceptType + ", isNormalized: " + isNormalizedUnits);

			String json = (String) analyze(fid.getPath(), fid.getName(), fid.getContent(), request, authData, originator,
					acceptType, xmlRootElement, isNormalizedUnits);

			s_logger.info("Response: " + json);

			HttpResponseUtil.writeResponse(response, json, acceptType);

		} catch (IllegalStateException e) {
			handleMemoryLimitError(e, request, response);
		} catch (Throwable e) {
			s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
			// Recomputed because the acceptType declared in the try block is out of scope here.
			AcceptType acceptType = acceptType(request);
			writeErrorResponse(response, e, FAILED_TO_PROCESS_REQUEST, acceptType, this.getXMLRootElement());
		}
	}

	/**
	 * The exception message serves as both the reason and the details of the fault.
	 */
	protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
		AcceptType acceptType = acceptType(request);
		writeErrorResponse(response, e, e.getMessage(), acceptType, getXMLRootElement());
	}

	/**
	 * Checks if the request can be processed within the memory limits
	 * 
	 * @param request
	 */
	protected boolean withInMemoryLimits(HttpServletRequest request) {
		return false;
	}

	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY;
	}

	/**
	 * Precedence is the originator parameter, then the X-FORWARDED-FOR header as sent (it may list
	 * several comma-separated addresses), then the socket's remote address; null only if reading
	 * the request throws.
	 */
	public static String originator(HttpServletRequest request) {
		try {

			String origin = request.getParameter(ORIGINATOR);
			if (StringUtil.isValid(origin)) {
				return origin;
			}

			String loadBalancer = request.getHeader(X_FORWARADED_FOR);
			if (StringUtil.isValid(loadBalancer)) {
				return loadBalancer;
			}

			return request.getRemoteAddr();

		} catch (Exception e) {
			s_logger.error("Failed to retrieve Originator: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	/**
	 * The query parameter beats the header; for example an accept header of application/xml
	 * contains xml and yields XML, while a missing or unmatched value yields JSON, as does any
	 * exception.
	 */
	public static AcceptType acceptType(HttpServletRequest request) {
		try {
			String acceptTypeInRequest = request.getParameter(ACCEPT);
			if (StringUtil.isValid(acceptTypeInRequest)) {
				return AcceptType.lineantValueOf(acceptTypeInRequest);
			}

			String acceptTypeInHeader = request.getHeader(ACCEPT);
			if (StringUtil.isValid(acceptTypeInHeader)) {
				return AcceptType.lineantValueOf(acceptTypeInHeader);
			}

		} catch (Exception e) {
			s_logger.error("Failed to retrieve Accept Type: " + ExceptionUtil.getDetails(e));
		}

		return AcceptType.JSON;
	}

	/**
	 * Only the text true, in any case, turns this on; a parameter of false does not block a header
	 * of true, since the header is still checked.
	 */
	public static boolean isNormalizedUnits(HttpServletRequest request) {

		try {

			String normalizeUnitesInRequest = request.getParameter(NORMALIZED_UNITS);
			if (StringUtil.isValid(normalizeUnitesInRequest)
					&& (normalizeUnitesInRequest.equalsIgnoreCase(Boolean.TRUE.toString()))) {
				return Boolean.TRUE;
			}

			String normalizeUnitesInRequestHeader = request.getHeader(NORMALIZED_UNITS);
			if (StringUtil.isValid(normalizeUnitesInRequestHeader)
					&& (normalizeUnitesInRequestHeader.equalsIgnoreCase(Boolean.TRUE.toString()))) {
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			s_logger.error("Failed to retrieve Normalized Units: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Only the exact parameter value t gives true; T, true or a missing value give false.
	 */
	public static boolean isSaveOnlyFlagPassed(HttpServletRequest request) {
		try {

			String saveOnlyString = request.getParameter(SAVE_ONLY);

			if (!StringUtil.isValid(saveOnlyString)) {
				return Boolean.FALSE;
			}

			if (saveOnlyString.equals(SAVE_ONLY_TRUE)) {
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			s_logger.error("Failed to retrieve isSaveOnlyFlagPassed: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Details come from the throwable's message; prefixText becomes the fault reason.
	 */
	public static void writeErrorResponse(HttpServletResponse response, Throwable e, String prefixText,
			AcceptType acceptType, String xmlRootElement) {
		String json = (String) BaseAPIResponseBuilder.buildErrorResponse(e, prefixText, acceptType, xmlRootElement);
		HttpResponseUtil.writeResponse(response, json, acceptType);
	}

	/**
	 * Write graph to the file system
	 * 
	 * @param content
	 *            - graph content
	 * @param request
	 * @param graphName
	 * @return fid - FileIdentifier
	 */
	public FileIdentifier writeGraphToFileSystem(String content, String bucketName, HttpServletRequest request,
			String graphName, PayloadReaderOne.Mode mode) {

		FileIdentifier fid = PayloadReaderOne.generateFilePath(request);
		fid.setPath(fid.getPath() + graphName);
		FileUtil.writeReport(fid.getPath(), content);
		return uploadToRemoteStorage(fid, content, bucketName, mode);
	}

	/**
	 * Returns the same fid it was given: unchanged in READ_TO_MEMORY mode, when uploads are
	 * disabled or when the upload fails (leaving the local file in place); only a successful
	 * upload deletes the local file and swaps in the storage path.
	 */
	public FileIdentifier uploadToRemoteStorage(FileIdentifier fid, Object content, String bucketName,
			PayloadReaderOne.Mode mode) {

		if (mode == PayloadReaderOne.Mode.READ_TO_MEMORY) {
			return fid;
		}

		// Upload the file to AWS S3 only if uploading is allowed
		if (!canUploadToS3()) {
			return fid;
		}

		// Upload to file S3 Cloud
		String storageFilePath = StorageUtil.buildS3FilePath(fid.getPath());
		StorageWriter storageWriter = StorageUtil.getWriter();

		boolean isUploaded = storageWriter.upload(bucketName, storageFilePath, new File(fid.getPath()));

		if (!isUploaded) {
			return fid;
		}

		// Delete the file from local endpoint
		FileUtil.delete(fid.getPath());

		fid.setPath(storageFilePath);

		return fid;

	}

	/**
	 * When SecurityUtil.isTightSecure holds, only a header is read; otherwise a header wins, then
	 * the query parameter, which is base64-decoded and decrypted when isWebUpload is true. Either
	 * way a blank result falls back to the session attribute, and getSession creates a session if
	 * none exists.
	 */
	public static String getAPIKey(HttpServletRequest request) {

		String apiKey = null;

		try {

			if (SecurityUtil.isTightSecure(request)) {
				apiKey = getParamFromHeader(request, API_KEY);
			} else {
				apiKey = getParamFromHeader(request, API_KEY);

				if (!StringUtil.isValid(apiKey)) {
					apiKey = request.getParameter(API_KEY);

					String isUpload = request.getParameter(IS_WEB_UPLOAD);
					if (isUpload != null && isUpload.equalsIgnoreCase("true")) {
						// apiKey will be in encrypted form, decrypt it
						apiKey = AESUtil.decrypt(CodecUtil.base64Decode(apiKey), "AES_KEY_PLACEHOLDER");
					}
				}
			}

			if (!StringUtil.isValid(apiKey)) {
				apiKey = (String) request.getSession().getAttribute(API_KEY);
			}

		} catch (Exception e) {
			s_logger.error("Failed to get API Key from request - " + ExceptionUtil.getDetails(e));
		}

		return apiKey;
	}

	/**
	 * Scans header names case-insensitively and returns the first value of the first match, or
	 * null when none matches or reading fails.
	 */
	public static String getParamFromHeader(HttpServletRequest request, String param) {
		String headerValue = null;

		try {

			Enumeration headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String key = (String) headerNames.nextElement();
				if (key.equalsIgnoreCase(param)) {
					headerValue = request.getHeader(key);
					break;
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to get api key from the requets header - " + ExceptionUtil.getDetails(e));
		}

		return headerValue;
	}

}
