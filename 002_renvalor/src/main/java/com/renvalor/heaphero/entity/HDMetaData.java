/*
 * Holds the local and remote file paths and names for one heap dump and the files derived from it:
 * the compressed copy, the JSON result, the index, the metadata file, and the EAT and superpower
 * folders. The request constructor runs a fixed chain of compute methods, and each step reads
 * fields that earlier steps set: first the request type and content encoding, then the file names,
 * then the local and remote roots, then the folders and files below them. Every step branches on
 * App.getApp(). For HEAP_HERO, paths come from the upload directory and a timestamp folder. For
 * other apps, roots come from StoreMan through a mock child request. A second constructor starts
 * from an existing local file and tries three sources for remote paths in turn, and reInitialize
 * renames the paths for a Java file converted from an Android dump.
 */
package com.renvalor.heaphero.entity;

import com.elnoza.exception.AnalysisException;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Mutable holder. Which fields are filled depends on the constructor used and on later setter
 * calls, so any getter may return null for paths that were never computed.
 */
public class HDMetaData {

    private static final Logger s_logger = LogManager.getLogger(HDMetaData.class);

    /**
     * After the request constructor this is the EAT folder plus hdFileName. The path-only
     * constructors take it from the caller instead.
     */
    private String localFilePath;
    private String localJSONFilePath;
    private String localCompressedFilePath;
    private String localEclipseFilePath;
    /**
     * This is the storage root plus "superpower" and a separator, with no upload-directory prefix.
     * For HEAP_HERO, computeLocalJSONFilePath adds that prefix itself.
     */
    private String localSuperPowerStoragePath;

    /**
     * The remote paths mirror the local ones. For non-HEAP_HERO apps they use the StoreMan
     * separator; for HEAP_HERO they use forward slashes.
     */
    private String s3FilePath;
    private String s3JSONFilePath;
    private String s3CompressedFilePath;
    private String s3EclipseFilePath;
    private String s3SuperPowerStoragePath;

    private String hdFileName;
    /**
     * After computeHDFileName this is never left empty, because it falls back to hdFileName plus
     * ".zip".
     */
    private String hdCompressedFileName;
    /**
     * Set only by computeHDFileName or the setter. It is distinct from displayName(), which works
     * the name out from the paths.
     */
    private String displayFileName;
    private String localIndexFilePath;
    private String s3IndexFilePath;
    private String s3HDMetaDataFilePath;
    private String localHDMetaDataFilePath;
    private String localStorageRootPath;
    private String localEATFolderPath;

    private String s3EATFolderPath;
    private String s3StorageRootPath;
    /**
     * Set only by buildRequestForYCStoragePath. For HEAP_HERO the request constructor never calls
     * that method, so the field stays null.
     */
    private String timestamp;
    /**
     * A non-null value makes computeHDFileName treat the uploaded name as the compressed name and
     * build a ".hprof" name from it.
     */
    private ContentEncoding contentEncoding;
    private boolean isMultipartRequest;
    private boolean isWebRequest;
    /**
     * Set only through the setter. reInitialize reads it to decide whether to delete the original
     * Android files.
     */
    private boolean isAndroidDump;

    /**
     * Only read by its getter and by toString; nothing in this class computes it.
     */
    private HDFilesStorageStatus hdFilesRemoteStatus;

    private String localEclipseLeakSuspectsFilePath;
    private String localEclipseTopComponentsFilePath;
    private String localEclipseSystemOverviewFilePath;

    public static final String ZIP_EXTENISION = ".zip";
    public static final String JSON_EXTENSION = ".json";
    /**
     * Evaluates to 5. displayName passes it along with ".json" when trimming the JSON file name.
     */
    public static final int JSON_EXTENSION_LEN = JSON_EXTENSION.length();
    /**
     * Returned by displayName when neither path is usable, or when computing the name throws.
     */
    public static final String DEFAULT_FILE_NAME = "n/a";

    /**
     * Leaves every field null or false; callers fill what they need through the setters.
     */
    public HDMetaData() {

    }

