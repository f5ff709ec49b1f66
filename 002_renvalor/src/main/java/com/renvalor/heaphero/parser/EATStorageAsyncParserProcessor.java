/*
 * Packs the top-level .index and .threads files of the local EAT folder into a zip and stores it
 * in local or remote storage, then records an hd-metadata JSON line and removes the in-progress
 * marker. As a RunnableJob, doWork performs only the index upload. storeSynchronously runs the
 * full sequence in order: index upload when EAT was parsed, then the metadata write, then the
 * calendar notes, then deletion of hd-analysis-in-progress.txt. All instance methods share the
 * metaData and request fields, and the storage policies in metaData's remote status decide whether
 * each step writes, uploads or deletes. Failures are logged and swallowed, so callers get 0 or
 * simply carry on.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EATStorageAsyncParserProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(EATStorageAsyncParserProcessor.class);
    
	private HDMetaData metaData;
	private HttpServletRequest request;
	
	/**
	 * Leaves metaData and request null, so storeIndexFiles fails on its first metaData access,
	 * logs the error and returns 0.
	 */
	public EATStorageAsyncParserProcessor() {
		
	}
	
	public EATStorageAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		this.request = request;
	}
	
	@Override
	public Object doWork() throws Exception {
		s_logger.info("Started storing index files asynchronously");
		storeIndexFiles();
		s_logger.info("Completed storing index files asynchronously");
		// Returns TRUE whether or not storing worked, because storeIndexFiles never throws.
		return Boolean.TRUE;
	}
	
	/**
	 * Returns how many files went into the zip. It is 0 when upload is not allowed or when a
	 * failure happens before archiving ends, but it keeps the archived count if the later store or
	 * delete fails.
	 */
	public int storeIndexFiles() {
		int indexFileCount = 0;
		try {
			
			// Any policy other than UPLOAD skips archiving completely, so the local .index and
			// .threads files are left in place.
			if(RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreIndexRemotely()) {
				//Just return to caller
				s_logger.info("index.zip file upload to remote storage is not allowed.");
				return indexFileCount;
			}
			
			StoreMan storeMan = StoreMan.getInstance(request);
			
			File zipFile = new File(metaData.getLocalIndexFilePath());
			s_logger.info("Started to archive index files...");
			indexFileCount = indexZipArchive(metaData.getLocalEATFolderPath(), zipFile);
			s_logger.info("Archived index files successfully " + metaData.getLocalIndexFilePath() +  ", index file count - " + indexFileCount);
			
			// For local storage the destination is the zip's own local path, so the cleanup below
			// is skipped and the zip stays as the stored copy.
			String indexStoragePath = getIndexStoragePath(metaData,storeMan);
			storeMan.create(indexStoragePath, zipFile);
			s_logger.info("Stored index.zip successfully to " + indexStoragePath);
			
			// Deletes the local zip only when it was copied to a different path; otherwise this
			// would remove the only stored copy.
			if(!indexStoragePath.equals(metaData.getLocalIndexFilePath())) {
				FileUtil.delete(metaData.getLocalIndexFilePath());
				s_logger.info("Deleted index.zip form locla disk successfully - " + metaData.getLocalIndexFilePath());
			}
		} catch (Exception e) {
			s_logger.error("Failed to store index.zip file to storage - " + ExceptionUtil.getDetails(e));
		}
		return indexFileCount;
	}
	
	/**
	 * The steps run in order because the index count must be known before the metadata JSON is
	 * built, and the progress marker is removed last. An exception from the notes upload skips the
	 * marker deletion.
	 */
	public void storeSynchronously(boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount, StoreMan storeMan) {
		
		try {
			int indexFileCount = 0;
			// When EAT was not parsed, indexFileCount stays 0, and that 0 is what hd-metadata.json
			// records.
			if(isEATParsed) {
				s_logger.info("Storing index files to storage...");
				indexFileCount = storeIndexFiles();
			}
		
			uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed,indexFileCount);
			
			CalendarIncidentBuilder.uploadMetaDataNotes(request, metaData, problemsCount, storeMan);
			
			storeMan.delete(getHDAnalysisProgessFilePath(metaData, storeMan));
		} catch (Exception e) {
			s_logger.error("Failed to store EAT data synchronously - " + ExceptionUtil.getDetails(e));
		}
	}

	 /**
	  * The marker name is appended to the root path with no separator added.
	  */
	 public String getHDAnalysisProgessFilePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3StorageRootPath() + "hd-analysis-in-progress.txt" : metaData.getLocalStorageRootPath() + "hd-analysis-in-progress.txt";
	}
	
	/**
	 * 
	 * @return return the zip index file count
	 */
	public int getIndexFileCount() {
		// Counts non-directory .index and .threads files in the EAT folder without reading them.
		// Any exception gives 0, including a folder that is missing, where listFiles returns null.
		try {
			int count = 0;
			File zipFile = new File(metaData.getLocalIndexFilePath());
			try(FileOutputStream fos = new FileOutputStream(zipFile);
				  ZipOutputStream zos = new ZipOutputStream(fos);){
				File file = new File(metaData.getLocalEATFolderPath());
				for(File fileEntry:file.listFiles()){
					if(fileEntry.isDirectory()){
						continue;
					}
					if(fileEntry.getName().endsWith(".index") || fileEntry.getName().endsWith(".threads")){

						count++;
					}	
				}
			}//end try
			return count;
		}catch(Exception e){
			s_logger.error("Failed to get the index files count before storing index files asynchronously - " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	/**
	 * Adds each top-level, non-directory .index or .threads file under its bare name, with no
	 * recursion. If an exception occurs, the count so far is returned and the zip may be
	 * incomplete.
	 */
	private int indexZipArchive(String localFilePath, File zipFile) {
		int fileCount = 0;
		try(FileOutputStream fos = new FileOutputStream(zipFile);
			  ZipOutputStream zos = new ZipOutputStream(fos);){
			// The 1 KB buffer is reused for every file; each read copies up to 1024 bytes.
			byte[] buf = new byte[1024];

			File file = new File(localFilePath);
			for(File fileEntry:file.listFiles()){
				if(fileEntry.isDirectory()){
					continue;
				}
				if(fileEntry.getName().endsWith(".index") || fileEntry.getName().endsWith(".threads")){
					try( FileInputStream fis = new FileInputStream(fileEntry)){
						s_logger.info("Adding " +  fileEntry.getName() + " into index.zip.");
						zos.putNextEntry(new ZipEntry(fileEntry.getName()));

						int len;
						// read returns -1 at end of file, which ends the copy loop.
						while ((len = fis.read(buf)) > 0) {
							zos.write(buf, 0, len);
						}
						zos.closeEntry();
						fis.close();					
						// The counter rises only after an entry is fully written and closed.
						++fileCount;
						
						// With a DELETE local policy, each source file is removed right after it
						// is zipped, so a later failure leaves it only inside the partial zip.
						if(metaData.getHdFilesRemoteStatus().getStoreIndexLocally() == LocalStoragePosition.DELETE) {
							s_logger.info("Deleting index file from local disk - " + fileEntry.getName());
							fileEntry.delete();
						}
					}
				}	
			}
			
			zos.close();
		} catch(Exception e) {
			s_logger.error("Failed to zip index files - " + ExceptionUtil.getDetails(e));
		}
		
		return fileCount;
	}
	
	/**
	 * Remote storage gets the S3 index path; otherwise the local index path is used.
	 */
	public String getIndexStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage()? metaData.getS3IndexFilePath() : metaData.getLocalIndexFilePath();
	}
	
	/**
	 * Builds one JSON line with the file names, the index count and both parse flags. It saves
	 * that line to local disk under a SAVE policy, then writes it through storeMan only when the
	 * HD file's remote policy is UPLOAD.
	 */
	public void uploadHDMetaData(StoreMan storeMan, boolean isEATParsed, boolean isSuperPowerParsed, int indexFileCount) {
		try {
			List<String> data = new ArrayList<>();
			
			JSONObject object = new JSONObject();
			
			object.put("fileName", metaData.getHDFileName());
			object.put("compressedFileName", metaData.getHDCompressedFileName());
			object.put("displayName", metaData.getDisplayFileName());
			object.put("indexFileCount", indexFileCount);
			object.put("isEATParse", isEATParsed);
			object.put("isSuperPowerParse", isSuperPowerParsed);
			
			data.add(object.toString());
			
			if(LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDMetaDataLocally()) {
				s_logger.info("Started to save hd-metadata.json to local disk - " + metaData.getLocalHDMetaDataFilePath());
				
				// The local save always uses the local disk store, whatever the request. With
				// local storage and UPLOAD, both writes therefore target the same path.
				StoreMan localStoreMan = StoreMan.getLocalDisk();
				localStoreMan.create(metaData.getLocalHDMetaDataFilePath(), data);
				
				s_logger.info("Completed saving hd-metadata.json file - " + metaData.getLocalHDMetaDataFilePath());
			}
			
			if(RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreHDFileRemotely()) {
				return;
			}
			
			
			String hdMetadataStoragePath = getHDMetaDataStoragePath(metaData, storeMan);
			s_logger.info("Started to upload hd-metadata.json to storage - " + hdMetadataStoragePath);
			
			storeMan.create(hdMetadataStoragePath, data);
			
			s_logger.info("Completed uploading hd-metadata.json file - " + hdMetadataStoragePath);
			
		} catch(Exception e) {
			s_logger.error("Failed to upload hd-metadata.json to storage - " + ExceptionUtil.getDetails(e));
			
		}
	}

	/**
	 * Picks the S3 metadata path for remote storage and the local metadata path otherwise.
	 */
	public String getHDMetaDataStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3HDMetaDataFilePath() : metaData.getLocalHDMetaDataFilePath();
	}	
	
}
