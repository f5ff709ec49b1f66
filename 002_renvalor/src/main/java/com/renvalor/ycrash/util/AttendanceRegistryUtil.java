package com.renvalor.ycrash.util;

/**
 * The attendance registry of a day lists the devices that reported that day; it lives in the day
 * folder of the month folder.
 */
public class AttendanceRegistryUtil {

	/**
	 * @param ts an incident timestamp, yyyy-MM-ddTHH-mm-ss
	 * @return its day folder name, as in "07" for 2024-03-07T10-15-00
	 */
	public static String getDay(String ts) {
		return ts.split("T")[0].split("-")[2];
	}
}