    // This constructor is used to initialize HDMetaData when a file is uploaded
    public HDMetaData(HttpServletRequest httpRequest) {
        // The app is read once and passed to each step, so all steps take the same HEAP_HERO or
        // non-HEAP_HERO branch.
        App app = App.getApp();
        // Must run first: computeHDFileName and getTimeStamp both read isWebRequest.
        computeRequestType(httpRequest);
        // Must run before the file name step, because computeHDFileName branches on whether an
        // encoding was found. A failure here throws AnalysisException and aborts construction.
        computeContentEncoding(httpRequest);
        // Runs before the local root because, for HEAP_HERO, the root's timestamp folder embeds
        // hdFileName.
        computeHDFileName(httpRequest, app);
        computeLocalStoragePathRoot(httpRequest, app);
        // For HEAP_HERO the remote root is copied from the local root, so it must follow
        // computeLocalStoragePathRoot.
        computeS3StorageRootPath(httpRequest, app);
        // Superpower and EAT folders come before the file, JSON and index paths that are built
        // inside them. The metadata path needs only the root.
        computeLocalSuperPowerStoragePath();
        computeLocalEATFolderPath(app);
        computeLocalFilePath();
        computeLocalJSONFilePath(app);
        computeLocalIndexFilePath();
        computeLocalHDMetaDataFilePath(app);

        // The remote EAT and superpower folders come before the remote file, JSON and index paths,
        // which append to them.
        computeS3EATFolderPath(app, httpRequest);
        computeS3SuperPowerStoragePath(app, httpRequest);
        computeS3FilePath();
        computeS3JSONFilePath(app);
        this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
        computeS3IndexFilePath();
        computeS3HDMetaDataFilePath();
    }

    /**
     * Despite its name, this returns the given object's hdFileName, not its compressed name. It
     * returns null when the argument is null.
     */
    private String getCompressedHDFileName(HDMetaData hdMetaData) {

        if (hdMetaData != null) {
            String compressedFileName = hdMetaData.getHDFileName();
            return compressedFileName;
        }

        return null;
    }

    // This constructor is used to initialize HDMetaData when a heap dump file is present locally
    public HDMetaData(String localFilePath, HttpServletRequest request) {
        // When StringUtil.isValid rejects the path, the object is left with every field unset.
        if (!StringUtil.isValid(localFilePath)) {
            return;
        }
        this.localFilePath = localFilePath;
        // Both derived names are chained: for example "/data/x/dump.hprof" gives
        // "/data/x/dump.hprof.zip" and then "/data/x/dump.hprof.zip.json". getAbsolutePath
        // resolves a relative path against the working directory.
        this.localCompressedFilePath = new File(this.localFilePath).getAbsolutePath() + ZIP_EXTENISION;
        this.localJSONFilePath = new File(this.localCompressedFilePath).getAbsolutePath() + JSON_EXTENSION;
        // HEAP_HERO skips the WWW and StoreMan lookups entirely and maps the local paths directly.
        if (App.getApp() == App.HEAP_HERO) {
            initS3PathsDefault();
            s_logger.info("HH PE: initialized remote storage paths successfullly from defaults");
            return;
        }
        // Fallback order is WWW, then StoreMan, then the defaults. Each init method returns false
        // instead of throwing, so the next source is always tried.
        boolean isSuccess = initS3PathsFromWWW(request);
        if (isSuccess) {
            s_logger.info("initialized remote storage paths successfullly from WWW");
            return;
        }
        isSuccess = initS3PathsFromStoreMan(request);
        if (isSuccess) {
            s_logger.info("initialized remote storage paths successfullly from StoreMan");
            return;
        }
        initS3PathsDefault();
        s_logger.info("initialized remote storage paths successfullly from defaults");
    }

    /**
     * Sets only these three fields. The JSON, Eclipse, root, folder and name fields stay null.
     */
    public HDMetaData(String compressedFilePath, String localFilePath, String s3FilePath) {
        this.localCompressedFilePath = compressedFilePath;
        this.s3FilePath = s3FilePath;
        this.localFilePath = localFilePath;
    }

