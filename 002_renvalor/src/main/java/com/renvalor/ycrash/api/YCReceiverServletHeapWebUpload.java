/*
 * Accepts a heap dump uploaded from a browser as multipart data, possibly split into chunks
 * described by a Content-Range header. doProcess appends each file part to a destination file
 * through saveUploadFile. It keeps that file in the session so later chunks of the same upload
 * land in it. When the last chunk (or an unchunked upload) arrives, the file is parsed with
 * EATParser, and SuperPowerParser then produces a response from the same metadata. getStoragePath
 * picks the target location, and readWriteToStorage copies the .index and .threads files and the
 * serialized SuperPower response there. Every request ends with a JSON Response written in a
 * finally block.
 */
package com.renvalor.ycrash.api;

import com.elnoza.exception.AnalysisException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.parser.EATParser;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReceiverServletHeapWebUpload extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeapWebUpload.class);

    // 100KB
    public static final int BUF_SIZE = 1024 * 100;
    private static final String UPLOAD_FILE = "heapWebUploadFile:";
    /**
     * These five fields are filled from the like-named multipart form fields in doProcess. They
     * are held on the servlet instance rather than per request, so their values carry over between
     * requests.
     */
    private int chunk;
    private int chunks;
    private String name;
    private String user;
    private String time;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }


    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        doProcess(request, response);
    }

    public void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        final Response res = new Response();
        final ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        File destFile = null;
        try {
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if (!isMultipart) {
                res.setMessage("The request is not multipart.");
                res.setStatus(Boolean.FALSE);
            }
            final String range = request.getHeader("Content-Range");
            long fileFullLength = -1, chunkFrom = -1, chunkTo = -1;
            if (range != null) {
                if (!range.startsWith("bytes ")) {
                    throw new AnalysisException("Unexpected range format: " + range);
                }
                // Trace for "bytes 0-4095/1638400": substring(6) leaves "0-4095/1638400", so
                // fileFullLength is 1638400, chunkFrom 0 and chunkTo 4095. A header in another
                // shape throws a parse or index error, which the outer catch turns into status
                // false.
                String[] fromToAndLength = range.substring(6).split(Pattern.quote("/"));   //e.g: ...-Range: bytes 0-4095/1638400  (chunk with length 4096, total file length 1638400)
                fileFullLength = Long.parseLong(fromToAndLength[1]);
                String[] fromAndTo = fromToAndLength[0].split(Pattern.quote("-"));
                chunkFrom = Long.parseLong(fromAndTo[0]);
                chunkTo = Long.parseLong(fromAndTo[1]);
            }
            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator iter = upload.getItemIterator(request);
            while (iter.hasNext()) {
                FileItemStream item = iter.next();
                InputStream input = item.openStream();
                // Only the part after the last "/" or "\" of the client-supplied name is used.
                // Form fields usually carry no name, giving null here.
                final String fileName = baseFileName(item.getName());
                s_logger.info("File Name - "+ fileName);
                if(item.isFormField()) {
                    String fieldName = item.getFieldName();
                    String value = Streams.asString(input);
                    s_logger.info("Form Fields - " + fieldName + ": " + value);
                    //POST some fields with file into for multipart upload, extract those values following bellow.
                    if("name".equals(fieldName)){
                        name = value;
                    }
                    else if("chunks".equals(fieldName)){
                        chunks = Integer.parseInt(value);
                    }
                    else if("chunk".equals(fieldName)){
                        chunk= Integer.parseInt(value);
                    }
                    else if("user".equals(fieldName)){
                        user = value;
                    }
                    else if("time".equals(fieldName)){
                        time = value;
                    }
                } else {
                    s_logger.info("Writing chunk to file..");
                    // After stripping directories, "." or ".." would name a directory instead of a
                    // file, so they are rejected.
                    if (".".equals(fileName) || "..".equals(fileName)) {
                        throw new AnalysisException("Invalid file name: " + fileName);
                    }
                    boolean isFileCompressed = Boolean.FALSE;
                    final StringBuilder calendarIncidentDir = CalendarIncidentBuilder.create(request, response, "Web Upload");
                    // filePath ends with the file name, and destFile nests the file name again
                    // under filePath. The compression checks below therefore see the uploaded
                    // file's extension.
                    String filePath = calendarIncidentDir != null ? calendarIncidentDir.append(fileName).toString() : FileUtil.generatePrefixedArchivedFilePath(fileName);
                    destFile = new File(filePath + File.separator + fileName);
                    if(UnCompressUtil.isUnsupportedCompressedFormat(filePath)){
                        throw new AnalysisException("Failed to uncompress the file. " +
                                "Make sure properly compressed (*.zip, *.gzip) file is uploaded. " +
                                "If not upload the file with out compression.");
                    }
                    // For supported archives outside yCrash deployments, the file gets a uniquely
                    // prefixed name in the same directory. isFileCompressed is passed to the size
                    // validator after the write.
                    if(UnCompressUtil.isSupportedCompressedFormat(filePath)) {
                        try {
                            isFileCompressed = Boolean.TRUE;
                            if (!AppOffering.isYCDeployment()) {
                                final String uniqueFileName = FileUtil.generatePrefixedFileName(fileName);
                                final File targetFile = new File(destFile.getParent() + File.separator + uniqueFileName);
                                destFile = targetFile;
                            }
                            filePath = destFile.getAbsolutePath();
                        }catch (final Exception ex) {
                            throw new AnalysisException("Failed to uncompress the file. " +
                                    "Make sure properly compressed (*.zip, *.gzip) file is uploaded. " +
                                    "If not upload the file with out compression.");
                        }
                    }
                    // the later chunks of an upload go to the file its first chunk started, kept in the
                    // uploader's session under the upload's file name
                    final File started = (File) request.getSession().getAttribute(UPLOAD_FILE + fileName);
                    // Only a continuation chunk (chunkFrom above 0) reuses the file recorded by an
                    // earlier chunk. A first chunk (from 0) or an unchunked request (chunkFrom -1)
                    // uses the freshly computed file and replaces the session entry.
                    destFile = chunkFrom > 0 && started != null ? started : destFile;
                    request.getSession().setAttribute(UPLOAD_FILE + fileName, destFile);
                    // saveUploadFile appends when the file already exists, so successive chunks
                    // concatenate in arrival order.
                    saveUploadFile(input, destFile);
                    // destFile.length() includes all earlier chunks, so the size limit is checked
                    // against the running total after each chunk.
                    MemorySizeValidator.validate(destFile.length(), isFileCompressed);
                }
            }
            // The upload counts as finished when there is no Content-Range, or when the chunk ends
            // at the last byte: for a 4096-byte file, chunkTo 4095 equals 4096 - 1. It also counts
            // as finished when chunkTo overshoots the length. If no file part arrived, destFile is
            // null here and the resulting exception ends in status false.
            if (range == null || chunkTo == fileFullLength - 1 || chunkTo > fileFullLength ) { // last chunk received, the upload is done
                s_logger.info("All chunks are uploaded.");
                //Run the EAT parser on the file
                final HDMetaData metaData = new HDMetaData(destFile.getAbsolutePath(), request);
                HDStorageManager.computeHDFilesRemoteStatus(metaData);
                final EATParser eatParser = new EATParser();
                eatParser.parse(destFile.getAbsolutePath(), metaData, request);

                //Read the jxray response
                final SuperPowerParser jxrayParser = new SuperPowerParser();
                // The SuperPower parser receives the same metaData that the EAT parse just used.
                final SuperPowerResponse jxrayResponse = jxrayParser.parse(metaData);

                //Write the Index, Jxray files to  S3 storage
                final Org org = CloudUtil.getOrg(request);
                final String storagePath = getStoragePath(request, org, destFile);
                // On success, readWriteToStorage sets status true and the report URL on res. For
                // earlier chunks, res keeps whatever state it had.
                readWriteToStorage(destFile, storagePath, org, jxrayResponse, res);
                s_logger.info("Files are uploaded to S3");
            }
        } catch (Exception e) {
            s_logger.error("Failed to analyze heap dump using web uplooad - "+ ExceptionUtil.getDetails(e));
            // Any failure in parsing, chunk handling or storage ends here. Only status is set to
            // false, so the message stays null unless something set it earlier.
            res.setStatus(Boolean.FALSE);
        }
        finally {
            // The JSON response is printed for successful, failed and intermediate-chunk requests
            // alike.
            output.print(new Gson().toJson(res));
            output.flush();
        }
    }

    private static String getStoragePath(final HttpServletRequest request, final Org org, final File destFile) {

        // The first branch applies to the free offering unless the instance is both a dashboard
        // and a receiver. There, the metadata's S3 JSON path is used when storage is configured,
        // else the local directory holding the dump. Otherwise the store's RCA directory for the
        // request is used.
        if (AppOffering.isFree() && (!CloudUtil.isDashboardInstance() || !CloudUtil.isReceiverInstance())) {
            final HDMetaData metaData = new HDMetaData(destFile.getAbsolutePath(), request);
            s_logger.info("HD MetaData: " + metaData);
            return StorageConfigurations.isStorageConfigured() ? metaData.getS3JSONFilePath() : destFile.getParent();
        } else {
            final StoreMan storeMan = new StoreMan(org);
            final StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
            s_logger.info("Storage Path: " + storageDir.toString());
            return storageDir.toString();
        }
    }

    private static void readWriteToStorage(final File dstFile, final String storagePath, final Org org,
                                           final SuperPowerResponse jxrayResponse, final Response res) {
        try {
            // With a null file nothing is written and res is left unchanged.
            if(dstFile!= null ) {
                final StoreMan storeMan = new StoreMan(org);
                File parent = new File(dstFile.getParent());
                // The last "/" segment of storagePath is replaced by the dump's directory name.
                // For example, "a/b/c" with directory "heap.bin" gives "a/b/heap.bin". A
                // storagePath with no "/" makes substring throw, which the catch turns into status
                // false.
                String storageFilePath = storagePath.substring(0, storagePath.lastIndexOf("/"));
                storageFilePath = storageFilePath + "/" + parent.getName();
                // Only plain files in the dump's directory ending in .index or .threads are
                // copied, each under the /eat/ subpath.
                for (final File fileEntry : parent.listFiles()) {
                    String pathSuffix = null;
                    if (!fileEntry.isDirectory() && (fileEntry.getName().endsWith(".index") || fileEntry.getName().endsWith(".threads"))) {
                        s_logger.info("Writing " + fileEntry + " to S3 storage...");
                        pathSuffix = "/eat/" + fileEntry.getName();
                        storeMan.create(storageFilePath + pathSuffix, fileEntry);
                    }
                }

                //Write the Jxray response in the storage
                String pathSuffix = "/jxray/jxray-response.json";
                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson serializes the SuperPower response to JSON bytes, which are stored as
                // jxray/jxray-response.json next to the eat files.
                final byte[] bytesToWrite = objectMapper.writeValueAsBytes(jxrayResponse);
                s_logger.info("Uploading JXray response in S3 - " + storageFilePath);
                storeMan.create(storageFilePath + pathSuffix, new ByteArrayInputStream(bytesToWrite));

                // The report link is relative and carries the storage prefix as its p parameter.
                String url = "./heap-report-overview.jsp?p=" + storageFilePath;
                res.setMessage("All Chunks are uploaded successfully.");
                res.setStatus(Boolean.TRUE);
                res.setResults(url);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read and write index files to storage - "+ ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
        }
    }

    private static String baseFileName(final String name) {
        if (name == null) {
            return null;
        }
        // Both separators are checked so Windows and Unix client paths reduce to the bare name.
        // For example, "C:\dumps\heap.bin" gives "heap.bin". With no separator, lastSeparator is
        // -1 and the whole name is kept.
        final int lastSeparator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(lastSeparator + 1);
    }

    /**
     * Creates the parent directory, then appends when the file exists or creates it otherwise,
     * copying 100 KB at a time until read returns no bytes. Any failure is rethrown as
     * IOException. Both streams are closed in finally, with close errors only printed.
     */
    private void saveUploadFile(final InputStream input, final File file) throws IOException  {
        OutputStream out = null;
        try {
            FileUtil.createDirectory(file.getParent());
            if (file.exists()) {
                out = new BufferedOutputStream(new FileOutputStream(file, true), BUF_SIZE);
            } else {
                out = new BufferedOutputStream(new FileOutputStream(file), BUF_SIZE);
            }
            byte[] buffer = new byte[BUF_SIZE];
            int len = 0;
            while ((len = input.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
