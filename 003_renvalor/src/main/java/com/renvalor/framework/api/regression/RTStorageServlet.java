/*
 * Switches the storage backend used by regression runs. analyze parses the JSON payload and maps
 * storageType through Storage.lineantValueOf. It then deletes the current settings files and
 * resets StorageConfigurations, and stops there for local disk. For S3 or GCS it applies
 * credentials taken from the payload, downloads the matching settings file from the
 * regression-test/ folder of a fixed bucket, and writes it under the uploadDir system property.
 * The file names storage.xml and storage-gcs.json appear in getStoragePath, writeStorage and
 * clearStorage, so they must stay in step.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet called to setup storage
 */
public class RTStorageServlet extends RTBaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTStorageServlet.class);
	
	public static final String FAILED_MSG = "Failed to set the storage!";
    public static final String FAILED_AUTH_MSG = "Failed to authorize the request!";
    public static final String INVALID_STORAGE_MSG = "Storage type is invalid request!";
    public static final String CONGRATULATIONS = "Congratulations!";
    public static final String STORAGE_CONFIGURED = "storage is configured!";
    public static final String LOCAL_STORAGE_CONFIGURED = CONGRATULATIONS + " Local storage is configured!"; 
    /**
     * Key prefix inside the bucket; getStoragePath appends the file name, giving for example
     * regression-test/storage.xml.
     */
    public static final String S3_REGRESSION_PATH = "regression-test/";
    
	/**
	 *
	 * @param filePath The absolute path of the file
	 * @param fileName File name
	 * @param payload Payload lines
	 * @param request The HttpServletRequest object
	 * @param authData The authentication credentials of the user sent by the application
	 * @param origin Origin header, or referer header, whatever is available.
	 * @return Resulting object
	 * @throws Exception If something goes wrong
	 */
	@Override
	protected Object analyze(String filePath, String fileName, List<String> payload, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		String storageType = null;
		try {
			// The payload lines are already in memory because readMode returns READ_TO_MEMORY, and
			// they are joined into one JSON text here.
			String payloadStr = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			// The payload carries storage credentials, so its content is not logged
			s_logger.info("Raw payload received");
			JSONObject json = new JSONObject(payloadStr);
			// A missing storageType becomes "", which isValid rejects, so storage stays null and
			// the invalid-storage response is returned.
			storageType = json.has("storageType") ? json.getString("storageType") : "";
			s_logger.info("Storage Type - " + storageType);
			Storage storage = StringUtil.isValid(storageType) ? Storage.lineantValueOf(storageType) : null;
			if(storage == null) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, INVALID_STORAGE_MSG, INVALID_STORAGE_MSG, acceptType, xmlRootElement, Boolean.FALSE);
			}
			s_logger.info("Clearing existing storage");
			// Clearing happens before the branch, so choosing LOCAL_DISK leaves no S3 or GCS
			// settings file and a freshly reset configuration.
			clearStorage();
			if(Storage.LOCAL_DISK == storage) {
				s_logger.info("Local storage is configured");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, LOCAL_STORAGE_CONFIGURED, LOCAL_STORAGE_CONFIGURED, acceptType, xmlRootElement, Boolean.TRUE);
			}
			// Credentials are applied only when the payload has all four of accessKey, secretKey,
			// region and endPoint; otherwise nothing is set.
			setS3Properties(json);
			s_logger.info("Reading storage file form S3");
			String storagePath = getStoragePath(storage);
			InputStream is = readRemoteFile(storagePath);
			// readRemoteFile returns null on any failure, which ends the request with FAILED_MSG.
			if(is == null) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
			}
			s_logger.info("Writing storage file to local destination");
			clearStorage();
			boolean isUploaded = writeStorage(is, storage);
			// A false result from writeStorage falls through to the failure response at the end.
			// The success text comes from the storage's string form, for example "Congratulations!
			// S3 storage is configured!" when it prints as S3.
			if(isUploaded) {
				String msg = new StringBuilder().append(CONGRATULATIONS).append(" ").append(storage).append(" ").append(STORAGE_CONFIGURED).toString();
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, xmlRootElement, Boolean.TRUE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to set the storage to "+storageType+", due to "+ExceptionUtil.getDetails(e));
		}
		return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
	}

	/**
	 * Reads from a fixed bucket, and the caller owns the returned stream. Exceptions are logged
	 * and reported as null rather than thrown.
	 */
	public static InputStream readRemoteFile(String storagePath) {
		InputStream is = null;
		try {
			S3Reader s3Reader = new S3Reader();
			is = s3Reader.getStorageInputStream("ycrashdumps", storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get the storage files from S3 - "+ ExceptionUtil.getDetails(e));
		}
		return is;
	}

	/**
	 * Any storage other than S3 or GCS yields "", but analyze returns before calling this for
	 * LOCAL_DISK.
	 */
	private static String getStoragePath(Storage storage) {
		String storagePath = "";
		switch (storage) {
		case S3:
			storagePath = new StringBuilder().append(S3_REGRESSION_PATH).append("storage.xml").toString();
			break;
		case GCS:
			storagePath =new StringBuilder().append(S3_REGRESSION_PATH).append("storage-gcs.json").toString();
			break;
		default:
			break;
		}
		return storagePath;
	}
	
	private boolean writeStorage(InputStream is, Storage storage) {
		try {
			File targetFile = null;
			String uploadDir = System.getProperty("uploadDir");
			// With uploadDir set to "." the prefix becomes empty, so the target path is
			// File.separator followed by the file name.
			if(StringUtil.isValid(uploadDir) && ".".equals(uploadDir)) {
				uploadDir = "";
			}
			switch (storage) {
			case S3:
				targetFile = new File(uploadDir+File.separator+"storage.xml");
				break;
			case GCS:
				targetFile = new File(uploadDir+File.separator+"storage-gcs.json");
				break;
			default:
				break;
			}
			// For a storage other than S3 or GCS, targetFile stays null, this call throws, and
			// false is returned. Commons IO creates missing parent directories and closes the
			// input stream when the copy finishes.
			FileUtils.copyInputStreamToFile(is, targetFile);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to write storage file - "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Read mode determines whether the payload to be read to memory or file.
	 *
	 * @return Read mode
	 */
	@Override
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}
	
	/**
	 *  Method to clear the GCS/S3 storage 
	 */
	public static void clearStorage() {
		// Both files are deleted whatever backend is active, at the locations
		// FileUtil.getSettingFile resolves, before the shared configuration is reset.
		FileUtil.delete(FileUtil.getSettingFile("storage.xml").getPath());
		FileUtil.delete(FileUtil.getSettingFile("storage-gcs.json").getPath());
		StorageConfigurations.resetConfiguration();
	}
	
	private static void setS3Properties(JSONObject json) {
		Properties properties = new Properties();
		// All four keys are required; a partial set leaves StorageConfigurations untouched.
		if (json.has("accessKey") && json.has("secretKey") && json.has("region") && json.has("endPoint")) {
			properties.setProperty("s3.accessKey",json.getString("accessKey"));
			properties.setProperty("s3.secreteKey",json.getString("secretKey"));
			properties.setProperty("s3.region",json.getString("region"));
			properties.setProperty("s3.endPointURL",json.getString("endPoint"));
			StorageConfigurations sc = new StorageConfigurations();
			sc.setS3Properties(properties);
		}
	}
}
