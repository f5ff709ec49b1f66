/*
 * Runs the Memory Analyzer parse script on one dump with the leak suspects, overview and top
 * components reports, and waits for it to finish. It then records the expected report zip paths on
 * the metadata and packs the ones that exist into one zip beside the dump. Call
 * isMatHomeConfigured first, because invoke builds the script path from the matHome property
 * without checking it.
 */
package com.renvalor.heaphero.matpower.invoke;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs an installed Eclipse Memory Analyzer on a heap dump, where the system property matHome names
 * its folder (holding ParseHeapDump.sh). It writes the leak suspects, system overview and top
 * components reports beside the dump and zips them into &lt;dump&gt;_eclipse.zip.
 */
public class MatInvoker {
	private static final Logger s_logger = LogManager.getLogger(MatInvoker.class);

	public static final String MAT_HOME = "matHome";
	public static final String PARSE_SCRIPT = "ParseHeapDump.sh";
	public static final String ECLIPSE_ZIP = "_eclipse.zip";

	public static boolean isMatHomeConfigured() {
		String home = System.getProperty(MAT_HOME);
		// Both checks must pass: the property must hold valid text, and that folder must hold
		// ParseHeapDump.sh as a regular file. A folder without the script gives false.
		return StringUtil.isValid(home) && new File(home, PARSE_SCRIPT).isFile();
	}

	public static void invoke(String hdFilePath, HDMetaData metaData, ProblemPrinter rcaReport, HttpServletRequest request,
			ReportResponse reportResponse, HeapHeroJSONResponse apiResponse) throws Exception {
		File script = new File(System.getProperty(MAT_HOME), PARSE_SCRIPT);
		// Output and errors are merged into <dump>_mat.log, so the script never waits on an unread
		// pipe while waitFor blocks.
		Process process = new ProcessBuilder(script.getAbsolutePath(), hdFilePath, "org.eclipse.mat.api:suspects",
				"org.eclipse.mat.api:overview", "org.eclipse.mat.api:top_components").redirectErrorStream(true)
				.redirectOutput(new File(hdFilePath + "_mat.log")).start();
		// Blocks with no time limit until the script ends. Any nonzero exit code throws before
		// paths are set or a zip is written.
		int exit = process.waitFor();
		if (exit != 0) {
			throw new IllegalStateException(PARSE_SCRIPT + " ended with " + exit + " on " + hdFilePath);
		}
		// The report names replace the dump's extension. For example, "/data/app.hprof" gives base
		// "/data/app", and so the report "/data/app_Leak_Suspects.zip".
		String base = hdFilePath.contains(".") ? hdFilePath.substring(0, hdFilePath.lastIndexOf('.')) : hdFilePath;
		metaData.setLocalEclipseLeakSuspectsFilePath(base + "_Leak_Suspects.zip");
		metaData.setLocalEclipseSystemOverviewFilePath(base + "_System_Overview.zip");
		metaData.setLocalEclipseTopComponentsFilePath(base + "_Top_Components.zip");
		String eclipseZip = hdFilePath + ECLIPSE_ZIP;
		// Each report goes in under its own file name. A report the script did not write is
		// skipped, so the zip may hold fewer than three entries, or none.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(eclipseZip))) {
			for (String report : new String[] { metaData.getLocalEclipseLeakSuspectsFilePath(),
					metaData.getLocalEclipseSystemOverviewFilePath(), metaData.getLocalEclipseTopComponentsFilePath() }) {
				File file = new File(report);
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), zip);
					zip.closeEntry();
				}
			}
		}
		// Set only after the zip stream is closed, so the recorded path points at a finished zip.
		metaData.setLocalEclipseFilePath(eclipseZip);
		s_logger.info("Eclipse MAT reports of " + hdFilePath + " in " + eclipseZip);
	}
}
