/*
 * Lazily creates one shared URL class loader whose parent is this class's own loader; later calls
 * return that instance and ignore their URLs.
 */
package com.renvalor.util;

import java.net.URL;
import java.net.URLClassLoader;

public class YCrashClassLoader extends URLClassLoader{
	
	private static YCrashClassLoader s_instance;

	public static YCrashClassLoader getInstance(URL[] urls) {
		if (s_instance == null) {
			s_instance = new YCrashClassLoader(urls, YCrashClassLoader.class.getClassLoader());
		}
		return s_instance;
	}
	 
	private YCrashClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
