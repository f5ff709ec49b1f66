/*
 * Declares the storage operations the dashboard code uses on string paths: root folders and
 * separator, existence checks, reading lines or streams, listing, filtering, writing, appending
 * and deleting. getLeafDirectories and listFilesRecursively fill a list the caller supplies
 * instead of returning one.
 */
package com.renvalor.ycrash.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface StorageHandler {

	public String separator();

	public String ycRootDir();

	public String m3RootDir();

	public boolean doesFileExist(String ycrashSummary);

	public boolean doesFolderExist(String folderPath);

	public void getLeafDirectories(String parentDir, List<String> allDirs);

	public String defaultOU();

	public List<String> read(String storagePath);
	
	public InputStream getStream(String storagePath);
	
	public List<String> listFiles(String storagePath);
	
	public void listFilesRecursively(String storagePath, List<String> result);

	public List<String> filterFiles(String parentDir, String filterToken);
	
	public List<String> filterFilesByPrefix(String parentDir, String filterToken);


	public void create(String storagePath, List<String> content);
	
	public void createOrAppend(String storagePath, List<String> content);

	public void create(String storagePath, File file);
	
	public void create(String storagePath, InputStream is);

	public void delete(String storagePath);
	
	public void deleteFolder(String storagePath);

	/**
	 * LocalDiskHandler returns 0 when no subfolder name parses as a number or listing fails.
	 */
	public int minFolderName(String storageDir);

	
}
