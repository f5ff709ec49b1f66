/*
 * Builds the dashboard's incident search result for one org. It collects leaf storage directories
 * inside a date window month by month, reads their searchable details, and keeps only the entries
 * that match any search word. The matches become Incident objects, which are sorted and tallied by
 * app, host and month. With no dates given, the window runs from midnight one month before today
 * to 23:59:59 today. Failures are logged, and the result returned may be empty or partly filled.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.fastthread.search.NLPEngine;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.IncidentStatsType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardRecentBuilder.class);
	
    /**
     * Pattern read only by the Calendar-based parseDateString; the LocalDateTime path expects ISO
     * date-time strings instead.
     */
    public static final String FORMAT = "yyyy-MM-dd";
	
    /**
     * Null org, search string and dates select the default org, the default one-month window and
     * no word filter.
     */
    public static IncidentsSearchResult process(StoreMan storeMan) {
    	return process(storeMan, null, null, null, null);
    }
    
    public static List<Incident> process(StoreMan storeMan, Org org) {
    	IncidentsSearchResult searchResult = process(storeMan, org, null, null, null);
    	return searchResult.getIncidents();
    }
    
    /**
     * The steps run in a fixed order: date filter, read details, word filter, convert to
     * incidents, sort, then statistics. An exception in any step leaves searchResult without
     * incidents or stats.
     */
    public static IncidentsSearchResult process(StoreMan storeMan, Org ou, String searchString, String startDateString, String endDateString) {
    	IncidentsSearchResult searchResult = new IncidentsSearchResult();
    	try {
        	
    		List<String> allStoragePaths = filterByDate1(storeMan, ou, startDateString, endDateString);		
        	// An empty data type is passed straight to IncidentsDetailsReader.read.
        	List<Searchable> searchableContent = computeSearchableContent(storeMan, allStoragePaths, "");
        	List<Searchable> searchMatches = search(searchableContent, searchString);
        	List<Incident> incidents = transformToIncidents(storeMan, searchMatches);
        		
        	// Sorts by Incident's natural ordering; the statistics built next do not depend on
        	// that order.
        	Collections.sort(incidents);
			searchResult.setIncidents(incidents);
        	
			SearchStats stats = buildSearchStatistics(incidents);
        	searchResult.setStats(stats);
        	
    	}catch(Exception e) {
    		s_logger.error("Failed to build search incidents result: "+ExceptionUtil.getDetails(e));
    	}
		return searchResult;
    }
    
    private static List<String> getStoragePathByStartEndIndex(List<String> allStoragePaths, int startIndex, int endIndex) {
		List<String> storagePaths = new ArrayList<>();
		for (; startIndex < endIndex; startIndex++) {
			storagePaths.add(allStoragePaths.get(startIndex));
		}
		return storagePaths;
	}
    
	/**
	 * Reads the searchable content for every given storage path through IncidentsDetailsReader.
	 */
	public static List<Searchable> computeSearchableContent(StoreMan storeMan, List<String> allStoragePaths, String dataType) {
		
		List<Searchable> searchableContents = IncidentsDetailsReader.read(storeMan, allStoragePaths, dataType);
		return searchableContents;
	}
	
    public static SearchStats buildSearchStatistics(List<Incident> incidents) {
    	SearchStats stats = new SearchStats();
    	try {
    		stats.setAppCountStats(buildStats(incidents, IncidentStatsType.APP));
    		stats.setHostCountStats(buildStats(incidents, IncidentStatsType.HOST));
    		stats.setMonthCountStats(buildStats(incidents, IncidentStatsType.MONTH));
	    	
    	}catch(Exception e) {
    		s_logger.error("Failed to build search statistics: "+ExceptionUtil.getDetails(e));
    	}
    	return stats;
    }
    
    /**
     * Counts incidents per value of the chosen field in a key-sorted TreeMap; for example, apps A,
     * B and A give {A=2, B=1}. A null key makes TreeMap throw, and the counts gathered up to that
     * point are returned.
     */
    public static Map<String, Integer> buildStats(List<Incident> incidents, IncidentStatsType statType) {
    	Map<String, Integer> stats = new TreeMap<String, Integer>();
    	try {
    		Iterator<Incident> itr = incidents.iterator();
    		while(itr.hasNext()) {
    			Incident incident = itr.next(); 
    			String key = incident.getData(statType);
    			Integer count = stats.get(key);
    			if(count==null) {
    				count=0;
    			}
    			stats.put(key, count+1);
    		}
    	}catch(Exception e) {
    		s_logger.error("Failed to build search statistics: "+ExceptionUtil.getDetails(e));
    	}
    	return stats;
    }

    /**
     * Null, empty or unfiltered input is returned as the same list object, not a copy.
     */
    public static List<Searchable> search(List<Searchable> searchableContents, String searchString) {
    	if(searchableContents==null || searchableContents.size()==0) {
    		return searchableContents;
    	}
    	if(!StringUtil.isValid(searchString)){
    		return searchableContents;
    	}
    	
    	List<Searchable> result = new ArrayList<Searchable>(searchableContents.size());
    	
		// The search string is split into words by NLPEngine with no match criteria, and an entry
		// matching any one word is kept.
		List<String> words = NLPEngine.process(searchString, MatchCriteria.NONE);
    	
    	//keep an entry when it contains any of the search words
    	for(Searchable searchable: searchableContents) {
    		// Skips entries equal to one already kept, so duplicates appear once in the result.
    		if(result.contains(searchable)) {
    			continue;
    		}
    		for(String word: words) {
    			if(searchable!=null && searchable.contains(word)) {
    				result.add(searchable);
    				break;
    			}
    		}    		
    	}
    	return result;
    }    
    
    private static List<String> filterByDate(StoreMan storeMan, Org org, String startDateString, String endDateString) {
		Calendar endDate = computeEndDate(endDateString);
		Calendar startDate = computeStartDate(startDateString, endDate);
    	
		YearMonth startYearMonth = YearMonth.buildYearMonth(startDate);
		YearMonth endYearMonth = YearMonth.buildYearMonth(endDate);

		List<YearMonth> searchMonths = YearMonth.getYearMonths(startDate, endDate);
		String ou = storeMan.defaultOU(org);
		
		List<String> allMonthsPaths = new ArrayList<String>();
		
		for(YearMonth yearMonth : searchMonths) {
			String parentDir = storeMan.getParentDir(ou, yearMonth, false);
			
			if(parentDir==null) {
				continue;
			}
			
			List<String> dirPaths = new ArrayList<String>();
			
			if(startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
			}else if(startYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
			}else if(endYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
			}
			else {
				storeMan.getLeafDirectories(parentDir, dirPaths);
			}
			allMonthsPaths.addAll(dirPaths);
		}
		
		return allMonthsPaths;
    }
    
    /**
     * Walks each month of the window. The start month keeps only leaves after the start and the
     * end month only leaves before the end; months in between keep all leaves, and a window inside
     * a single month is bounded on both sides. For a window from the 15th of one month to the 10th
     * of the month two later, that gives leaves after the 15th, all leaves, then leaves before the
     * 10th.
     */
    private static List<String> filterByDate1(StoreMan storeMan, Org org, String startDateString, String endDateString) {
		LocalDateTime endDate = computeEndDate1(endDateString);
		LocalDateTime startDate = computeStartDate1(startDateString, endDate);
    	
		YearMonth startYearMonth = YearMonth.buildYearMonth(startDate);
		YearMonth endYearMonth = YearMonth.buildYearMonth(endDate);

		List<YearMonth> searchMonths = YearMonth.getYearMonths(startDate, endDate);
		String ou = storeMan.defaultOU(org);
		
		List<String> allMonthsPaths = new ArrayList<String>();
		
		for(YearMonth yearMonth : searchMonths) {
			String parentDir = storeMan.getParentDir(ou, yearMonth, false);
			
			// Months with no parent directory in storage add no paths.
			if(parentDir==null) {
				continue;
			}
			
			List<String> dirPaths = new ArrayList<String>();
			
			if(startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
			}else if(startYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
			}else if(endYearMonth.equals(yearMonth)) {
				storeMan.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
			}
			else {
				storeMan.getLeafDirectories(parentDir, dirPaths);
			}
			allMonthsPaths.addAll(dirPaths);
		}
		
		return allMonthsPaths;
    } 
    
    private static Calendar computeEndDate(String endDateString) {
    	Calendar endDate = parseDateString(endDateString);
    	
    	if(endDate==null) {
    		endDate = Calendar.getInstance();
    	}
    	
    	return endDate;
    }
    
    //Default start date will be 1 month prior to the end date
	private static Calendar computeStartDate(String startDateString, Calendar endDate) {
		
		Calendar startDate = parseDateString(startDateString);
		
		if(startDate==null) {
			startDate = (Calendar) endDate.clone();
			startDate.add(Calendar.MONTH, -1);
			startDate.getTime();
		}
		
		return startDate;
	}    
    
	/**
	 * Parses "yyyy-MM-dd" into a Calendar at local midnight; returns null for null or unparseable
	 * input.
	 */
	public static Calendar parseDateString(String dateString) {
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(dateString));
			return cal;
		}
		catch(Exception e) {
			s_logger.error("Failed to parse Date string: "+dateString+", because: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}    
	//Copy of methods with Calendar changed to LocalDateTime
	private static LocalDateTime computeEndDate1(String endDateString) {
		
		// Any missing or unparseable value falls back to today at 23:59:59, so the whole current
		// day is included.
		LocalDateTime endDate = parseDateString1(endDateString);
		
		if(endDate==null) {
			endDate = java.time.LocalDateTime.parse(java.time.LocalDate.now() + "T23:59:59");
		}
		
		return endDate;
	}
	
	//Default start date will be the start of the day 1 month prior to the end date
	private static LocalDateTime computeStartDate1(String startDateString, LocalDateTime endDate) {
		LocalDateTime startDate = parseDateString1(startDateString);
		
		if(startDate==null) {
			// minusMonths clamps to the last valid day, so an end date on the 31st of March gives
			// a start on the last day of February.
			startDate = endDate.minusMonths(1);
			String month = startDate.getMonthValue()>9 ? String.valueOf(startDate.getMonthValue()) : "0"+startDate.getMonthValue();
			String day = startDate.getDayOfMonth()>9 ? String.valueOf(startDate.getDayOfMonth()) : "0"+startDate.getDayOfMonth();
			// Day and month are zero-padded so the rebuilt string is valid ISO; the time is reset
			// to 00:00:00 so the first day is covered in full.
			startDate = java.time.LocalDateTime.parse(startDate.getYear() + "-" + month + "-" + day + "T00:00:00");
		}
		
		return startDate;
	}
	
	/**
	 * Requires a full ISO date-time such as "2020-05-01T00:00:00"; a date-only string fails to
	 * parse, and this method returns null so the caller falls back to its default.
	 */
	public static LocalDateTime parseDateString1(String dateString) {
		
		try {
			LocalDateTime dateTime = java.time.LocalDateTime.parse(dateString);
			return dateTime;
		}
		catch(Exception e) {
			s_logger.error("Failed to parse Date string: "+dateString+", because: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Incidents whose getwww() is null are dropped, and the rest get the metadata and notes that
	 * were read for their path.
	 */
	private static List<Incident> transformToIncidents(StoreMan storeMan, List<Searchable> searchResults) {
    	
		List<Incident> incidents = new ArrayList<>();
    	if(searchResults==null || searchResults.isEmpty()) {
    		return incidents;
    	}
    	
    	for(Searchable searchResult : searchResults) {
    		Incident incident = storeMan.transformToIncident(searchResult.getStoragePath());
    		if(incident.getwww()==null) {
    			continue;
    		}
    		incident.setMetaData(searchResult.getMetaData());
    		incident.setNotes(searchResult.getNotes());
    		incidents.add(incident);
    	}
    	return incidents;    	
    }
}
