/*
 * Background job that deletes a heap dump's local raw file. doWork runs cleanup, which polls the
 * HDMetaData remote status every five seconds until neither the compressed upload nor the EAT
 * parse is pending. It then deletes the file at getLocalFilePath if it still exists. Errors,
 * including an interrupted sleep, are only logged and leave the file in place.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ParsePosition;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HeapHero.
 */
public class HDCleanupThread extends RunnableJob {

    public static final Logger s_logger = LogManager.getLogger(HDCleanupThread.class);

    /**
     * Read again on every poll, so status changes made elsewhere end the wait. With the no-arg
     * constructor it stays null, and cleanup then fails inside its try and only logs.
     */
    private HDMetaData metaData;

    public HDCleanupThread() {
    }

    public HDCleanupThread(HDMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public Object doWork() throws Exception {
        cleanup();
        return Boolean.TRUE;
    }

    /**
     * Waits until upload and EAT parsing are done, then deletes the raw HD file.
     */
    public void cleanup() {
        try {
            // The loop has no time limit: a status that stays in a waiting value keeps this job
            // sleeping.
            while (shouldWaitForCompressHDUpload() || shouldWaitForEatParser()) {
                s_logger.info("Sleeping for 5 seconds...");
                Thread.sleep(5000);
                s_logger.info("Thread woke up from sleep...");
            }

            s_logger.info("Tryting to delete raw HD file from storage...");
            if (new File(metaData.getLocalFilePath()).exists()) {
				s_logger.info("Started deleting raw HD file from - " + metaData.getLocalFilePath());
				FileUtil.delete(metaData.getLocalFilePath());
				s_logger.info("Raw HD file has been deleted successfully from - " + metaData.getLocalFilePath());
			}
        } catch (Exception ex) {
            s_logger.error("Failed to delete raw HD file from disk - " + ExceptionUtil.getDetails(ex));
        }
    }

    private boolean shouldWaitForCompressHDUpload() {
        s_logger.info("isWait method invoked...");
        UploadPosition hdFileUploadStatus = metaData.getHdFilesRemoteStatus().getHDFileUploadPosition();
        s_logger.info("HD upload status before deleting it - " + hdFileUploadStatus + " for file - "
            + metaData.getLocalFilePath());
        // Waits while the upload is STARTED, or while it is NOT_NEEDED but remote storage is set
        // to UPLOAD. Any other combination ends the wait.
        if (hdFileUploadStatus == UploadPosition.STARTED || (hdFileUploadStatus == UploadPosition.NOT_NEEDED
                && metaData.getHdFilesRemoteStatus().getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD)) {
            s_logger.info("Upload Position wait...");
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }

    private boolean shouldWaitForEatParser() {
        ParsePosition eatParseStatus = metaData.getHdFilesRemoteStatus().getEATParsePosition();
        s_logger.info("HD EAT parser status before deleting it - " + eatParseStatus + " for file - "
            + metaData.getLocalFilePath());
        // Both the not-started and the started parse states hold the file, so only a later parse
        // status allows deletion.
        if (eatParseStatus == ParsePosition.EAT_PARSE_STARTED || eatParseStatus == ParsePosition.EAT_PARSE_NOT_STARTED) {
            s_logger.info("ParsePosition wait...");
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }

}