    /**
     * Builds WWW data from the local file's parent directory, then asks the request's StoreMan for
     * the RCA storage directory. Returns false when no WWW is produced, when the directory is
     * null, or on any exception.
     */
    public boolean initS3PathsFromWWW(HttpServletRequest request) {
        try {
            String storageLocalDir = new File(this.localFilePath).getParent();
            WhereWhenWho www = StoreMan.getLocalDisk().generateWWW(storageLocalDir, false);
            if (www == null) {
                return Boolean.FALSE;
            }
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(www, Workflow.RCA, false, false);
            return initS3PathsFromStoreDir(storageRemoteDir);
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsFromWWW: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Maps each local path through StorageUtil.buildS3FilePath, keeping the same layout. Returns
     * true unless one of those calls throws; fields assigned before the failure keep their new
     * values.
     */
    public boolean initS3PathsDefault() {
        try {
            this.s3FilePath = StorageUtil.buildS3FilePath(this.localFilePath);
            this.s3JSONFilePath = StorageUtil.buildS3FilePath(this.localJSONFilePath);
            this.s3CompressedFilePath = StorageUtil.buildS3FilePath(this.localCompressedFilePath);
            this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsDefault: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Lets StoreMan compute the RCA directory straight from the request; any exception is logged
     * and reported as false.
     */
    public boolean initS3PathsFromStoreMan(HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(request, Workflow.RCA);
            return initS3PathsFromStoreDir(storageRemoteDir);
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsFromStoreMan: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Keeps only the last segment of each local path and appends it to the remote directory, with
     * no separator in between. For example, directory "a/b/" and local "/tmp/x/dump.hprof" give
     * "a/b/dump.hprof".
     */
    public boolean initS3PathsFromStoreDir(StringBuilder storageRemoteDir) {
        if (storageRemoteDir == null) {
            return Boolean.FALSE;
        }
        this.s3FilePath = storageRemoteDir + new File(this.localFilePath).getName();
        this.s3JSONFilePath = storageRemoteDir + new File(this.localJSONFilePath).getName();
        this.s3CompressedFilePath = storageRemoteDir + new File(this.localCompressedFilePath).getName();
        // The Eclipse path is rebased only when a remote Eclipse path already exists; otherwise it
        // stays null.
        this.s3EclipseFilePath = this.s3EclipseFilePath != null ? storageRemoteDir + new File(this.localEclipseFilePath).getName() : null;
        return Boolean.TRUE;
    }

    /**
     * Prefers the local heap dump's file name, then the JSON file's name, else "n/a". A name
     * containing "--" is passed through ParserUtil.plough with that delimiter and
     * FileUtil.NAME_DELIMITER_LEN before it is used.
     */
    public String displayName() {
        try {
            if (StringUtil.isValid(this.localFilePath)) {
                String fileName = new File(this.localFilePath).getName();
                return fileName.contains("--") ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN) : fileName;
            } else if (StringUtil.isValid(this.localJSONFilePath)) {
                String fileName = new File(this.localJSONFilePath).getName();
                String jsonFileName = fileName.contains("--") ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN) : fileName;
                // For the JSON branch, the result is further passed with ".json" and its length to
                // ParserUtil.ploughBeforeLastIndex.
                return ParserUtil.ploughBeforeLastIndex(jsonFileName, JSON_EXTENSION, JSON_EXTENSION_LEN);
            } else {
                return DEFAULT_FILE_NAME;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute oriignal file name: " + ExceptionUtil.getDetails(e));
        }
        return DEFAULT_FILE_NAME;
    }

    @Override
    public String toString() {
        // Lists only the path fields and the remote status. Names, roots, folders, index and
        // metadata paths, and the request flags are not included.
        return "HDMetaData [localFilePath=" + localFilePath + ", localJSONFilePath=" + localJSONFilePath
                + ", localCompressedFilePath=" + localCompressedFilePath + ", localEclipseFilePath="
                + localEclipseFilePath + ", s3FilePath=" + s3FilePath + ", s3JSONFilePath=" + s3JSONFilePath
                + ", s3CompressedFilePath=" + s3CompressedFilePath + ", s3EclipseFilePath=" + s3EclipseFilePath
                + ", hdFilesRemoteStatus=" + hdFilesRemoteStatus + ", localEclipseLeakSuspectsFilePath="
                + localEclipseLeakSuspectsFilePath + ", localEclipseTopComponentsFilePath="
                + localEclipseTopComponentsFilePath + ", localEclipseSystemOverviewFilePath="
                + localEclipseSystemOverviewFilePath + "]";
    }

    /**
     * Worked case, HEAP_HERO with an encoding: an upload named "dump.gz" gives
     * hdCompressedFileName "dump.gz" and hdFileName "dump.hprof". The uploaded name must contain a
     * dot, or substring(0, -1) throws.
     */
    private void computeHDFileName(HttpServletRequest request, App app) {
        s_logger.info("Computing HD file name...");
        String fileName = HeapHeroServlet.getFileName(request);
        if (this.contentEncoding != null) {
            this.hdCompressedFileName = fileName;
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".hprof";
        }
        // For non-HEAP_HERO apps, except cool-tools requests, the YC-computed name replaces the
        // uploaded one. The compressed name then becomes that name plus "." and the encoding's
        // extension, or null when there is no encoding.
        if (App.HEAP_HERO != app && !AppOffering.isCoolToolsRequest(request)) {
            MockHttpServletRequest mockRequest = buildRequestForYCStoragePath(request);
            StringBuilder ycHDFileName = YCReceiverServletHeap.computeHDFileName(mockRequest);
            fileName = ycHDFileName.toString();
            this.hdCompressedFileName = this.contentEncoding != null ? fileName + "." + contentEncoding.fileExtension() : null;
        }
        this.hdFileName = fileName;
        // The display name is fixed before the non-web reset below, so a non-web upload can still
        // display its encoded name.
        this.displayFileName = !StringUtil.isValid(this.hdCompressedFileName) ? fileName : this.hdCompressedFileName;
        // Non-web requests discard the compressed name, so the fallback below always gives them
        // hdFileName plus ".zip".
        if (!this.isWebRequest) {
            this.hdCompressedFileName = null;
        }
        // Example: a non-web upload named "dump.hprof" ends with hdCompressedFileName
        // "dump.hprof.zip".
        this.hdCompressedFileName = !StringUtil.isValid(this.hdCompressedFileName) ? fileName + ZIP_EXTENISION : this.hdCompressedFileName;
        s_logger.info("Computed HD file name - " + this.hdFileName);
        s_logger.info("Computed display file name - " + this.displayFileName);
        s_logger.info("Computed compressed file name - " + this.hdCompressedFileName);
    }

    /**
     * Non-HEAP_HERO apps use a StoreMan over LocalDiskHandler, so the local root follows the same
     * RCA layout as the remote one. getYCStoragePath rebuilds the mock child request, which
     * overwrites this.timestamp.
     */
    private void computeLocalStoragePathRoot(HttpServletRequest request, App app) {
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
            StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);
            ycStoragePath.append("hd").append(storeMan.separator());
            this.localStorageRootPath = ycStoragePath.toString();
            return;
        }

        // The HEAP_HERO root is the upload directory for the current Calendar instant, then the
        // timestamp folder from getTimeStamp, then "hd" and a separator. getTimeStamp already ends
        // with a separator.
        String archivedPath = StorageUtil.getLocalUploadDir(Calendar.getInstance());
        StringBuilder pathBuilder = new StringBuilder(archivedPath);

        // <upload dir>/<timestamp dir>/hd/
        pathBuilder.append(getTimeStamp(request, this.hdFileName)).append("hd").append(File.separator);
        this.localStorageRootPath = pathBuilder.toString();
    }

    /**
     * Returns the storage root plus "eat" and a separator, the same as the first builder in
     * computeLocalEATFolderPath but without the HEAP_HERO upload-directory prefix. The request
     * constructor does not call it.
     */
    private String getEATStoragePath() {
        StringBuilder pathBuilder = new StringBuilder();

        // <storage root>/eat/
        pathBuilder.append(this.localStorageRootPath).append("eat").append(File.separator);
        return pathBuilder.toString();
    }

    /**
     * For HEAP_HERO the EAT folder is prefixed with FileUtil.getUploadDirAbsFilePath() and a
     * separator. The index and heap dump paths then inherit that prefix through this field.
     */
    private void computeLocalEATFolderPath(App app) {
        StringBuilder eatStoragePathBuilder = new StringBuilder();
        eatStoragePathBuilder.append(this.localStorageRootPath).append("eat").append(File.separator);

        if (App.HEAP_HERO != app) {
            this.localEATFolderPath = eatStoragePathBuilder.toString();
            return;
        }

        // HeapHero: prefix the EAT folder with the absolute upload directory
        StringBuilder pathBuilder = new StringBuilder();
        String uploadDir = FileUtil.getUploadDirAbsFilePath();

        pathBuilder.append(uploadDir).append(File.separator).append(eatStoragePathBuilder);
        this.localEATFolderPath = pathBuilder.toString();
    }

    /**
     * Builds the storage root plus "hd-metadata.json"; HEAP_HERO adds the same upload-directory
     * prefix as the EAT folder.
     */
    private void computeLocalHDMetaDataFilePath(App app) {
        StringBuilder pathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            pathBuilder.append(this.localStorageRootPath).append("hd-metadata.json");
            this.localHDMetaDataFilePath = pathBuilder.toString();
            return;
        }

        String uploadDir = FileUtil.getUploadDirAbsFilePath();
        pathBuilder.append(uploadDir).append(File.separator).append(this.localStorageRootPath).append("hd-metadata.json");

        this.localHDMetaDataFilePath = pathBuilder.toString();
    }

    // <EAT folder>/index.zip
    private void computeLocalIndexFilePath() {
        // No upload-directory prefix is added here, because localEATFolderPath already carries it
        // for HEAP_HERO.
        StringBuilder indexFileBuilder = new StringBuilder();
        indexFileBuilder.append(this.localEATFolderPath).append("index.zip");
        this.localIndexFilePath = indexFileBuilder.toString();
    }

    private void computeLocalFilePath() {
        StringBuilder hdFilePathBuilder = new StringBuilder();

        // The uncompressed heap dump lives directly in the EAT folder under hdFileName.
        hdFilePathBuilder.append(this.localEATFolderPath).append(this.hdFileName);
        this.localFilePath = hdFilePathBuilder.toString();

        hdFilePathBuilder = new StringBuilder();

        if (!StringUtil.isValid(this.hdCompressedFileName)) {

            hdFilePathBuilder.append(this.hdFileName).append(ZIP_EXTENISION);
            this.localCompressedFilePath = hdFilePathBuilder.toString();
            return;
        }
        // The compressed copy sits next to the heap dump in the same EAT folder.
        hdFilePathBuilder.append(this.localEATFolderPath).append(this.hdCompressedFileName);
        this.localCompressedFilePath = hdFilePathBuilder.toString();
    }

    // <superpower folder>/<heap dump JSON file name>
    private void computeLocalJSONFilePath(App app) {
        // The JSON result is named by YCrashDataType.HEAP_DUMP.fileName() inside the superpower
        // folder. HEAP_HERO prefixes the upload directory because localSuperPowerStoragePath lacks
        // it.
        StringBuilder jsonFilePathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            jsonFilePathBuilder.append(this.localSuperPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
            this.localJSONFilePath = jsonFilePathBuilder.toString();
            return;
        }
        String uploadDir = FileUtil.getUploadDirAbsFilePath();
        jsonFilePathBuilder.append(uploadDir).append(File.separator).append(this.localSuperPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
        this.localJSONFilePath = jsonFilePathBuilder.toString();
    }

    /**
     * Non-HEAP_HERO apps use the StoreMan for this request, not the local-disk one, with the same
     * mock-request path and StoreMan's own separator. HEAP_HERO reuses the local root with
     * backslashes turned into slashes, so "a\b\hd\" becomes "a/b/hd/".
     */
    private void computeS3StorageRootPath(HttpServletRequest request, App app) {
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);
            ycStoragePath.append("hd").append(storeMan.separator());
            this.s3StorageRootPath = ycStoragePath.toString();
            return;
        }
        String localStorageRootPath = this.localStorageRootPath;
        this.s3StorageRootPath = localStorageRootPath.replace("\\", "/");
    }

