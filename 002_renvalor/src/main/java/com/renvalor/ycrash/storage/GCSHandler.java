/*
 * Provides the same storage handler operations as AWSS3Handler for the bucket that getBucketName
 * picks from the org given to the constructor. It reuses that class's static filterLeafDirectories
 * and oneLine, so leaf detection and text joining match. Existence checks, reads, listings, text
 * uploads and deletes build a fresh GCSReader or GCSWriter on each call. filterFiles,
 * filterFilesByPrefix, listFilesRecursively, minFolderName and the File and stream uploads use
 * StorageUtil's reader and writer instead. createOrAppend is built on read, doesFileExist and
 * create, and deleteFolder on listFiles and delete.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GCSReader;
import com.renvalor.util.GCSWriter;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSHandler extends YCS3FormBuilder implements StorageHandler {
    /**
     * Selects the bucket for every call through getBucketName together with App.getApp().
     */
    private Org org;
    public static final Logger s_logger = LogManager.getLogger(GCSHandler.class);

    public GCSHandler(Org org) {
        this.org = org;
    }

    /**
     * Returns the same separator and root folder values as AWSS3Handler's SEP, ROOT_DIR and
     * M3_DIR, written here as literals.
     */
    public String separator() {
        return "/";
    }

    public String ycRootDir() {
        return "ycrash";
    }

    public String m3RootDir() {
        return "ycrash-m3";
    }

    public boolean doesFileExist(String filePath) {
        GCSReader gcsReader = new GCSReader();
        return gcsReader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), filePath);
    }

    /**
     * Decides from a listings call rather than a key count; a null listing and an empty one both
     * mean absent.
     */
    public boolean doesFolderExist(String folderPath) {
        GCSReader gcsReader = new GCSReader();
        List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org), folderPath);
        return (listings != null) && (listings.size() > 0);
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {

        GCSReader gcsReader = new GCSReader();
        List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org), parentDir);

        // Shares the S3 leaf filter, so the same null-on-empty rule applies.
        List<String> leafDirectories = AWSS3Handler.filterLeafDirectories(listings);
        if (leafDirectories != null) {
            allDirs.addAll(leafDirectories);
        }
    }

    /**
     * Uses the same selection as AWSS3Handler.defaultOU: the licensee name if valid, otherwise the
     * last path segment of the first "ycrash" child that mentions none of "entity", "null" or
     * "yc-public". The GCSReader is built even when the licensee name wins.
     */
    public String defaultOU() {
        GCSReader gcsReader = new GCSReader();
        String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
        if(StringUtil.isValid(licenseFileOU)) {
            return licenseFileOU;
        }
        List<String> listings = gcsReader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org),
                "ycrash");
        for (String listing : listings) {
            if (listing.contains("entity")) {
                continue;
            }
            if (listing.contains("null")) {
                continue;
            }
            if (listing.contains("yc-public")) {
                continue;
            }
            String[] pathElements = listing.split("/");

            return pathElements[pathElements.length - 1];
        }
        // Reached when every child was skipped; it returns the licensee value already rejected
        // above.
        return licenseFileOU;
    }

    /**
     * Null marks a failed read, which createOrAppend checks before deciding between replacing and
     * appending.
     */
    public List<String> read(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            return gcsReader.readStorageFileContents(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public InputStream getStream(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            return gcsReader.getStorageInputStream(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Null on failure; deleteFolder iterates this result directly.
     */
    public List<String> listFiles(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            return gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to get list of files: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Goes through StorageUtil's reader rather than a GCSReader and, unlike the S3 version,
     * catches errors and returns null.
     */
    public List<String> filterFiles(String parentDir, String filterToken) {
        try {
            StorageReader reader = StorageUtil.getReader();
            return reader.listingFiles(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
        } catch (Exception e) {
            s_logger.error("Failed to filter files in GCS - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public void create(String storagePath, List<String> content) {
        try {
            // Joined by AWSS3Handler.oneLine and encoded with the default charset, so the same
            // lines produce the same bytes as in the S3 handler.
            String oneLine = AWSS3Handler.oneLine(content);
            InputStream is = new ByteArrayInputStream(oneLine.getBytes());
            GCSWriter gcsWriter = new GCSWriter();
            gcsWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
        } catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Whole-object rewrite. A failed read of an existing object leaves it untouched; an empty one
     * is replaced by content alone.
     */
    public void createOrAppend(String storagePath, List<String> content) {
        try {
            List<String> contentInStorage = read(storagePath);
            // A null read of an existing object is a failure, not emptiness, so it returns without
            // writing rather than overwrite the stored text with content alone.
            if (contentInStorage == null && doesFileExist(storagePath)) {
                s_logger.error("Failed to append, could not read existing content: " + storagePath);
                return;
            }
            if(contentInStorage == null || contentInStorage.size() == 0) {
                create(storagePath, content);
                return;
            }
            // Appends in memory to the list that read returned, then create rejoins and uploads
            // the whole list.
            contentInStorage.addAll(content);
            create(storagePath, contentInStorage);

        } catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Logs and swallows failures, which lets deleteFolder carry on past a bad key.
     */
    public void delete(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            gcsReader.deleteFile(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to delete file from GCS bucket - " + ExceptionUtil.getDetails(e));
        }
    }

    public void crashRecord(String ou, String de, String app, String timestampMetaData, Boolean isCreate) {
        // No-op.
    }

    /**
     * No catch, unlike the list overload and the S3 versions: upload exceptions propagate to the
     * caller.
     */
    @Override
    public void create(String storagePath, File file) {
        StorageWriter storageWriter = StorageUtil.getWriter();
        storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, file);
    }

    /**
     * Likewise uncaught; any exception from the writer's stream upload reaches the caller.
     */
    @Override
    public void create(String storagePath, InputStream is) {
        StorageWriter storageWriter = StorageUtil.getWriter();
        storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
    }

    @Override
    public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
    }

    /**
     * Same listings call as listFiles but through StorageUtil's reader and without a catch, so a
     * failure propagates.
     */
    @Override
    public void listFilesRecursively(String storagePath, List<String> result) {
        StorageReader reader = StorageUtil.getReader();
        result.addAll(reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath));
    }

    @Override
    public void deleteFolder(String storagePath) {
        List<String> keys = listFiles(storagePath);
        for (String key : keys) {
            if (!key.endsWith("/")) {
                delete(key);
            } else {
                delete(key);
            }
        }
    }

    @Override
    public int minFolderName(String storagePath) {
        try {
            List<String> keys = StorageUtil.getReader().listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
            List<Integer> names = new ArrayList<>();
            for (String key : keys) {
                String[] folders = key.split("/");
                if (folders.length >= 3) {
                    String year = folders[folders.length - 1];
                    if (TextUtil.isNumeric(year)) {
                        names.add(Integer.parseInt(year));
                    }
                }
            }
            return names.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
        } catch (Exception e) {
            s_logger.error("Failed to get min folder name: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

}
