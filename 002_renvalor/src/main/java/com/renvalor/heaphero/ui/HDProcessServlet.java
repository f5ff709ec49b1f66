/*
 * Entry point that takes an uploaded heap dump whose local path was stored in the session and
 * starts its analysis. If the file is a supported archive, it is decompressed. Outside the
 * deployment flagged by AppOffering.isYCDeployment(), the result is moved to a uniquely prefixed
 * name, and the archive is then deleted. Unsupported archive formats are rejected. The size is
 * validated, and HDMetaData is built and handed to the inherited doProcessHeapDump2_0. Failures
 * log a processing-failed statistic and surface as IllegalArgumentException. The finally block
 * always clears the upload session attributes and calls HDStorageManager.uploadAndCleanup.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Servlet Entry point for Heap Dump Analysis
 */
public class HDProcessServlet extends CrossOverServlet {
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * The variables are declared outside the try so the catch and finally blocks can report the
	 * file and pass the metadata, which stays null on an early failure.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		MemoryProfiler.printMemoryUsage("HDProcessServlet starting");

		String filePath = null;
		String compressedFilePath = null;
		HDMetaData metaData = null;
		File file = null;

		boolean isFileCompressed = Boolean.FALSE;

		try {
			// Only the first uploaded path is used. A missing list or an empty list throws here
			// and ends in the generic failure branch.
			List<String> filePaths = (List<String>)request.getSession().getAttribute("filePaths");
			filePath = filePaths.get(0);
			file = new File(filePath);

			// Decompression replaces file with the extracted file, and isFileCompressed changes
			// how the size is validated.
			if (UnCompressUtil.isSupportedCompressedFormat(filePath)) {
				try {
					isFileCompressed = Boolean.TRUE;
					compressedFilePath = filePath;
					file = FileUtil.decompressFile(compressedFilePath, Boolean.TRUE);

					// The rename runs only when isYCDeployment() is false. The moved file then
					// replaces file for all later steps.
					if(! AppOffering.isYCDeployment()) {
						// Give the decompressed file a unique prefixed name
                        String uniqueFileName = FileUtil.generatePrefixedFileName(file.getName());
                        File targetFile = new File(file.getParent() + File.separator + uniqueFileName);
                        FileUtils.moveFile(file, targetFile);
                        UserErrorUtil.s_logger.info("successfully moved " + file + ", targetFile: " + targetFile);
                        file = targetFile;
					}

                    // The archive is deleted only after decompression and any move have succeeded.
                    FileUtil.delete(compressedFilePath);
				} catch (Exception e) {
					// Any decompression or move error sends the user to the error page, then
					// throws so the outer catch records the failure.
					UserErrorUtil.routeToErrorPage("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.", request, response, App.HEAP_HERO);
					throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
				}

				// A null result from decompression is treated the same as a decompression error.
				if (file == null) {
					UserErrorUtil.routeToErrorPage("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.", request, response, App.HEAP_HERO);
					throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
				}
				// filePath now points to the extracted file, so the size check measures the
				// decompressed dump.
				filePath = file.getAbsolutePath();
			} else if (UnCompressUtil.isUnsupportedCompressedFormat(filePath)) {
				// These formats are recognised as compressed but are not supported, so the upload
				// is refused before any size check.
				UserErrorUtil.routeToErrorPage("Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", request, response, App.HEAP_HERO);
				throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
			}

			// For an uncompressed upload, filePath is still the original path, so the uploaded
			// file itself is measured.
			MemorySizeValidator.validate(new File(filePath).length(), isFileCompressed);
			metaData = new HDMetaData(file.getAbsolutePath(), request);
			UserErrorUtil.s_logger.info("HD MetaData: " + metaData);
			doProcessHeapDump2_0(request, response, metaData);
		} catch (IllegalArgumentException e) {
			// These errors already routed the user or set a message, so the failure is logged and
			// the same exception is rethrown.
			UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
			throw e;
		} catch (Exception e) {
			UserErrorUtil.s_logger.error("Failed to process request: " + ExceptionUtil.getDetails(e));
			UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
			UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
			// Thrown from inside a catch clause, this does not re-enter the
			// IllegalArgumentException handler above.
			throw new IllegalArgumentException("Sorry, Failed to handle your request");
		} finally {
			// The upload attributes are removed on every outcome, so a retry needs a fresh upload.
			request.getSession().removeAttribute("filePaths");
			request.getSession().removeAttribute("fileNames");
			
			// metaData is still null here if the failure came before the HDMetaData was built.
			HDStorageManager.uploadAndCleanup(metaData, request);
			
			MemoryProfiler.printMemoryUsage("HDProcessServlet completed");
		}
	}
}
