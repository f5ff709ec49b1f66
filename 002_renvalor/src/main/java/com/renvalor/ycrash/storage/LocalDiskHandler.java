/*
 * Stores and reads report data as plain files on the local disk, through one shared StorageHandler
 * instance obtained from getInstance. The read and create methods pass the work to FileUtil or a
 * file stream and catch every exception, so failures reach callers only as a log entry plus a null
 * result or no effect. The directory helpers walk the file system: defaultOU scans the ycrash
 * root, getLeafDirectories recurses for leaf folders, and minFolderName finds the smallest
 * numbered subfolder.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskHandler implements StorageHandler {

	private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);
	
	public static final String ENTITY = "entity";
	public static final String Date = "Date:";
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance
	 * getInstance hands out.
	 */
	private static LocalDiskHandler s_singleton = new LocalDiskHandler();

	public static final String YC_PUBLIC = "yc-public";
	public static final String NULL = "null";
	public static final String HYPHEN = "-";
	
	private LocalDiskHandler()
	{
	}
	
	public static LocalDiskHandler getInstance()
	{
		return s_singleton;
	}
	
	/**
	 * Returns the licensee name when it is valid. Otherwise it picks the first subdirectory of the
	 * ycrash root not named entity, yc-public, or null in any letter case. If none qualifies it
	 * returns the licensee value unchanged.
	 */
	public String defaultOU(){
		
		String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
		
		if(StringUtil.isValid(licenseFileOU))
		{
			return licenseFileOU;
		}
		// Fall back to the first OU directory under the root, skipping reserved names
		File ycrashDir = new File(ycRootDir());
		// listFiles returns null for a missing or unreadable root, hence the check. File does not
		// define its order, so with several candidate folders the choice can differ between
		// platforms.
		File[] childFiles = ycrashDir.listFiles();
		if (childFiles != null) {
			for (File childFile : childFiles) {
				if (childFile.isDirectory() && !childFile.getName().equals(ENTITY) && !childFile.getName().equalsIgnoreCase(NULL) && !childFile.getName().equals(YC_PUBLIC)) {
					return childFile.getName();
				}
			}
		}
		
		return licenseFileOU;
	}
		
	/**
	 * Appends absolute path strings to allDirs without clearing it first; an exception is logged
	 * and not rethrown.
	 */
	public void getLeafDirectories(String parentDirString, List<String> allDirs) {
		try {
			List<File> allDirsInFileFormat = new ArrayList<File>();
			getLeafDirectories(new File(parentDirString), allDirsInFileFormat);
			for(File file : allDirsInFileFormat){
				allDirs.add(file.getAbsolutePath());
			}
		}
		catch(Exception e){
			s_logger.error("Failed to get Leaf Directories: " + parentDirString + ", " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * Depth-first walk in which non-directories end the recursion. Children of an accepted
	 * directory are still visited, so a leaf that holds further leaves reports both.
	 */
	protected static void getLeafDirectories(File parentDir, List<File> allDirs) {
		if (parentDir.isDirectory()) {
			if (isLeafDirectory(parentDir)) {
				allDirs.add(parentDir);
			}

			File[] childFiles = parentDir.listFiles();
			for (File childFile : childFiles) {
				getLeafDirectories(childFile, allDirs);
			}
		}
	}

	/**
	 * Checks children in listing order. The first child whose path ends in hd makes this a leaf,
	 * and a subdirectory met before such a child makes it not a leaf. A folder with neither,
	 * including an empty one, is a leaf. So children a.txt then x.hd give true.
	 */
	private static boolean isLeafDirectory(File parentDir) {
		File[] childFiles = parentDir.listFiles();
		for (File childFile : childFiles) {
			if (childFile.getAbsolutePath().endsWith("hd")) {
				return Boolean.TRUE;
			}
			if (childFile.isDirectory()) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns null both for a missing path and for a read failure, so callers must null-check
	 * rather than catch.
	 */
	@Override
	public List<String> read(String storagePath) {
		try {
			if(!new File(storagePath).exists()){
				s_logger.error(storagePath + " doesn't exist!");
				return null;
			}
			return FileUtil.readFileContents(storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * The returned FileInputStream belongs to the caller, who must close it.
	 */
	@Override
	public InputStream getStream(String storagePath) {
		try {
			File file = new File(storagePath);
			if(!file.exists()){
				s_logger.error(storagePath + " doesn't exist!");
				return null;
			}
			return new FileInputStream(file) ;
		} catch (Exception e) {
			s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Failures are logged and swallowed, so the caller cannot tell that the write did not happen.
	 */
	public void create(String storagePath, List<String> content){
		try {
			FileUtil.writeReport(storagePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void create(String storagePath, File file) {
		try{
			FileUtil.write(storagePath, file);
		}
		catch(Exception e){
			s_logger.error("Failed to wrrite: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void create(String storagePath, InputStream is) {
		try{
			FileUtil.write(storagePath, is);
		}
		catch(Exception e){
			s_logger.error("Failed to write: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	public String separator(){
		return File.separator;
	}

	@Override
	public String ycRootDir() {
		return FileUtil.getYcrashDir();
	}

	@Override
	public String m3RootDir() {
		return FileUtil.getM3Dir();
	}


	@Override
	public boolean doesFileExist(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Uses the same exists check, so it is also true when the path is a regular file.
	 */
	@Override
	public boolean doesFolderExist(String folderPath) {
		return doesFileExist(folderPath);
	}

	@Override
	public void createOrAppend(String storagePath, List<String> content) {
		FileUtil.writeOrAppend(storagePath, content);
	}

	@Override
	public void delete(String storagePath) {
		FileUtil.delete(storagePath);	
	}

	@Override
	public void listFilesRecursively(String parentDir, List<String> result) {
		FileUtil.listFilesRecursively(parentDir, result);	
	}

	/**
	 * Adds a separator to parentDir only when it lacks one, so with / both /data/x and /data/x/
	 * turn a.log into /data/x/a.log. A null from FileFilter is passed through as null.
	 */
	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		String[] fileNames = FileFilter.filterFiles(parentDir, filterToken);
		if(fileNames == null){
			return null;
		}
		else{
			parentDir = parentDir.endsWith(separator()) ? parentDir : (parentDir + separator());
			List<String> completeFilePaths = new ArrayList<String>(fileNames.length);
			for(String fileName : fileNames){
				completeFilePaths.add(parentDir + fileName);
			}
			return completeFilePaths;
		}
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		return filterFiles(parentDir, filterToken);
	}

	@Override
	public List<String> listFiles(String storagePath) {
		return null;
	}

	@Override
	public void deleteFolder(String storagePath) {
		delete(storagePath);
	}
	
	/**
	 * Parses each subdirectory name as an int and returns the smallest, so folders 05 and 12 give
	 * 5. A non-numeric name, no subdirectories or an unlistable directory throws inside the try.
	 * Each of these yields 0, which looks the same as a folder named 0.
	 */
	public int minFolderName(String storageDir) {
		try {
			List<Integer> folderNames = new ArrayList<>();
			File directory = new File(storageDir);
			File[] subdirectories = directory.listFiles(File::isDirectory);
			Arrays.stream(subdirectories).forEach(subdirectory -> folderNames.add(Integer.parseInt(subdirectory.getName())));
			return folderNames.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
		} catch (Exception e) {
			s_logger.info("Failed to get start date: " +  ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	
}
