/*
 * Holds shared string constants for default bucket names and a feature label; the class keeps no
 * instance state.
 */
package com.renvalor.ycrash.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCS3FormBuilder
{
	private static final Logger s_logger = LogManager.getLogger(YCS3FormBuilder.class);
	

	public static final String YCRASH_DEFAULT_BUCKET_NAME= "ycrashdumps";
	/**
	 * Built from the default name plus a suffix, so it resolves to "ycrashdumps-cn".
	 */
	public static final String YCRASH_DEFAULT_BUCKET_NAME_CHINA= YCRASH_DEFAULT_BUCKET_NAME+"-cn";
	
	
	public static String FEATURE_1 ="Feature_1";
	
	
	
	
	public  YCS3FormBuilder()
	{
		
	}
	
	
	
	
}
