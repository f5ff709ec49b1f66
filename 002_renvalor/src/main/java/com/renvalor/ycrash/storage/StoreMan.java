package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.util.YCUtil;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The incident store: one StorageHandler (local disk, or the remote storage that storage.xml or
 * storage-gcs.json configures) and the folder layout over it. An incident lives in
 * <root>/<ou>/<yyyy>/<MM>/<dd>/<de>/<app>/<HH-mm-ss>/, where root is the ycrash root (RCA) or
 * the M3 root; the month folder keeps incident-tracker.txt and the M3 metric files, the device
 * folder of the M3 tree m3-action-history.txt.
 */
public class StoreMan {

	private static final Logger s_logger = LogManager.getLogger(StoreMan.class);

	public static final String DEFAULT_APP_NAME = "yc";

	private final StorageHandler storageHandler;

	public StoreMan(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}

	/**
	 * The org's remote storage when storage is configured (S3 before GCS), else the local disk.
	 */
	public StoreMan(Org org) {
		this(!StorageConfigurations.isStorageConfigured() ? LocalDiskHandler.getInstance() : YCUtil.getStorageHandlerInstance(org));
	}

	/**
	 * @param request may be null; its org (if any) picks the remote bucket.
	 */
	public static StoreMan getInstance(HttpServletRequest request) {
		return new StoreMan(CloudUtil.getOrg(request));
	}

	public static StoreMan getLocalDisk() {
		return new StoreMan(LocalDiskHandler.getInstance());
	}

