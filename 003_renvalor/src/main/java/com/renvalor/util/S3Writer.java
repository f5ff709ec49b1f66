/*
 * Implements StorageWriter on an S3 client. It uploads files and streams, archives a stored object
 * into a local dated folder, creates a zero-byte folder marker and deletes everything under a key
 * prefix. Each operation builds a fresh client through S3ClientFactory and reports failure by
 * logging and returning false or null instead of throwing. Archiving reads through whichever
 * StorageReader StorageUtil supplies rather than this class's S3 client.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Writer implements StorageWriter {
    private final static Logger s_logger = LogManager.getLogger(S3Writer.class);

    @Override
    public java.io.File archiveStorageFile(String storageFilePath, String bucketName) {

        try {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so the +1 shows the third month as 3; no zero padding
            // is added, so a name reads like year-3-5.
            String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
            String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
            FileUtil.createDirectory(archiveDir);
            String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(storageFilePath, "/", 1);


            File archivedFile = new File(archivedFilePath);
            StorageReader reader = StorageUtil.getReader();
            // The copy stops when read() returns -1 at end of stream. try-with-resources closes
            // the storage stream and the archive file stream.
            try (InputStream s3InputStream = reader.getStorageInputStream(bucketName, storageFilePath);
                 FileOutputStream fos = new FileOutputStream(archivedFile)) {
                byte[] read_buf = new byte[1024];
                int read_len = 0;
                while ((read_len = s3InputStream.read(read_buf)) > 0) {
                    fos.write(read_buf, 0, read_len);
                }
            }

            // Returns the local copy; any failure in building the path or copying ends in the
            // catch and a null result.
            return archivedFile;
        }catch (Exception e){
            s_logger.error("Failed to read the file to archived folder"+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Stores the file under storageFilePath with no explicit metadata; returns true only when
     * putObject returns without throwing.
     */
    @Override
    public boolean upload(String bucketName, String storageFilePath, File file) {
        try{
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, file));
            s_logger.info("Stored: "+ storageFilePath);
            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to upload the location: "+ storageFilePath +", bucket: "+ bucketName+", due to: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean upload(String bucketName, String storageFilePath, InputStream is) {
        try{
            // The length sent is what is.available() reports as readable without blocking; for a
            // ByteArrayInputStream that is all remaining bytes.
            Long contentLength =  (long) is.available();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(contentLength);
            AmazonS3 s3Client =  S3ClientFactory.withEndPointURL();
            s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, is, metadata));
            s_logger.info("Stored: "+ storageFilePath);
            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to upload the file to S3: "+ ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    /**
     * Like the plain stream upload, but also sets the content type and a public-read canned ACL,
     * so the stored object is readable by anyone.
     */
    @Override
    public boolean upload(String bucket, String storageFilePath, InputStream is, String contentType) {
        try{
            s_logger.info("Upload started: "+storageFilePath);
            Long contentLength =  (long) is.available();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(contentLength);
            metadata.setContentType(contentType);

            AmazonS3 s3Client =  S3ClientFactory.withEndPointURL();
            s3Client.putObject(new PutObjectRequest(bucket, storageFilePath, is, metadata)
                    .withCannedAcl(CannedAccessControlList.PublicRead));

            s_logger.info("Successfully uploaded: "+storageFilePath);
            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to upload the file to S3: "+ ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Bucket creation is not performed by this writer; it reports false on every call.
     */
    @Override
    public boolean createBucket(String bucketName) {
        return Boolean.FALSE;
    }

    @Override
    public boolean createEmptyFolder(String folderName, String bucketName){
        try {
            //creating empty object path
            StringBuilder folderPath = new StringBuilder();
            // Keys go under a fixed top-level prefix, e.g. folderName "reports" gives
            // "ycrash/reports/"; the trailing slash makes S3 tools show the zero-byte object as a
            // folder.
            folderPath.append("ycrash/").append(folderName).append("/");
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            //initialise object meta data
            ObjectMetadata metadata = new ObjectMetadata();
            // Setting the length to zero up front spares the SDK from buffering the stream to
            // learn its size.
            metadata.setContentLength(0L);

            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderPath.toString(), emptyContent,metadata);
            s3Client.putObject(putObjectRequest);

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to create an empty folder in AWS bucket - "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Listing is paged: each page's keys are deleted, then the next page is fetched while
     * isTruncated is true. Unlike createEmptyFolder, no fixed prefix is added, so callers pass the
     * full key prefix.
     */
    @Override
    public boolean deleteFolder(String folderName, String bucketName){
        try{
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            // folderName, ending in a slash, is used as a key prefix. Each matching key is deleted in
            // its own request.
            ObjectListing objectList = s3Client.listObjects(bucketName, folderName.endsWith("/") ? folderName : folderName + "/");
            while (true) {
                List<S3ObjectSummary> objectSummeryList = objectList.getObjectSummaries();
                String keysList[] = new String[objectSummeryList.size()];

                for(S3ObjectSummary summery: objectSummeryList) {
                    DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName).withKeys(summery.getKey()).withQuiet(false);
                    DeleteObjectsResult delObjRes = s3Client.deleteObjects(deleteObjectsRequest);
                    int successfulDeletes = delObjRes.getDeletedObjects().size();
                    System.out.println("successfulDeletes - "+successfulDeletes);
                }
                if (!objectList.isTruncated()) {
                    break;
                }
                objectList = s3Client.listNextBatchOfObjects(objectList);
            }
            return Boolean.TRUE;
        }catch (Exception e) {
            s_logger.error("Failed to delete the object from bucket - "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
