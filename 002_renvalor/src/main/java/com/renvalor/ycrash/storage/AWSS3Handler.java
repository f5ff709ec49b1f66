/*
 * Provides the StorageHandler operations over one bucket, which S3FormBuilder.getBucketName picks
 * on each call from App.getApp() and the org given to the constructor. Reads, listings and deletes
 * go through StorageUtil.getReader() and uploads through StorageUtil.getWriter(). doesFolderExist
 * instead asks an S3 client from S3ClientFactory directly. Many methods catch exceptions, log them
 * and return null, 0 or nothing, so callers see failure as an absent result. GCSHandler calls the
 * static helpers filterLeafDirectories and oneLine, so leaf detection and text joining behave the
 * same for both stores.
 */
package com.renvalor.ycrash.storage;

import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSS3Handler extends YCS3FormBuilder implements StorageHandler {
    public static final Logger s_logger = LogManager.getLogger(AWSS3Handler.class);

    /**
     * Separator used both to split keys and to recognise folder markers, which end with it;
     * SEP_LEN travels with it into ploughTillLastIndex.
     */
    public static final String SEP = "/";
    public static final int SEP_LEN = SEP.length();

    /**
     * Only input to bucket selection: each method passes it with App.getApp() to getBucketName, so
     * one instance works in that org's bucket.
     */
    private Org org;
    public static final String ROOT_DIR = "ycrash";
    public static final String M3_DIR = "ycrash-m3";

    public AWSS3Handler(Org org) {
        this.org = org;
    }

    public String separator() {
        return SEP;
    }

    public String ycRootDir() {
        return ROOT_DIR;
    }

    public String m3RootDir() {
        return M3_DIR;
    }

    public boolean doesFileExist(String filePath) {
        StorageReader reader = StorageUtil.getReader();
        return reader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), filePath);
    }

    public boolean doesFolderExist(String folderPath) {
        // Decides from the key count of one listObjectsV2 result with folderPath as the prefix, so
        // any key that merely starts with the text counts; for example "r/a" matches "r/ab.txt".
        ListObjectsV2Result result = S3ClientFactory.withEndPointURL().listObjectsV2(S3FormBuilder.getBucketName(App.getApp(), org), folderPath);

        return result.getKeyCount() > 0;
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        StorageReader reader = StorageUtil.getReader();
        List<String> listings = reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), parentDir);

        List<String> leafDirectories = filterLeafDirectories(listings);
        if (leafDirectories != null) {
            allDirs.addAll(leafDirectories);
        }
    }

    /**
     * Turns a flat key listing into the directories that hold files but have no other file-holding
     * directory beneath them. Keys ending in SEP are folder markers and are dropped first. Each
     * remaining key is mapped to its directory, and a directory is kept when isPathPresent finds
     * none below it. Returns null for a null or empty listing, and after logging when any step
     * throws.
     */
    protected static List<String> filterLeafDirectories(List<String> listings) {
        try {
            if (listings == null || listings.size() == 0) {
                return null;
            }

            List<String> files = new ArrayList<>(listings.size());

            for (Iterator<String> iterator = listings.iterator(); iterator.hasNext(); ) {
                String listing = iterator.next();
                if (!listing.endsWith(SEP)) {
                    files.add(listing);
                }
            }

            List<String> leafDirectories = new ArrayList<>(files.size());

            List<String> directories = extractDirectories(files);

            // Each directory is compared with every entry. It is kept as a leaf when no entry lies
            // beneath it, its heap dump folder (hd) aside, as on the local disk. For a directory
            // repeated because it holds several files, only its first occurrence is kept.
            for (Iterator<String> iterator = directories.iterator(); iterator.hasNext(); ) {
                String dir = iterator.next();
                if (!leafDirectories.contains(dir) && !isPathPresent(dir, directories)) {
                    leafDirectories.add(dir);
                }
            }

            return leafDirectories;
        } catch (Exception e) {
            s_logger.error("Failed to filter leaf directories: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Applies ploughTillLastIndex at the last SEP of each file key, giving one entry per file in
     * input order, duplicates included.
     */
    private static List<String> extractDirectories(List<String> files) {
        List<String> directories = new ArrayList<>(files.size());

        for (Iterator<String> iterator = files.iterator(); iterator.hasNext(); ) {
            String file = iterator.next();
            directories.add(StringParserUtil.ploughTillLastIndex(file, SEP, SEP_LEN));
        }
        return directories;
    }

    /**
     * True when some listing lies strictly below aListing on a separator boundary and not under
     * aListing followed by "hd/". For aListing "r/a/", the entry "r/a/b/" counts and "r/a/hd/"
     * does not. For aListing "r/a", the entry "r/ab" fails the boundary test because the character
     * after the prefix is 'b', not SEP. A null or empty list, or an aListing that
     * StringUtil.isValid rejects, gives false.
     */
    private static boolean isPathPresent(String aListing, List<String> listings) {
        if (listings == null || listings.size() == 0) {
            return Boolean.FALSE;
        }

        if (!StringUtil.isValid(aListing)) {
            return Boolean.FALSE;
        }

        for (Iterator<String> iterator = listings.iterator(); iterator.hasNext(); ) {
            String listing = iterator.next();
            // The length test stops a directory from matching itself, since it appears in the same
            // list it is checked against.
            if (listing.length() > aListing.length() && listing.startsWith(aListing)
                    && (aListing.endsWith(SEP) || listing.startsWith(SEP, aListing.length()))
                    && !listing.startsWith(aListing + "hd" + SEP)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Prefers the licensee name. Otherwise it takes the first child of "ycrash" whose listing
     * contains none of "entity", "null" or "yc-public", and returns that child's last path
     * segment.
     */
    public String defaultOU() {
        String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
        if(StringUtil.isValid(licenseFileOU)) {
            return licenseFileOU;
        }
        StorageReader reader = StorageUtil.getReader();
        List<String> listings = reader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), "ycrash");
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
            // String.split drops trailing empty strings, so "ycrash/ou1/" yields ["ycrash", "ou1"]
            // and the name "ou1".
            String[] pathElements = listing.split("/");

            return pathElements[pathElements.length - 1];
        }
        // Reached only when every child was skipped; it returns the same licensee value that
        // isValid just rejected.
        return licenseFileOU;
    }

    /**
     * Null means the read failed; createOrAppend relies on this to tell a failed read apart from
     * an empty object.
     */
    public List<String> read(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            return reader.readStorageFileContents(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public InputStream getStream(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            return reader.getStorageInputStream(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Ends every line with "\n" except a line that is exactly "\n", which is kept alone, so ["a",
     * "\n", "b"] becomes "a\n\nb\n". An empty list gives "" and a null list makes the loop throw.
     */
    public static String oneLine(List<String> content) {
        StringBuilder builder = new StringBuilder();
        for (String oneLine : content) {
            builder.append(oneLine);
            if (oneLine.length() == 1 && oneLine.equals("\n")) {
                continue;
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    public void create(String storagePath, List<String> content) {
        try {
            String oneLine = oneLine(content);
            // getBytes() without a charset encodes with the JVM's default charset, so how
            // non-ASCII text is stored depends on that setting.
            InputStream is = new ByteArrayInputStream(oneLine.getBytes());
            StorageWriter storageWriter = StorageUtil.getWriter();
            storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
        } catch (Exception e) {
            s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Rewrites the whole object: read, append in memory, upload. A failed read of an existing
     * object leaves it untouched.
     */
    public void createOrAppend(String storagePath, List<String> newContent) {
        try {
            List<String> contentInStorage = read(storagePath);
            // Existence is checked only after a null read. A null for an object that exists means
            // the read failed, and uploading newContent alone would then replace what is stored.
            if (contentInStorage == null && doesFileExist(storagePath)) {
                s_logger.error("Failed to append, could not read existing content: " + storagePath);
                return;
            }
            if (contentInStorage == null || contentInStorage.size() == 0) {
                create(storagePath, newContent);
                return;
            }
            // Appends to the list that read returned, then create joins everything again with
            // oneLine and uploads it over the old object.
            contentInStorage.addAll(newContent);
            create(storagePath, contentInStorage);
        } catch (Exception e) {
            s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    public void create(String storagePath, File file) {
        try {
            StorageWriter storageWriter = StorageUtil.getWriter();
            storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, file);
        } catch (Exception e) {
            s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    public void create(String storagePath, InputStream is) {
        try {
            StorageWriter storageWriter = StorageUtil.getWriter();
            storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
        } catch (Exception e) {
            s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    public void delete(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            reader.deleteFile(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to delete: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * No catch here or in filterFilesByPrefix, unlike listFiles, so reader exceptions reach the
     * caller.
     */
    public List<String> filterFiles(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        return reader.listingFiles(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
    }

    public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
    }

    public List<String> listFiles(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            return reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to get list of files: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Uses the same reader.listings call as listFiles but without a catch, so a failure propagates
     * instead of leaving result unchanged.
     */
    public void listFilesRecursively(String storagePath, List<String> result) {
        StorageReader reader = StorageUtil.getReader();
        result.addAll(reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath));
    }

    public void deleteFolder(String storagePath) {
        // Removes key by key, and both branches call delete, so folder markers ending in "/" go
        // along with files. Each delete logs and swallows its own failure, so one bad key does not
        // stop the rest.
        List<String> keys = listFiles(storagePath);
        for (String key : keys) {
            if (!key.endsWith("/")) {
                delete(key);
            } else {
                delete(key);
            }
        }
    }

    /**
     * Returns the smallest numeric last segment among first-level children of storagePath that
     * have at least three path segments; "ycrash/ou/7/" and "ycrash/ou/12/" give 7. With no such
     * child, orElseThrow throws into the catch, which logs and returns 0, so 0 also means none was
     * found.
     */
    public int minFolderName(String storagePath) {
        try {
            List<String> keys = StorageUtil.getReader().listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
            List<Integer> names = new ArrayList<>();
            for (String key : keys) {
                String[] folders = key.split("/");
                if (folders.length >= 3) {
                    String name = folders[folders.length - 1];
                    if (TextUtil.isNumeric(name)) {
                        // If TextUtil.isNumeric accepts a name beyond int range, parseInt throws
                        // and the method again returns 0.
                        names.add(Integer.parseInt(name));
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
