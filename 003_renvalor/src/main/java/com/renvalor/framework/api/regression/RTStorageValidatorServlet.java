/*
 * Checks whether files for one OU, device, app and timestamp exist in the chosen storage. analyze
 * reads the JSON payload, and validateInputs gathers every missing or invalid field into one
 * message. validateStorage builds a dated folder path with buildStoragePath, then either lists S3
 * or GCS object keys through StorageUtil's reader or walks local leaf directories. It keeps
 * entries whose path contains the hour and minute of the timestamp, and the matches go back as a
 * JSON array in a success response, which is still a success when the array is empty.
 */
package com.renvalor.framework.api.regression;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet called to validate whether Storage files are uploaded or not
 * to S3/GCS
 */
public class RTStorageValidatorServlet extends RTBaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTStorageValidatorServlet.class);
	
	public static final String SUCCESS_MSG = "Congratulations! Successfully received files";
	public static final String FAILED_MSG = "Sorry! Failed to get files";
	public static final String SORRY = "Sorry! ";
	public static final String INVALID_STORAGE = "Storage is invalid"; 
	public static final String INVALID_FILENAME = "File name is invalid";
	public static final String INVALID_OU = "OU is invalid"; 
	public static final String INVALID_DEVICE = "Device is invalid"; 
	public static final String INVALID_APP = "App is invalid"; 
	public static final String INVALID_TS = "TimeStamp is invalid";
	/**
	 * Root used for S3 and GCS keys; local disk uses FileUtil.getYcrashDir() instead.
	 */
	public static final String ROOT_DIR = "ycrash";
	/**
	 * Key separator for remote storage; getSeparator switches to File.separator for local disk.
	 */
	public static final String SEP = "/";
	    
	@Override
	protected Object analyze(String filePath, String fileName, List<String> payload, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		String storageType = null;
		JSONObject json = new JSONObject();
		// Gson only serializes the list of path strings here, so the date format has no effect on
		// the output.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		try {
			String payloadStr = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			s_logger.info("Raw payload - " + payloadStr);
			json = new JSONObject(payloadStr);
			// Each absent key becomes "", so validateInputs reports it instead of a JSONException
			// ending the request.
			storageType = json.has("storageType") ? json.getString("storageType") : "";
			String ou = json.has("ou") ? json.getString("ou") : "";
			String device =  json.has("device") ? json.getString("device") : "";
			String app = json.has("app") ? json.getString("app") : "";
			String ts = json.has("timeStamp") ? json.getString("timeStamp") : "";
			
			s_logger.info("Storage Type - " + storageType + ", OU - " + ou + ", Device - " + device + ", App - " + app + ", TimeStamp - " + ts);
			
			// A missing or empty storageType yields null, which validateInputs reports as an
			// invalid storage.
			Storage storage = StringUtil.isValid(storageType) ? Storage.lineantValueOf(storageType) : null;

			String errMsg = validateInputs(storage, ou, device, app, ts);
			// An empty message means every input passed; any text means at least one field failed.
			if(StringUtil.isValid(errMsg)) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, errMsg, errMsg, acceptType, xmlRootElement, Boolean.FALSE);
			}
			List<String> files = validateStorage(storage, ou, device, app, ts);
			// An empty list still returns SUCCESS_MSG, with "[]" as the detail.
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, SUCCESS_MSG, gson.toJson(files), acceptType, xmlRootElement, Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to validate whether file is stored or not - "+ExceptionUtil.getDetails(e));
		}
		return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
	}

	/**
	 * Only the first failure carries the "Sorry! " prefix, and later ones are joined with ", ".
	 * For example, a null storage plus an empty device gives "Sorry! Storage is invalid, Device is
	 * invalid".
	 */
	private static String validateInputs(Storage storage, String ou, String device, String app, String ts) {
		StringBuilder builder = new StringBuilder();
		if(storage == null) {
			builder.append(SORRY+INVALID_STORAGE);
		}
		if(!StringUtil.isValid(ou)) {
			builder.append(builder.length() == 0 ? SORRY+INVALID_OU :", "+INVALID_OU);
		}
		if(!StringUtil.isValid(device)) {
			builder.append(builder.length() == 0 ? SORRY+INVALID_DEVICE :", "+INVALID_DEVICE);
		}
		if(!StringUtil.isValid(app)) {
			builder.append(builder.length() == 0 ? SORRY+INVALID_APP :", "+INVALID_APP);
		}
		if(!StringUtil.isValid(ts)) {
			builder.append(builder.length() == 0 ? SORRY+INVALID_TS :", "+INVALID_TS);
		}
		return builder.toString();
	}

	/**
	 * dateTokens needs at least three elements or indexing throws. For example, S3 with ou "o1",
	 * tokens {"a","b","c"}, device "d1" and app "p1" builds ROOT_DIR/o1/a/b/c/d1/p1/ with a
	 * trailing separator.
	 */
	public static String buildStoragePath(Storage storage, String ou, String device, String app,String[] dateTokens) {
		StringBuilder path = new StringBuilder();
		String rootDir = (storage == Storage.LOCAL_DISK) ? FileUtil.getYcrashDir() : ROOT_DIR;
		String sep = getSeparator(storage);
		path.append(rootDir).append(sep).append(ou).append(sep).append(dateTokens[0]).append(sep).
		append(dateTokens[1]).append(sep).append(dateTokens[2]).append(sep).
		append(device).append(sep).append(app).append(sep);
		return path.toString();
	}

	private static List<String> validateStorage(Storage storage, String ou, String device, String app, String ts) {
		// ts is split into a date part and a time part at "T", and the date part is split at "-".
		// For "aaaa-bb-ccTdd-ee-ff" the date tokens are aaaa, bb and cc, and the time is dd-ee-ff.
		// Without a "T", tsTokens[1] throws, and analyze returns FAILED_MSG.
		String[] tsTokens = ts.split("T");
		String[] dateTokens = tsTokens[0].split("-");
		String storagePath = buildStoragePath(storage, ou, device, app, dateTokens);
		List<String> files = null;
		// LOCAL_DISK and any other value fall through to the local directory walk.
		switch (storage) {
		case S3:
			files = s3LookUp(storagePath, tsTokens[1]);
			break;
		case GCS:
			files = gcsLookUp(storagePath, tsTokens[1]);
			break;
		default:
			files = localLookUp(storagePath, tsTokens[1]);
			break;
		}
		return files;
	}

	private static List<String> s3LookUp(String storagePath, String time) {
		List<String> files = new ArrayList<String>();
		try {
			StorageReader reader = StorageUtil.getReader();
			// Lists keys under the folder path in whichever bucket StorageConfigurations currently
			// holds.
			List<String> keys = reader.listings(StorageConfigurations.bucketName(), storagePath);
			s_logger.info("Keys - "+ keys);
			String[] timeArr = time.split("-");
			// Keeps only keys containing the path plus the first two time tokens and a dash. For
			// time "dd-ee-ff" that is path+"dd-ee-", so later fields are ignored. A time with
			// fewer than two tokens throws.
			storagePath = storagePath+timeArr[0]+"-"+timeArr[1]+"-";
			for(String key : keys) {
				if(key.contains(storagePath)) {
					files.add(key);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to check files in S3 - "+ExceptionUtil.getDetails(e));
			// Rethrown so analyze answers with FAILED_MSG instead of an empty success.
			throw new RuntimeException(e);
		}
		return files;
	}
	
	/**
	 * Same matching as s3LookUp over the reader from StorageUtil; only the log text differs.
	 */
	private static List<String> gcsLookUp(String storagePath, String time) {
		List<String> files = new ArrayList<String>();
		try {
			StorageReader reader = StorageUtil.getReader();
			List<String> keys = reader.listings(StorageConfigurations.bucketName(), storagePath);
			String[] timeArr = time.split("-");
			storagePath = storagePath+timeArr[0]+"-"+timeArr[1]+"-";
			for(String key : keys) {
				if(key.contains(storagePath)) {
					files.add(key);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to check files in GCS - "+ExceptionUtil.getDetails(e));
			throw new RuntimeException(e);
		}
		return files;
	}
	
	private static List<String> localLookUp(String storagePath, String time) {
		List<String> files = new ArrayList<String>();
		try {
			// Canonical paths confine the walk to the root directory. A path that escapes it, for
			// example through ".." in ou, device or app, yields an empty list, which analyze still
			// reports as success.
			if(!isInsideDir(FileUtil.getYcrashDir(), storagePath)) {
				s_logger.error("Storage path is outside of the ycrash directory - "+storagePath);
				return files;
			}
			List<String> keys = new ArrayList<String>();
			getLeafDirectories(storagePath, keys);
			String[] timeArr = time.split("-");
			// Same hour-minute prefix as the remote lookups, matched against absolute leaf
			// directory paths.
			storagePath = storagePath+timeArr[0]+"-"+timeArr[1]+"-";
			for(String key : keys) {
				if(key.contains(storagePath)) {
					File[] fileList = new File(key).listFiles();
					for(File file: fileList) {
						// Only regular files inside matching leaf directories are returned, as
						// absolute paths.
						if(file.isFile()) {
							files.add(file.getAbsolutePath());
						}
					}
				}
			}
		} catch (Exception e) {
			// Unlike the remote lookups, errors are swallowed here and whatever was collected so
			// far is returned.
			s_logger.error("Failed to check files in GCS - "+ExceptionUtil.getDetails(e));
		}
		return files;
	}
	
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		// A null base becomes "", which canonicalizes to the current working directory.
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling from passing the check, so base /x/root does not
		// admit /x/rootx.
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}
	
	/**
	 * Collects the absolute paths of subdirectories, having no further subdirectories in them, of a parent directory or any of its seubdirectories.
	 *
	 * @param parentDirString Parent directory
	 * @param allDirs List to which the leaf directory paths are added
 	 */
	public static void getLeafDirectories(String parentDirString, List<String> allDirs) {
		try {
			List<File> allDirsInFileFormat = new ArrayList<File>();
			// The File-based overload does the recursion; this wrapper converts the results to
			// absolute path strings and logs any exception instead of throwing it.
			getLeafDirectories(new File(parentDirString), allDirsInFileFormat);
			for(File file : allDirsInFileFormat) {
				allDirs.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: "+parentDirString+", "+ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Collects subdirectories, having no further subdirectories in them, of a parent directory or any of its seubdirectories.
	 *
	 * @param parentDir Parent directory
	 * @param allDirs List to which the leaf directories are added
 	 */
	protected static void getLeafDirectories(File parentDir, List<File> allDirs) {
		// Non-directories end the recursion, and a leaf is recorded before its children are
		// visited. The children are all plain files, so the recursive calls for them add nothing.
		if (parentDir.isDirectory()) {
			if (isLeafDirectory(parentDir))
				allDirs.add(parentDir);
			File[] childFiles = parentDir.listFiles();
			for (File childFile : childFiles)
				getLeafDirectories(childFile, allDirs);
		}
	}

	/**
	 * Determines whether a folder contains another folder in it.
	 * @param parentDir The parent directory
	 * @return true if the parent directory is a leaf directory, false if the parent directory is not a leaf directory
	 */
	private static boolean isLeafDirectory(File parentDir) {

		// A directory that is empty or holds only files counts as a leaf.
		File[] childFiles = parentDir.listFiles();
		for (File childFile : childFiles) {
			if (childFile.isDirectory())
				return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
	
    private static String getSeparator(Storage storage) {
    	return (storage == Storage.LOCAL_DISK) ? File.separator : SEP;
	}
}