	/**
	 * @return the app folder name for the "app" request parameter: the parameter, or "yc" when it
	 *         is not valid.
	 */
	public static String appName(String app) {
		return StringUtil.isValid(app) ? app : DEFAULT_APP_NAME;
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public String separator() {
		return storageHandler.separator();
	}

	public String rootDir() {
		return storageHandler.ycRootDir();
	}

	public String m3RootDir() {
		return storageHandler.m3RootDir();
	}

	public boolean isRemoteStorage() {
		return !(storageHandler instanceof LocalDiskHandler);
	}

	/**
	 * @return the org's folder when an org is given (the OU of its incidents), else the handler's
	 *         default OU.
	 */
	public String defaultOU(Org org) {
		if (org != null) {
			return CloudUtil.getFolderName(org.getOrgId());
		}
		return storageHandler.defaultOU();
	}

	/**
	 * @return the incident folder of the request's ou, de, app and ts parameters, ending in the
	 *         separator.
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		return computeStorageDir(request, workflow, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * The OU is the "ou" parameter, else the part of the "apiKey" parameter before "@", else the
	 * default OU; ts has the form yyyy-MM-ddTHH-mm-ss.
	 *
	 * @param isDeviceDir the device folder (<dd>/<de>/, ending in the separator) instead of the
	 *        incident folder
	 * @param isMonthDir the month folder (<yyyy>/<MM>, with no separator at the end)
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean isDeviceDir, boolean isMonthDir) {
		String[] dateTime = checkSegment(request.getParameter("ts")).split("T");
		String[] date = dateTime[0].split("-");
		WhereWhenWho www = new WhereWhenWho(computeOU(request), date[0], date[1], date[2], checkSegment(request.getParameter("de")),
				checkSegment(appName(request.getParameter("app"))), dateTime[1]);
		return computeStorageDir(www, workflow, isDeviceDir, isMonthDir);
	}

	public StringBuilder computeStorageDir(WhereWhenWho www, Workflow workflow, boolean isDeviceDir, boolean isMonthDir) {
		String sep = separator();
		StringBuilder dir = new StringBuilder(workflow == Workflow.M3 ? m3RootDir() : rootDir()).append(sep).append(www.ou)
				.append(sep).append(www.yy).append(sep).append(www.mm);
		if (isMonthDir) {
			return dir;
		}
		dir.append(sep).append(www.dd).append(sep).append(www.de).append(sep);
		if (isDeviceDir) {
			return dir;
		}
		return dir.append(www.app).append(sep).append(www.ts).append(sep);
	}

	private String computeOU(HttpServletRequest request) {
		String ou = request.getParameter("ou");
		if (StringUtil.isValid(ou)) {
			return checkSegment(ou);
		}
		String apiKey = request.getParameter("apiKey");
		if (StringUtil.isValid(apiKey) && apiKey.contains("@")) {
			return checkSegment(apiKey.substring(0, apiKey.indexOf("@")));
		}
		return defaultOU(CloudUtil.getOrg(request));
	}

	private String checkSegment(String value) {
		if (value != null && (value.contains("/") || value.contains("\\") || value.contains(separator()) || value.equals("..")
				|| value.equals("."))) {
			throw new IllegalArgumentException("Invalid path segment: " + value);
		}
		return value;
	}

	/**
	 * @return the month folder of the OU, or null when it does not exist.
	 */
	public String getParentDir(String ou, YearMonth yearMonth, boolean isM3) {
		String sep = separator();
		String dir = (isM3 ? m3RootDir() : rootDir()) + sep + ou + sep + yearMonth.getYear() + sep + yearMonth.getMonthAsString();
		return storageHandler.doesFolderExist(dir) ? dir : null;
	}

	/**
	 * @return the parts of an incident folder's path (or of a path inside it), or null when the
	 *         path lies outside the root or is too short.
	 */
	public WhereWhenWho generateWWW(String storagePath, boolean isM3) {
		try {
			String root = isM3 ? m3RootDir() : rootDir();
			if (!storagePath.startsWith(root)) {
				return null;
			}
			List<String> parts = new ArrayList<>();
			for (String part : storagePath.substring(root.length()).split(Pattern.quote(separator()))) {
				if (!part.isEmpty()) {
					parts.add(part);
				}
			}
			if (parts.size() < 7) {
				return null;
			}
			return new WhereWhenWho(parts.get(0), parts.get(1), parts.get(2), parts.get(3), parts.get(4), parts.get(5), parts.get(6));
		} catch (Exception e) {
			s_logger.error("Failed to generate WWW: " + storagePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public Incident transformToIncident(String storagePath) {
		return new Incident(storagePath, generateWWW(storagePath, Boolean.FALSE));
	}

	/**
	 * @param storageDir the incident folder, with or without the separator at the end
	 * @return the parsed metadata.txt; empty when it is missing
	 */
	public MetaData readMetaData(String storageDir) {
		List<String> content = read(asDir(storageDir) + YCrashDataType.META_DATA.fileName());
		return MetaDataParser.parse(content != null ? content : Collections.emptyList());
	}

	/**
	 * @param storageDir the incident folder, with or without the separator at the end
	 * @return the parsed notes.txt; empty when it is missing
	 */
	public Notes readNotes(String storageDir) {
		List<String> content = read(asDir(storageDir) + YCrashDataType.NOTES.fileName());
		return NotesParser.parse(content != null ? content : Collections.emptyList());
	}

	/**
	 * Reads an M3 metric file: "Date:<yyyy-MM-dd>" lines, each followed by that day's
	 * "<HH-mm-ss>=<metrics>" lines.
	 *
	 * @return the day's lines by day, each as "<yyyy-MM-dd>T<HH-mm-ss>=<metrics>"; empty when the
	 *         file cannot be read
	 */
	public Map<String, List<String>> readM3Metrics(String storagePath) {
		Map<String, List<String>> metrics = new LinkedHashMap<>();
		List<String> content = read(storagePath);
		if (content == null) {
			return metrics;
		}
		String date = null;
		for (String line : content) {
			if (line.startsWith(LocalDiskHandler.Date)) {
				date = line.substring(LocalDiskHandler.Date.length()).trim();
				metrics.putIfAbsent(date, new ArrayList<String>());
			} else if (date != null && StringUtil.isValid(line)) {
				metrics.get(date).add(date + "T" + line.trim());
			}
		}
		return metrics;
	}

	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		storageHandler.getLeafDirectories(parentDir, allDirs);
	}

	/**
	 * Adds the leaf folders of incidents from startDate to endDate, both included.
	 */
	public void getLeafDirectoriesSameMonth(String parentDir, List<String> allDirs, LocalDateTime startDate, LocalDateTime endDate) {
		addLeafDirectories(parentDir, allDirs, startDate, endDate);
	}

	public void getLeafDirectoriesAfterDate(String parentDir, List<String> allDirs, LocalDateTime startDate) {
		addLeafDirectories(parentDir, allDirs, startDate, null);
	}

	public void getLeafDirectoriesBeforeDate(String parentDir, List<String> allDirs, LocalDateTime endDate) {
		addLeafDirectories(parentDir, allDirs, null, endDate);
	}

	public void getLeafDirectoriesSameMonth(String parentDir, List<String> allDirs, Calendar startDate, Calendar endDate) {
		addLeafDirectories(parentDir, allDirs, toLocalDateTime(startDate), toLocalDateTime(endDate));
	}

	public void getLeafDirectoriesAfterDate(String parentDir, List<String> allDirs, Calendar startDate) {
		addLeafDirectories(parentDir, allDirs, toLocalDateTime(startDate), null);
	}

	public void getLeafDirectoriesBeforeDate(String parentDir, List<String> allDirs, Calendar endDate) {
		addLeafDirectories(parentDir, allDirs, null, toLocalDateTime(endDate));
	}

	private static LocalDateTime toLocalDateTime(Calendar calendar) {
		return LocalDateTime.ofInstant(calendar.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Keeps the leaf folders whose incident time lies within the bounds (a null bound is open).
	 */
	private void addLeafDirectories(String parentDir, List<String> allDirs, LocalDateTime startDate, LocalDateTime endDate) {
		List<String> dirs = new ArrayList<>();
		storageHandler.getLeafDirectories(parentDir, dirs);
		for (String dir : dirs) {
			try {
				WhereWhenWho www = generateWWW(dir, Boolean.FALSE);
				if (www == null) {
					continue;
				}
				String[] time = www.ts.split("-");
				LocalDateTime incidentTime = LocalDateTime.of(Integer.parseInt(www.yy), Integer.parseInt(www.mm),
						Integer.parseInt(www.dd), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
				if ((startDate == null || !incidentTime.isBefore(startDate)) && (endDate == null || !incidentTime.isAfter(endDate))) {
					allDirs.add(dir);
				}
			} catch (Exception e) {
				s_logger.error("Failed to read the incident time of " + dir + " - " + ExceptionUtil.getDetails(e));
			}
		}
	}

	/**
	 * @return the files in the folder whose names contain the token.
	 */
	public List<String> filterFiles(String parentDir, String filterToken) {
		return storageHandler.filterFiles(parentDir, filterToken);
	}

	/**
	 * @param startDate the first day, yyyy-MM-dd (a time after "T" is ignored)
	 * @param endDate the last day, likewise
	 * @return the existing month folders (<parentDir>/<yyyy>/<MM>) of the days from startDate to
	 *         endDate
	 */
	public List<String> filterFiles(String parentDir, String startDate, String endDate) {
		List<String> dirs = new ArrayList<>();
		try {
			LocalDateTime start = LocalDate.parse(startDate.split("T")[0]).atStartOfDay();
			LocalDateTime end = LocalDate.parse(endDate.split("T")[0]).atStartOfDay();
			for (YearMonth yearMonth : YearMonth.getYearMonths(start, end)) {
				String dir = parentDir + separator() + yearMonth.getYear() + separator() + yearMonth.getMonthAsString();
				if (storageHandler.doesFolderExist(dir)) {
					dirs.add(dir);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to filter the folders of " + parentDir + " - " + ExceptionUtil.getDetails(e));
		}
		return dirs;
	}

	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		return storageHandler.filterFilesByPrefix(parentDir, filterToken);
	}

	/**
	 * @return true when the device's M3 folder of the request's day exists, i.e. M3 monitored it.
	 */
	public boolean isM3Mode(HttpServletRequest request) {
		try {
			return storageHandler.doesFolderExist(computeStorageDir(request, Workflow.M3, Boolean.TRUE, Boolean.FALSE).toString());
		} catch (Exception e) {
			s_logger.error("Failed to compute isM3Mode: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public boolean doesFileExist(String storagePath) {
		return storageHandler.doesFileExist(storagePath);
	}

	public List<String> read(String storagePath) {
		return storageHandler.read(storagePath);
	}

	public InputStream getStream(String storagePath) {
		return storageHandler.getStream(storagePath);
	}

	public void create(String storagePath, List<String> content) {
		storageHandler.create(storagePath, content);
	}

	public void create(String storagePath, File file) {
		storageHandler.create(storagePath, file);
	}

	public void create(String storagePath, InputStream is) {
		storageHandler.create(storagePath, is);
	}

	public void createOrAppend(String storagePath, List<String> content) {
		storageHandler.createOrAppend(storagePath, content);
	}

	public void delete(String storagePath) {
		storageHandler.delete(storagePath);
	}

	public void deleteFolder(String storagePath) {
		storageHandler.deleteFolder(storagePath);
	}

	public int minFolderName(String storageDir) {
		return storageHandler.minFolderName(storageDir);
	}

	private String asDir(String storageDir) {
		return storageDir.endsWith(separator()) ? storageDir : storageDir + separator();
	}
}