    /**
     * The remote root is already normalised by computeS3StorageRootPath, so the name is appended
     * as is.
     */
    private void computeS3HDMetaDataFilePath() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(this.s3StorageRootPath).append("hd-metadata.json");
        this.s3HDMetaDataFilePath = pathBuilder.toString();
    }

    private void computeLocalSuperPowerStoragePath() {
        StringBuilder pathBuilder = new StringBuilder();

        // <storage root>/superpower/
        pathBuilder.append(this.localStorageRootPath).append("superpower").append(File.separator);
        this.localSuperPowerStoragePath = pathBuilder.toString();
    }

    /**
     * Non-HEAP_HERO apps end the folder with StoreMan's separator; HEAP_HERO always uses "/".
     */
    private void computeS3SuperPowerStoragePath(App app, HttpServletRequest request) {
        StringBuilder pathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            // <remote storage root>/superpower/
            pathBuilder.append(this.s3StorageRootPath).append("superpower").append(storeMan.separator());
            this.s3SuperPowerStoragePath = pathBuilder.toString();
            return;
        }
        // <remote storage root>/superpower/
        pathBuilder.append(this.s3StorageRootPath).append("superpower").append("/");
        this.s3SuperPowerStoragePath = pathBuilder.toString();
    }

    /**
     * Mirrors the superpower folder: StoreMan's separator for non-HEAP_HERO apps, and forward
     * slashes for HEAP_HERO.
     */
    private void computeS3EATFolderPath(App app, HttpServletRequest request) {
        StringBuilder pathBuilder = new StringBuilder();
        String s3StorageRootPath = this.s3StorageRootPath;
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            // <remote storage root>/eat/
            pathBuilder.append(s3StorageRootPath).append("eat").append(storeMan.separator());
            this.s3EATFolderPath = pathBuilder.toString();
            return;
        }

        // <remote storage root>/eat/
        pathBuilder.append(s3StorageRootPath.replace("\\", "/")).append("eat").append("/");
        this.s3EATFolderPath = pathBuilder.toString();
    }

    // <remote EAT folder>/index.zip
    private void computeS3IndexFilePath() {
        // Built on the remote EAT folder, so it must run after computeS3EATFolderPath.
        StringBuilder indexFileBuilder = new StringBuilder();
        indexFileBuilder.append(this.s3EATFolderPath).append("index.zip");
        this.s3IndexFilePath = indexFileBuilder.toString();
    }

    // <remote EAT folder>/<heap dump file name>
    private void computeS3FilePath() {
        StringBuilder hdFilePathBuilder = new StringBuilder();

        // Assigned first because the fallback compressed path below reuses it.
        hdFilePathBuilder.append(this.s3EATFolderPath).append(this.hdFileName);
        this.s3FilePath = hdFilePathBuilder.toString();

        hdFilePathBuilder = new StringBuilder();

        // When no compressed name is set, the remote compressed path is the remote heap dump path
        // plus ".zip", which keeps it in the EAT folder.
        if (!StringUtil.isValid(this.hdCompressedFileName)) {
            hdFilePathBuilder.append(this.s3FilePath).append(ZIP_EXTENISION);
            this.s3CompressedFilePath = hdFilePathBuilder.toString();
            return;
        }
        hdFilePathBuilder.append(this.s3EATFolderPath).append(this.hdCompressedFileName);
        this.s3CompressedFilePath = hdFilePathBuilder.toString();
    }

    // <remote superpower folder>/<heap dump JSON file name>
    private void computeS3JSONFilePath(App app) {
        // Appends YCrashDataType.HEAP_DUMP.fileName() to the remote superpower folder; HEAP_HERO
        // also turns backslashes into slashes.
        StringBuilder jsonFilePathBuilder = new StringBuilder();
        String superPowerStoragePath = this.s3SuperPowerStoragePath;
        if (App.HEAP_HERO != app) {
            jsonFilePathBuilder.append(superPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
            this.s3JSONFilePath = jsonFilePathBuilder.toString();
            return;
        }
        jsonFilePathBuilder.append(superPowerStoragePath.replace("\\", "/")).append(YCrashDataType.HEAP_DUMP.fileName());
        this.s3JSONFilePath = jsonFilePathBuilder.toString();
    }

    /**
     * Reads the "ts" parameter, and for non-web requests falls back to getCurrentTimeStamp when it
     * is invalid. It keeps the part after "T", so "…T09-05-03-007" yields "09-05-03-007". Any
     * exception, such as a value without "T", is logged and the text built so far is returned.
     */
    public String getTimeStamp(HttpServletRequest request, String hdFileName) {
        StringBuilder tsBuider = new StringBuilder();
        try {
            String ts = request.getParameter("ts");
            if (!StringUtil.isValid(ts) && !this.isWebRequest) {
                ts = getCurrentTimeStamp();
            }
            String time = ts != null ? ts.split("T")[1] : null;
            if (time != null) {
                // Slashes and backslashes are stripped so the time cannot add extra directory
                // levels to the path.
                time = time.replace("/", "").replace("\\", "");
            }

            App app = App.getApp();
            if (app == App.HEAP_HERO) {
                // HEAP_HERO prefixes the dump name, with everything non-alphanumeric removed, plus
                // StorageUtil.FILE_DELIMITER, so each upload gets its own folder.
                tsBuider.append(TextUtil.removeNonAlphanumeric(hdFileName)).append(StorageUtil.FILE_DELIMITER);
            }
            tsBuider.append(time).append(File.separator);
        } catch (Exception e) {
            s_logger.error("Failed to append timestamp directory in storage path - " + ExceptionUtil.getDetails(e));
        }
        return tsBuider.toString();
    }

    /**
     * Formats the current local time as year-MM-DD"T"hh-mm-ss. Each field after the year is
     * zero-padded to two digits, and the month gets 1 added because Calendar.MONTH counts from
     * zero.
     */
    public static String getCurrentTimeStamp() {
        Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        StringBuilder tsBuilder = new StringBuilder();
        tsBuilder.append(year).append("-").append(month >= 10 ? month : "0" + month).append("-")
                .append(day >= 10 ? day : "0" + day).append("T").append(hour >= 10 ? hour : "0" + hour).append("-")
                .append(minute >= 10 ? minute : "0" + minute).append("-").append(second >= 10 ? second : "0" + second);

        App app = App.getApp();
        // HEAP_HERO appends the milliseconds padded to three digits, for example "-007" for 7 ms
        // or "-045" for 45 ms.
        if (app == App.HEAP_HERO) {
            int ms;
            ms = now.get(Calendar.MILLISECOND);
            String millis = null;

            // A value of 0 becomes "000", which is the same result the single-digit branch below
            // gives.
            if (ms < 1) {
                millis = "00" + String.valueOf(ms);
            } else if (ms < 10) {
                millis = "00" + String.valueOf(ms);
            } else if (ms < 100) {
                millis = "0" + String.valueOf(ms);
            } else {
                millis = String.valueOf(ms);
            }
            tsBuilder.append("-").append(millis);
        }

        return tsBuilder.toString();
    }

    /**
     * Every call builds a fresh mock request, so each call also resets this.timestamp and the
     * request's "childRequest" attribute before StoreMan computes the RCA directory.
     */
    private StringBuilder getYCStoragePath(HttpServletRequest request, StoreMan storeMan) {
        MockHttpServletRequest mockRequest = buildRequestForYCStoragePath(request);
        StringBuilder storageDir = storeMan.computeStorageDir(mockRequest, Workflow.RCA);
        return storageDir;
    }

    /**
     * Copies timestamp, device, data type "hd" and API key from the incoming request into a mock
     * one, and lets CloudUtil add the organisation. In the request constructor this runs up to
     * three times for non-HEAP_HERO apps, and the last call's timestamp is the one kept.
     */
    public MockHttpServletRequest buildRequestForYCStoragePath(HttpServletRequest request) {
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        String ts = CalendarIncidentBuilder.getTimestamp(request);
        this.timestamp = ts;
        childRequest.setParameter("ts", ts);
        childRequest.setParameter("de", CalendarIncidentBuilder.getDevice(request));
        childRequest.setParameter("dt", "hd");
        childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));

        // The mock request is stored on the original request under "childRequest"; each later call
        // replaces it.
        request.setAttribute("childRequest", childRequest);

        CloudUtil.setOrgInChildRequest(request, childRequest);
        return childRequest;
    }

    private void computeContentEncoding(HttpServletRequest request) {
        try {
            ContentEncoding contentEncoding = PayloadReaderOne.getContentEncoding(request, null);
            this.contentEncoding = contentEncoding;
        } catch (Exception e) {
            s_logger.error("Failed to get content encoding of heap dump - " + ExceptionUtil.getDetails(e));
            // The cause is rethrown as AnalysisException carrying only the original message, which
            // stops the request constructor.
            throw new AnalysisException(e.getMessage());
        }
    }

    private void computeRequestType(HttpServletRequest request) {
        // isMultipartContent from commons-fileupload checks the request's content type; only the
        // getter reads the resulting flag.
        this.isMultipartRequest = ServletFileUpload.isMultipartContent(request);
        this.isWebRequest = isWebRequest(request);
    }

    private boolean isWebRequest(HttpServletRequest request) {
        try {
            String isWebUpload = request.getParameter("isWebUpload");
            // Only "true", in any letter case, marks a web upload. A missing value, any other
            // value or an exception gives false.
            if (StringUtil.isValid(isWebUpload) && "true".equalsIgnoreCase(isWebUpload)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to check whether the request is API or WEB request - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Android dumps first have their original local heap dump and compressed files deleted. For
     * every dump, the names and the four file paths are then repointed at the converted Java file,
     * keeping each path's directory part.
     */
    public static void reInitialize(HDMetaData metadata, HttpServletRequest request) {
        try {
            if (metadata.isAndroidDump()) {
                s_logger.info("Started deleting android HD from - " + metadata.getLocalFilePath());
                FileUtil.delete(metadata.getLocalFilePath());
                s_logger.info("Android HD has been deleted from - " + metadata.getLocalFilePath());
                s_logger.info("Started deleting android compressed HD from - " + metadata.getLocalCompressedFilePath());
                FileUtil.delete(metadata.getLocalCompressedFilePath());
                s_logger.info("Android compressed HD has been deleted from - " + metadata.getLocalCompressedFilePath());
            }
            s_logger.info("Reinitializing file and file paths for the java HPROF file generated from android dump...");
            // Example: "app.hprof" becomes "app.hprof-convJava.hprof". The compressed name is
            // built from the old compressed name, so "app.hprof.gz" becomes "app.hprof.zip".
            String hdFileName = metadata.getHDFileName() + "-convJava.hprof";
            String hdCompressedFileName = metadata.getHDCompressedFileName().substring(0, metadata.getHDCompressedFileName().lastIndexOf(".")) + ZIP_EXTENISION;
            metadata.setHDFileName(hdFileName);
            metadata.setHDCompressedFileName(hdCompressedFileName);

            // Local paths are split on File.separator. A path without one makes lastIndexOf return
            // -1, substring throws, and the catch below logs it.
            String filePath = new StringBuffer().append(metadata.getLocalFilePath().substring(0, metadata.getLocalFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdFileName).toString();
            String compressedFilePath = new StringBuffer().append(metadata.getLocalCompressedFilePath().substring(0, metadata.getLocalCompressedFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdCompressedFileName)
                    .toString();
            metadata.setLocalFilePath(filePath);
            metadata.setLocalCompressedFilePath(compressedFilePath);

            StoreMan storeMan = StoreMan.getInstance(request);
            // Remote paths are split on StoreMan's separator rather than File.separator, because
            // they follow the remote store's layout.
            String s3FilePath = new StringBuffer().append(metadata.getS3FilePath().substring(0, metadata.getS3FilePath().lastIndexOf(storeMan.separator()))).append(storeMan.separator()).append(hdFileName).toString();
            String s3CompressedFilePath = new StringBuffer().append(metadata.getS3CompressedFilePath().substring(0, metadata.getS3CompressedFilePath().lastIndexOf(storeMan.separator())))
                    .append(storeMan.separator()).append(hdCompressedFileName).toString();
            metadata.setS3FilePath(s3FilePath);
            metadata.setS3CompressedFilePath(s3CompressedFilePath);
            s_logger.info("Reinitialization completed. Updated file name and paths - " + metadata);
        } catch (Exception e) {
            // Any failure is only logged at info level. Setters that ran before the failure keep
            // their new values, so the object can be left partly updated.
            s_logger.info("Failed to reinitialize file path for java HPROF converted from android dump - " + ExceptionUtil.getDetails(e));
        }
    }

    public String getLocalCompressedFilePath() {
        return localCompressedFilePath;
    }

    public void setLocalCompressedFilePath(String compressedFilePath) {
        this.localCompressedFilePath = compressedFilePath;
    }

    public String getS3FilePath() {
        return s3FilePath;
    }

    public void setS3FilePath(String s3FilePath) {
        this.s3FilePath = s3FilePath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Changing a name or path through a setter does not recompute the other paths derived from it.
     */
    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getS3JSONFilePath() {
        return s3JSONFilePath;
    }

    public void setS3JSONFilePath(String s3jsonFilePath) {
        this.s3JSONFilePath = s3jsonFilePath;
    }

    public String getLocalJSONFilePath() {
        return localJSONFilePath;
    }

    public void setLocalJSONFilePath(String localJSONFilePath) {
        this.localJSONFilePath = localJSONFilePath;
    }

    public String getS3CompressedFilePath() {
        return s3CompressedFilePath;
    }

    public void setS3CompressedFilePath(String s3CompressedFilePath) {
        this.s3CompressedFilePath = s3CompressedFilePath;
    }

    public HDFilesStorageStatus getHdFilesRemoteStatus() {
        return hdFilesRemoteStatus;
    }

    public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus) {
        this.hdFilesRemoteStatus = hdFilesRemoteStatus;
    }

    public String getLocalEclipseLeakSuspectsFilePath() {
        return localEclipseLeakSuspectsFilePath;
    }

    public void setLocalEclipseLeakSuspectsFilePath(String localEclipseLeakSuspectsFilePath) {
        this.localEclipseLeakSuspectsFilePath = localEclipseLeakSuspectsFilePath;
    }

    public String getLocalEclipseTopComponentsFilePath() {
        return localEclipseTopComponentsFilePath;
    }

    public void setLocalEclipseTopComponentsFilePath(String localEclipseTopComponentsFilePath) {
        this.localEclipseTopComponentsFilePath = localEclipseTopComponentsFilePath;
    }

    public String getLocalEclipseFilePath() {
        return localEclipseFilePath;
    }

    public void setLocalEclipseFilePath(String localEclipseFilePath) {
        this.localEclipseFilePath = localEclipseFilePath;
    }

    public String getS3EclipseFilePath() {
        return s3EclipseFilePath;
    }

    public void setS3EclipseFilePath(String s3EclipseFilePath) {
        this.s3EclipseFilePath = s3EclipseFilePath;
    }

    public String getLocalEclipseSystemOverviewFilePath() {
        return localEclipseSystemOverviewFilePath;
    }

    public void setLocalEclipseSystemOverviewFilePath(String localEclipseSystemOverviewFilePath) {
        this.localEclipseSystemOverviewFilePath = localEclipseSystemOverviewFilePath;
    }

    public String getHDFileName() {
        return hdFileName;
    }

    /**
     * Does not rebuild localFilePath or s3FilePath; reInitialize sets those separately.
     */
    public void setHDFileName(String fileName) {
        this.hdFileName = fileName;
    }

    public String getHDCompressedFileName() {
        return hdCompressedFileName;
    }

    public void setHDCompressedFileName(String compressedFileName) {
        this.hdCompressedFileName = compressedFileName;
    }

    public String getLocalIndexFilePath() {
        return localIndexFilePath;
    }

    public String getS3IndexFilePath() {
        return s3IndexFilePath;
    }

    public String getS3HDMetaDataFilePath() {
        return this.s3HDMetaDataFilePath;
    }

    public String getLocalHDMetaDataFilePath() {
        return this.localHDMetaDataFilePath;
    }

    public String getLocalStorageRootPath() {
        return this.localStorageRootPath;
    }

    public String getS3StorageRootPath() {
        return this.s3StorageRootPath;
    }

    public String getLocalEATFolderPath() {
        return this.localEATFolderPath;
    }

    public String getS3EATFolderPath() {
        return this.s3EATFolderPath;
    }

    public String getLocalSuperPowerStoragePath() {
        return localSuperPowerStoragePath;
    }

    public String getS3SuperPowerStoragePath() {
        return s3SuperPowerStoragePath;
    }

    /**
     * Null unless buildRequestForYCStoragePath has run on this object.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncdoing(ContentEncoding contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * This is the stored display name; displayName() works a name out from the current paths
     * instead.
     */
    public String getDisplayFileName() {
        return this.displayFileName;
    }

    public void setDisplayFileName(String displayFileName) {
        this.displayFileName = displayFileName;
    }

    public boolean isMultipartRequest() {
        return this.isMultipartRequest;
    }

    public void setMultipartRequest(boolean isMultipartRequest) {
        this.isMultipartRequest = isMultipartRequest;
    }

    public boolean isWebRequest() {
        return isWebRequest;
    }

    public void setWebRequest(boolean isWebRequest) {
        this.isWebRequest = isWebRequest;
    }

    public boolean isAndroidDump() {
        return isAndroidDump;
    }

    public void setAndroidDump(boolean isAndroidDump) {
        this.isAndroidDump = isAndroidDump;
    }
}
