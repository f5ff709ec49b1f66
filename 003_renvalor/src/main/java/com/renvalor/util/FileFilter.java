package com.renvalor.util;

import java.io.File;

/**
 * Lists the entries of a local folder by name.
 */
public class FileFilter {

	/**
	 * @return the names of the folder's entries that contain the token; null when the folder
	 *         cannot be listed.
	 */
	public static String[] filterFiles(String dir, String token) {
		return new File(dir).list((parent, name) -> name.contains(token));
	}
}
