package com.renvalor.fastthread.util;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Links that reopen a report. A link's "p" is the base64 of its stored files' paths on one line
 * (storage keys, or absolute paths under the upload folder), separated by PATH_DELIMITER.
 */
public class ShareURLUtil {

	public static final String PATH_DELIMITER = "\n";
	public static final String FT_SHARE_PATH = "/fastthreadS3Process";
	public static final String HH_REPORT_PAGE = "/heap-report-wc.jsp";
	public static final String HH_SHARE_PATH = "/my-heap-report";

	public static String urlPrefix(HttpServletRequest request) {
		return URLBuilder.urlPrefix(request);
	}

	public static String toOneLineFilePath(List<String> filePaths) {
		return String.join(PATH_DELIMITER, filePaths);
	}

	public static List<String> convertToS3FilePaths(String oneLineFilePath) {
		List<String> paths = new ArrayList<String>();
		for (String path : oneLineFilePath.split(PATH_DELIMITER)) {
			if (StringUtil.isValid(path)) paths.add(path.trim());
		}
		return paths;
	}

	/**
	 * Only paths inside the upload folder are kept, so a link cannot open other files.
	 */
	public static List<String> convertToLocalFilePaths(String oneLineFilePath) {
		List<String> paths = new ArrayList<String>();
		String uploadDir = FileUtil.getUploadDirAbsFilePath() + File.separator;
		for (String path : convertToS3FilePaths(oneLineFilePath)) {
			String normalized = new File(path).getAbsoluteFile().toPath().normalize().toString();
			if (normalized.startsWith(uploadDir)) paths.add(normalized);
		}
		return paths;
	}

	/**
	 * The link that shows the thread-dump report of the stored files again.
	 */
	public static String generateFastThreadShareURL(HttpServletRequest request, String oneLineFilePath) {
		return CloudUtil.getCloudReportPrefix(urlPrefix(request)) + FT_SHARE_PATH + "?p="
				+ URLEncoder.encode(CodecUtil.base64Encode(oneLineFilePath), StandardCharsets.UTF_8) + "&isSharedReport=t";
	}

	/**
	 * The heap report page for the given (already encoded) report path; without one, the page of
	 * the request's incident.
	 */
	public static String generateHeapHeroShareURL(HttpServletRequest request, String p) {
		return CloudUtil.getCloudReportPrefix(urlPrefix(request)) + HH_REPORT_PAGE + (StringUtil.isValid(p)
				? "?p=" + URLEncoder.encode(p, StandardCharsets.UTF_8) : "?isWCReport=true&" + ReportURL.getReportParameters(request));
	}

	/**
	 * The older heap report (/my-heap-report) of the results stored for the dump: in remote storage
	 * when one is configured, else beside the dump. Without a prefix the request's is taken.
	 */
	public static String generateHeapHeroShareURL(HttpServletRequest request, String shareURLPrefix, HDMetaData hdMetaData) {
		String prefix = StringUtil.isValid(shareURLPrefix) ? shareURLPrefix : CloudUtil.getCloudReportPrefix(urlPrefix(request));
		String jsonPath = StorageConfigurations.isStorageConfigured() ? hdMetaData.getS3JSONFilePath() : hdMetaData.getLocalJSONFilePath();
		return prefix + HH_SHARE_PATH + "?p=" + URLEncoder.encode(CodecUtil.base64Encode(jsonPath), StandardCharsets.UTF_8);
	}
}
