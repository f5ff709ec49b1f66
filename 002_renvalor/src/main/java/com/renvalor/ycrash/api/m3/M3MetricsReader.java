/*
 * Collects M3 metric files from storage, groups their paths by keys cut from the file names, trims
 * their records to a time window and turns each series into chart-data text stored on an
 * M3ReportResponse. Records read by StoreMan.readM3Metrics are kept per day key, each shaped
 * "dateTHH-mm-ss=payload", where the payload is "null" or ";"-joined "code:value" pairs. A typical
 * path is getAllFilePaths, then build, buildMetrics, setAllMetricsJSON and filterMetrics, then
 * buildGCMetrics, buildCPUMem or buildThreadCount, and finally buildJSON or buildTDJSON. All
 * methods are static and share no mutable state. Most catch exceptions themselves and return
 * whatever they built before the failure.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3MetricsReader {
	/**
	 * Logs failures that the catch blocks below swallow instead of rethrowing.
	 */
	private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);
	public static final String M3 = "m3";
	public static final String COLON = ":";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Matches the start and end arguments; the time part uses hyphens, as in 10-30-00.
	 */
	public static final String YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * Milliseconds in one hour, 3,600,000.
	 */
	public static final int MILLI_TO_HOUR = 60 * 60 * 1000;

	/**
	 * Groups the GC file paths found for the org in the window by an application name, which is
	 * the fourth "-"-separated token of the file name.
	 */
	public static Map<String, List<String>> getThroughPutByApp(Org org, String startTime, String endTime) {
		Map<String, List<String>> throughPutMetrics = new HashMap<String, List<String>>();
		try {

			StoreMan storeMan = new StoreMan(org);
			List<String> allStoragePaths = storeMan
					.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startTime, endTime);
			for (String storagePath : allStoragePaths) {
				List<String> filePaths = storeMan.filterFilesByPrefix(storagePath, "-m3-gc.txt");
				for(String filePath : filePaths) {
					// \Q and \E quote the separator so split treats it as literal text and not as
					// a regex, which matters for a separator like a backslash.
					String[] filePathTokens = filePath.split("\\Q"+storeMan.getStorageHandler().separator()+"\\E");
					// A file name with fewer than four "-" tokens throws here, and the catch below
					// returns only the files grouped so far.
					String appName = filePathTokens[filePathTokens.length-1].split("-")[3];
					if(throughPutMetrics.get(appName) == null) {
						throughPutMetrics.put(appName, new ArrayList<String>());
					}
					throughPutMetrics.get(appName).add(filePath);
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to getThroughPutByApp: " + ExceptionUtil.getBriefDetails(e));
		}
		
		return throughPutMetrics;
	}

	/*
	 * Builds the metrics
	 */
	public static Map<String, M3ReportResponse> build(StoreMan storeMan, Map<String, List<String>> allFiles,
			String startTime, String endTime, String JVM, int pageNo, int limit) {

		Map<String, M3ReportResponse> filteredMetrics = new HashMap<String, M3ReportResponse>();
		try {
			// Reads only one page of keys, then fills in the JSON for those entries in place.
			filteredMetrics = buildMetrics(storeMan, allFiles, JVM, pageNo, limit);
			setAllMetricsJSON(filteredMetrics, startTime, endTime);
		} catch (Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}

		return filteredMetrics;
	}

	/*
	 * Builds the metrics
	 */
	public static M3ReportResponse build(StoreMan storeMan, List<String> allFiles, String startTime, String endTime) {


		try {
			// The single-list form reads only GC files, so the response carries no top or
			// thread-dump data.
			M3ReportResponse filteredMetrics = buildM3ReportResponse(storeMan, allFiles);
			setAllMetricsJSON(filteredMetrics, startTime, endTime);
			return filteredMetrics;
		} catch (Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}

		// Null, not an empty response, signals a failure to the caller.
		return null;
	}

	/*
	 * Sets the metrics
	 */
	public static void setAllMetricsJSON(Map<String, M3ReportResponse> filteredMetrics, String startTime,
			String endTime) {


		try {
			// One try wraps the whole loop, so an exception in one entry stops the work on all
			// entries after it.
			for (Map.Entry<String, M3ReportResponse> metrics : filteredMetrics.entrySet()) {
				// A missing GC map makes filterMetrics fail internally and return an empty list,
				// and setGCJSON then leaves the entry's GC JSON unset.
				List<String> filteredGCContents = filterMetrics(metrics.getValue().getGcMetrics(), startTime, endTime);
				setGCJSON(filteredGCContents, metrics);

				// Thread-dump JSON is built only when top metrics exist; buildMetrics creates a
				// top map only for keys that had a top file.
				if (metrics.getValue().getTopMetrics() != null) {
					List<String> filteredTDContents = filterMetrics(metrics.getValue().getTdMetrics(), startTime,
							endTime);

					List<String> filteredTopContents = filterMetrics(metrics.getValue().getTopMetrics(), startTime,
							endTime);									
					metrics.getValue().setTDJSON(buildTDJSON(filteredTDContents));
					setTopJSON(filteredTopContents, metrics);
				}

			}
		} catch (Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}

	}

	/*
	 * Sets the metrics
	 */
	public static void setAllMetricsJSON(M3ReportResponse filteredMetrics, String startTime,
			String endTime) {
		
		try {

			List<String> filteredContents = filterMetrics(filteredMetrics.getGcMetrics(), startTime, endTime);
			// Splits every record into the TP, PT and OCR series; a key absent from the data gives
			// null, which buildJSON turns into an empty string.
			Map<String, List<String>> gcMetrics = buildGCMetrics(filteredContents);
	
			filteredMetrics.setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), Boolean.FALSE));
			filteredMetrics.setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), Boolean.FALSE));
			// Only the OCR series carries units, so only it gets rescaled to one common unit.
			filteredMetrics.setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), Boolean.TRUE));

		} catch (Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
		
	}
	
	/**
	 * Returns the whole hours between the two times as text; integer division truncates, so
	 * 10-00-00 to 12-30-00 on one day is 9,000,000 ms and gives "2". An end before the start gives
	 * a negative count, and a parse failure gives "0".
	 */
	public static String getNoofHrsSelected(String startTime, String endTime) {
		
		String noOfHrs = "0";
		try{
			SimpleDateFormat formatter = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			
			Date startDateTime = formatter.parse(startTime);
			Date endDateTime = formatter.parse(endTime);
			
			return String.valueOf((endDateTime.getTime() - startDateTime.getTime() )/ MILLI_TO_HOUR);
			
		}catch (Exception e) {
			s_logger.error("Failed to find no of hours between start time & end time: " + ExceptionUtil.getBriefDetails(e));
		}
		return noOfHrs;
	}

	/*
	 * Filters the metrics by the start time & end time
	 */
	public static List<String> filterMetrics(Map<String, List<String>> metrics, String startTime, String endTime) {

		List<String> filteredContents = new ArrayList<String>();

		try {

			String[] startDateTime = startTime.split("T");

			String[] endDateTime = endTime.split("T");

			LocalDate startDate = LocalDate.parse(startDateTime[0]);
			LocalDate endDate = LocalDate.parse(endDateTime[0]);

			if (startDate.isEqual(endDate)) {
				// A missing day makes get return null, the filter throws, and the catch below
				// returns the still-empty list.
				return filterRecordsBySameDayTime(metrics.get(startDateTime[0]), startDateTime[1], endDateTime[1]);
				
			} else {
				// An end day earlier than the start day gives a negative count, so the loop does
				// not run and the result is empty.
				long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);

				for (int days = 0; days <= daysBetween; days++) {

					if (days == 0) {
						if (metrics.get(startDateTime[0]) != null) {
							filteredContents.addAll(filterRecordsByStartTime(metrics.get(startDateTime[0]), startDateTime[1]));
						}
					} else if (days == daysBetween) {
						if (metrics.get(endDateTime[0]) != null) {
							filteredContents.addAll(filterRecordsByEndTime(metrics.get(endDateTime[0]), endDateTime[1]));
						}
					} else {
						// startDate advances one day per middle iteration, so at step n it names
						// day start+n; it must not be reused as the real start day after this
						// point.
						startDate = startDate.plusDays(1L);
						// Middle days are copied whole without a time check, in day order after
						// the first day's records.
						if (metrics.keySet().contains(startDate.toString())) {							
							filteredContents.addAll(metrics.get(startDate.toString()));
						}
					}

				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to filter the M3 metrics: " + ExceptionUtil.getDetails(e));
		}

		return filteredContents;
	}

	/*
	 * Builds the JSONArrayObject
	 */
	public static JSONArray buildJSONArray(List<String> allMetrics) {

		JSONArray array = new JSONArray();
		try {
			if (allMetrics == null || allMetrics.isEmpty()) {
				return array;
			}
			for (String metric : allMetrics) {
				// Splitting at "T" leaves the time and value in the second part, for example
				// "10-30-00=42.5".
				String[] dateTimeMetric = metric.split("T");
				String[] metrics = dateTimeMetric[1].split("=");							
				if(!metrics[1].equals("null")) {
					array.put(new JSONObject().put("y", DataFormatter.decimalFormat(Double.valueOf(metrics[1])))
						.put("legendText", metrics[0]).put("label", metrics[0].replaceAll("-", ":")));	
				}								
			}
		} catch (Exception e) {

			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}

		return array;
	}

	/*
	 * Builds the JSON
	 */
	public static String buildJSON(List<String> allMetrics, Boolean isOCR) {

		StringBuilder builder = new StringBuilder();
		try {
			if (allMetrics == null || allMetrics.isEmpty()) {
				return builder.toString();
			}

			BytesFormatter.Format preferredFormat = null;
			if (isOCR) {
				// The unit of the first entry not holding "OCR:null" or a null value sets the
				// scale for the whole series.
				preferredFormat = preferredFormat(allMetrics);
			}

			SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
			Calendar cal = Calendar.getInstance();
			for (String metric : allMetrics) {				
				// The record's text before "=" is its full timestamp, which sets the calendar used
				// to build the x text.
				cal.setTime(dateParser.parse(metric.split("=")[0]));
				String dateString = new GraphDataFormatter().buildDateString(cal, null);			
				// Every hyphen becomes a comma before the split, so the value part loses its
				// hyphens; for OCR the commas are then removed from the number.
				String[] dateTimeMetric = metric.replace("-", ",").split("T");
				String[] metrics = dateTimeMetric[1].split("=");												
				if(!metrics[1].equals("null")) {
					// For OCR the value looks like "<number> <unit>/<rate>": the number is
					// converted from its own unit to preferredFormat, so a series mixing KB and MB
					// values is plotted on one scale.
					builder.append("{y:"+ (isOCR ? DataFormatter.decimalFormat((double) BytesFormatter.convertTo(Float.valueOf((metrics[1].split(" ")[0]).replace(",", "")), BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat))
								: DataFormatter.decimalFormat(Double.valueOf(metrics[1]))))
				.append(",x: "+dateString+"},");	
				}											
				}
		} catch (Exception e) {

			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}

		return builder.toString();
	}
	
	/*
	 * sets GC metrics
	 */
	public static void setGCJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics){
		
		try {
			
			if (allMetrics == null || allMetrics.isEmpty()) {
				return;
			}

			Map<String, List<String>> gcMetrics = buildGCMetrics(allMetrics);
			
			metrics.getValue().setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), Boolean.FALSE));
			metrics.getValue().setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), Boolean.FALSE));
			metrics.getValue().setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), Boolean.TRUE));

		} catch (Exception e) {			
		}
	}

	
	/*
	 * builds GC metrics
	 */
	public static Map<String, List<String>> buildGCMetrics(List<String> allMetrics){
		
		Map<String, List<String>> gcMetrics = new HashMap<String, List<String>>();
		try {
			for (String gcMetric : allMetrics) {
				String[] metrics = gcMetric.split("=");
				// Records whose whole payload is "null" carry no pairs and are skipped.
				if(!metrics[1].equals("null")) {
					String[] gc = metrics[1].split(";");
					for(String tpPtOcr : gc) {
						// A pair with no ":" makes index 1 throw; the empty catch then ends the
						// pass and returns the lists built so far.
						String[] tpPtOcrValue = tpPtOcr.split(":");
						if(gcMetrics.get(tpPtOcrValue[0]) == null) {
							gcMetrics.put(tpPtOcrValue[0], new ArrayList<String>());
						}
						gcMetrics.get(tpPtOcrValue[0]).add(metrics[0]+"="+tpPtOcrValue[1]);
					}
				}
				
			}

		} catch (Exception e) {			
		}
			return gcMetrics;
	}
	
	/*
	 * sets top metrics
	 */
	public static void setTopJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics){
		
		try {
			
			if (allMetrics == null || allMetrics.isEmpty()) {
				return;
			}

			Map<String, List<String>> topMetrics = buildCPUMem(allMetrics);
			metrics.getValue().setCPUJSON(buildJSON(topMetrics.get("CPU"), Boolean.FALSE));
			metrics.getValue().setMemoryJSON(buildJSON(topMetrics.get("MEM"), Boolean.FALSE));

		} catch (Exception e) {
	
		}
	}
	
	/*
	 * builds top metrics
	 */
	public static Map<String, List<String>> buildCPUMem(List<String> allMetrics){
		Map<String, List<String>> topMetrics = new HashMap<String, List<String>>();
		
		try {
			
			for (String topMetric : allMetrics) {
				String[] metrics = topMetric.split("=");
				if(!metrics[1].equals("null")) {
					
					String[] top = metrics[1].split(";");
					for(String cpuMem : top) {
						String[] cpuMemValue = cpuMem.split(":");
						if(topMetrics.get(cpuMemValue[0]) == null) {
							topMetrics.put(cpuMemValue[0], new ArrayList<String>());
						}
						topMetrics.get(cpuMemValue[0]).add(metrics[0]+"="+cpuMemValue[1]);
					}	
				}				
			}

		} catch (Exception e) {
			
		}
			return topMetrics;
	}
	
	/*
	 * Builds JSON for TD
	 */
	
	public static String buildTDJSON(List<String> allMetrics) {
		
		StringBuilder builder = new StringBuilder();
		try {
			if (allMetrics == null || allMetrics.isEmpty()) {
				return builder.toString();
			}			
			 
			Map<ThreadState, List<String>> threadStates = buildThreadCount(allMetrics);

			SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
			Calendar cal = Calendar.getInstance();
			for (Map.Entry<ThreadState, List<String>> metric : threadStates.entrySet()) {
				StringBuilder dataSet = new StringBuilder();
				dataSet.append("{type:\"line\",")
				.append("name: \"" + metric.getKey() + "\",")
				.append("showInLegend: true,")
				.append("markerSize: 0,")
				.append("dataPoints: [");
				
				for(String stateCount : metric.getValue()) {					
					String[] stateAndCount = stateCount.split("=");
					
					cal.setTime(dateParser.parse(stateAndCount[0]));
					String dateString = new GraphDataFormatter().buildDateString(cal, null);			
					// The y value is the thread count text as stored, put into the output without
					// being parsed.
					dataSet.append("{ x: "+dateString+", y: "+stateAndCount[1]+" },");
				}
				dataSet.append("]},");
				builder.append(dataSet);
			}
			

		} catch (Exception e) {

			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}

		return builder.toString();
	}
	
	/**
	 * Maps the short state codes in thread-dump payloads to ThreadState lists of
	 * "timestamp=count". For example, "R:5;TW:3" adds "=5" to RUNNABLE and "=3" to TIMED_WAITING.
	 * Unknown codes are ignored.
	 */
	public static Map<ThreadState, List<String>> buildThreadCount(List<String> allMetrics){
		Map<ThreadState, List<String>> threadStatesCount = new HashMap<ThreadState, List<String>>();
		try {
			
			for (String metrics : allMetrics) {
				String[] threadStates = metrics.split("=");
				if(!threadStates[1].equals("null")) {
					
					String[] threadCountByStates = threadStates[1].split(";");
					for(String threadCountByState : threadCountByStates) {
						String[] stateCount = threadCountByState.split(":");
												
						// A pair such as "R:" splits into one token, because split drops the
						// trailing empty string, so it is skipped instead of throwing.
						if(stateCount.length == 1) {
							continue;
						}
		                switch (stateCount[0]) {

		                case "R":

		                    if (threadStatesCount.get(ThreadState.RUNNABLE) == null) {
		                    	threadStatesCount.put(ThreadState.RUNNABLE, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.RUNNABLE).add((threadStates[0]+"="+stateCount[1]));
		                    break;

		                case "TW":

		                    if (threadStatesCount.get(ThreadState.TIMED_WAITING) == null) {
		                    	threadStatesCount.put(ThreadState.TIMED_WAITING, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.TIMED_WAITING).add((threadStates[0]+"="+stateCount[1]));
		                    break;

		                case "W":

		                    if (threadStatesCount.get(ThreadState.WAITING) == null) {
		                    	threadStatesCount.put(ThreadState.WAITING, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.WAITING).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                case "B":

		                    if (threadStatesCount.get(ThreadState.BLOCKED) == null) {
		                    	threadStatesCount.put(ThreadState.BLOCKED, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.BLOCKED).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                case "N":

		                    if (threadStatesCount.get(ThreadState.NEW) == null) {
		                    	threadStatesCount.put(ThreadState.NEW, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.NEW).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                case "IN":

		                    if (threadStatesCount.get(ThreadState.IN_NATIVE) == null) {
		                    	threadStatesCount.put(ThreadState.IN_NATIVE, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.IN_NATIVE).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                case "T":

		                    if (threadStatesCount.get(ThreadState.TERMINATED) == null) {
		                    	threadStatesCount.put(ThreadState.TERMINATED, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.TERMINATED).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                case "UD":

		                    if (threadStatesCount.get(ThreadState.UNABLE_DETERMINE) == null) {
		                    	threadStatesCount.put(ThreadState.UNABLE_DETERMINE, new ArrayList<String>());
		                    }

		                    threadStatesCount.get(ThreadState.UNABLE_DETERMINE).add((threadStates[0]+"="+stateCount[1]));
		                    break;
		                default:
		                    break;
		            }
					}
				}				
			}			

		} catch (Exception e) {
			s_logger.error("Failed to build M3 TD metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}

		return threadStatesCount;
	}

	/*
	 * finds the preferred Format: uses the first valid Format
	 */
	public static BytesFormatter.Format preferredFormat(List<String> allMetrics) {

		for (String metric : allMetrics) {
			String[] metrics = metric.split("=");						
			if(metrics[1].contains("OCR:null") || metrics[1].equals("null")) {
				continue;
			}
			return BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]);
		}

		return null;
	}

	/*
	 * filters by same day time
	 */
	public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, String startTime, String endTime) {

		List<String> filteredContents = new ArrayList<String>();
		
		// Times are stored with hyphens, so they become colons before LocalTime.parse reads them.
		LocalTime start = LocalTime.parse(startTime.replace("-",":"));
		LocalTime end = LocalTime.parse(endTime.replace("-",":"));
	
		for (String metric : allMetrics) {

			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
				
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-",":"));
			if (metricTime.isBefore(start) || metricTime.isAfter(end)) {
				continue;
			}

			filteredContents.add(metric);
		}

		return filteredContents;
	}

	/*
	 * filters by start time
	 */
	public static List<String> filterRecordsByStartTime(List<String> allMetrics, String startTime) {

		List<String> filteredContents = new ArrayList<String>();
		
		LocalTime start = LocalTime.parse(startTime.replace("-",":"));
	
		for (String metric : allMetrics) {

			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
				
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-",":"));
			if (metricTime.isBefore(start)) {
				continue;
			}

			filteredContents.add(metric);
		}

		return filteredContents;
	}
	
	/*
	 * filters by end time
	 */
	public static List<String> filterRecordsByEndTime(List<String> allMetrics, String endTime) {

		List<String> filteredContents = new ArrayList<String>();
		
		LocalTime end = LocalTime.parse(endTime.replace("-",":"));
	
		for (String metric : allMetrics) {

			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
				
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-",":"));
			if (metricTime.isAfter(end)) {
				continue;
			}

			filteredContents.add(metric);
		}

		return filteredContents;
	}

	/*
	 * Builds the metrics from filtered files in storage
	 */
	public static Map<String, M3ReportResponse> buildMetrics(StoreMan storeMan, Map<String, List<String>> allFiles,
			String JVM, int pageNo, int limit) {

		Map<String, M3ReportResponse> response = new HashMap<String, M3ReportResponse>();
		try {
			// Keys come in HashMap order, so which keys land on a page depends on that order, not
			// on sorting.
			List<String> JVMs = new ArrayList<String>(allFiles.keySet());

			// Page n starts at (n-1)*limit; with pageNo 3 and limit 10 that is 20, and end is
			// capped at the key count, so a page past the last key reads nothing.
			int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
			int end = start + limit > JVMs.size() ? JVMs.size() : start + limit;
			String key;
			M3ReportResponse m3ReportResponse;
			for (int index = start; index < end; index++) {

				key = JVMs.get(index);

				for (String file : allFiles.get(key)) {
					if (file.contains("-m3-gc.txt")) {

						if (response.get(key) == null) {
							// A GC file seen first creates the entry with no top or thread-dump
							// maps.
							response.put(key, new M3ReportResponse(new HashMap<String, List<String>>(), null, null));
						}

						response.get(key).getGcMetrics().putAll(storeMan.readM3Metrics(file));
					} else if (JVM != null && file.contains("-macro-top.txt")) {

						if (response.get(key) == null) {
							// A top file seen first creates the entry with all three maps.
							response.put(key, new M3ReportResponse(new HashMap<String, List<String>>(),
									new HashMap<String, List<String>>(), new HashMap<String, List<String>>()));
						}
						// A map is created only when none exists, so top files accumulate through
						// putAll, as GC files do.
						if (response.get(key).getTopMetrics() == null) {
							response.get(key).setTopMetrics(new HashMap<String, List<String>>());
						}
						response.get(key).getTopMetrics().putAll(storeMan.readM3Metrics(file));
					} else if (JVM != null && file.contains("-m3-thread-dump.txt")) {

						if (response.get(key) == null) {
							// A thread-dump file seen first creates the entry without a top map,
							// so setAllMetricsJSON skips its thread data unless a top file for the
							// key is read as well.
							m3ReportResponse = new M3ReportResponse(new HashMap<String, List<String>>(), null, null);
							response.put(key, m3ReportResponse);
						}
						// As with top files, thread-dump files for a key accumulate in one
						// map; a GC file read after it still finds its map.
						if (response.get(key).getTdMetrics() == null) {
							response.get(key).setTdMetrics(new HashMap<String, List<String>>());
						}
						response.get(key).getTdMetrics().putAll(storeMan.readM3Metrics(file));
					}
				}
				
			}

		} catch (Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}

		return response;
	}

	/*
	 * Builds the metrics from filtered files in storage
	 */
	public static M3ReportResponse buildM3ReportResponse(StoreMan storeMan, List<String> allFiles) {

		M3ReportResponse response = new M3ReportResponse(new HashMap<String, List<String>>(), null, null) ;
				
		try {
	
			for (String file : allFiles) {

				if (file.contains("-m3-gc.txt")) {
					response.getGcMetrics().putAll(storeMan.readM3Metrics(file));
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}

		return response;
	}

	/*
	 * Prepares all file paths
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths,
			String filterToken) {

		Map<String, List<String>> allFiles = new HashMap<String, List<String>>();

		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);

			if (files == null || files.size() == 0) {
				continue;
			}

			for (String file : files) {

				String[] fileNameTokens = file.split("\\Q"+storeMan.getStorageHandler().separator()+"\\E");

				String[] fileTokens = fileNameTokens[fileNameTokens.length - 1].split("-");

				// A name with fewer than five "-" tokens throws here, and since this method has no
				// catch, the exception reaches the caller.
				String JVM = fileTokens[2] + "-" + fileTokens[4];

				if (allFiles.get(JVM) == null) {
					allFiles.put(JVM, new ArrayList<String>());
				}

				allFiles.get(JVM).add(file);
			}
		}

		return allFiles;
	}

	/*
	 * Prepares all file paths
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths,
			String filterToken, String startTime, String endTime) {

		Map<String, List<String>> allFiles = new HashMap<String, List<String>>();

		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);

			if (files == null || files.size() == 0) {
				continue;
			}

			for (String file : files) {

				String[] fileNameTokens = file.split("\\Q"+storeMan.getStorageHandler().separator()+"\\E");

				String[] fileTokens = fileNameTokens[fileNameTokens.length - 1].split("-");

				String JVM = fileTokens[2] + "-" + fileTokens[4];

				// Only the first file admitted for a key is checked. Once a key exists, every
				// later file for it is added even with no records in the window, while files
				// before the first match are dropped.
				if (allFiles.get(JVM) == null) {

					List<String> filteredMetrics = filterMetrics(storeMan.readM3Metrics(file), startTime, endTime);
					if(filteredMetrics == null || filteredMetrics.size()==0) {
						continue;
					}
								
					allFiles.put(JVM, new ArrayList<String>());

				}

				allFiles.get(JVM).add(file);
			}
		}

		return allFiles;
	}

	/*
	 * Builds the metrics from filtered files in storage
	 */
	public static List<Map<String, List<String>>> buildMetrics(StoreMan storeMan, List<String> allStoragePaths) {

		List<Map<String, List<String>>> metricsList = new ArrayList<Map<String, List<String>>>();

		try {
			for (String storagePath : allStoragePaths) {
				Map<String, List<String>> metrics = storeMan.readM3Metrics(storagePath);
				metricsList.add(metrics);
			}
		} catch (Exception e) {
			s_logger.error("Failed to m3 mertics: " + ExceptionUtil.getDetails(e));
		}

		return metricsList;
	}

}
