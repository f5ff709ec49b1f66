/*
 * Renders the dashboard's recent-incident panels as HTML strings and turns count maps into flat
 * comma-separated chart data. buildRecentIncidentPanels calls buildIncident for each incident,
 * which reads the incident's notes for the alert class, the error total from getErrorCount and the
 * tags, escapes host and app names, and formats the date with getMonthName and buildAbsoluteTime.
 * A failure inside one panel is logged and yields an empty panel, so the remaining incidents still
 * render. buildStatsJSArray ranks counts with sortByDesc before folding the tail into an Others
 * entry.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.ui.TagServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentHTMLBuilder
{
    private static final Logger s_logger = LogManager.getLogger( DashboardRecentHTMLBuilder.class );
    public static String buildErrorIndicator()
    {
    	return "\t<div class=\"errorCircle\">\n "
    			+ "\t\t<div class=\"circle\" style=\"animation-delay: -1s\"></div>\n"
    			+ "\t\t<div class=\"circle\" style=\"animation-delay: 0s\"></div>\n"
    			+ "\t</div>\n";
    }

    /**
     * Requires non-null notes; buildIncident checks this before calling. Sums only the non-null
     * counters and only when the notes flag an app error, e.g. gc 2, td null, heap 3 gives 5.
     */
    public static int getErrorCount(Incident incident)
    {
    	int errorCount = 0;
    	if(incident.getNotes().isAppError())
    	{
    		if(incident.getNotes().getGcError() != null)
    			errorCount += incident.getNotes().getGcError();
    		if(incident.getNotes().getTdError() != null)
    			errorCount += incident.getNotes().getTdError();
    		if(incident.getNotes().getHeapError() != null)
    			errorCount += incident.getNotes().getHeapError();
    	}
    	return errorCount;
    }
    
    public static StringBuilder buildIncident(Incident incident)
    {
    	try 
    	{
	    	String hasAlert = "";
	    	int errorCount = 0;
	    	// With no notes the panel renders with no alert class and zero errors rather than
	    	// failing.
	    	if(incident.getNotes() != null)
	    	{
	    		hasAlert = incident.getNotes().isAppError() ? "has-alert" : "";
	    		errorCount = getErrorCount(incident);
	    	}
	
	        // Host and app names pass through escapeHtml before insertion; the error total feeds
	        // the monitor widget against a fixed maximum of 100.
	        return new StringBuilder().append("<div class=\"box box-report "+hasAlert+"\">\n")
			        							.append("\t<div class=\"util-monitor-container\">")
			        							.append("\t\t<div class=\"util-monitor-trigger\" data-util=\""+errorCount+"\" data-util-max=\"100\" data-text=\"ERRORS\"></div>\n")
			        							.append("\t</div>")
			        							.append("\t<div class=\"info-content\">\n")
			        								.append("\t\t<p class=\"host tooltip-trigger\">\n")
			        								.append("\t\t\t<span class=\"icon-container\"></span>\n")
							        					.append(escapeHtml(incident.hostName()))
							        					.append("\t\t</p>\n")
							        				.append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Device IP address</span>\n")
							    					.append("\t\t<p class=\"app tooltip-trigger\">\n")
							    					.append("\t\t\t<span class=\"icon-container\"></span>\n")
							    						.append(escapeHtml(incident.appName()))
							    						.append("\t\t</p>\n")
											        .append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Application name</span>\n")
							    						.append("\t\t<p class=\"time\">"+incident.www.dd +" " + getMonthName(incident.www.mm)+" "+incident.www.yy+", "+buildAbsoluteTime(incident.www.ts)+"</p>\n")
							    		        .append("\t</div>")
						        .append("\t<ul class=\"tags-container\">")
					    			.append(TagServlet.buildHTMLTags(incident.getNotes() != null ? incident.getNotes().getTags() : "", false))
					    		.append("\t</ul>")
				        .append("\t<a class=\"btn btn-transparent btn-report btn-rounded\" href='"+incident.getIncidentURL()+"' target='_blank'>See Report</a>")
		 		        .append("</div>");       
		}catch(Exception e) 
    	{
    		// Returning an empty builder lets buildRecentIncidentPanels keep appending the other
    		// incidents after one bad record, such as an out-of-range month.
    		s_logger.error("Failed to build Recent Incident: " + ExceptionUtil.getDetails(e));
    		return new StringBuilder();
    	}
		
    }
    
    /**
     * Null passes through as null. Replaces the five markup-significant characters one by one, so
     * "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text)
    {
    	if (text == null)
    		return null;
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++)
    	{
    		char c = text.charAt(i);
    		switch (c)
    		{
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    public static String buildRecentIncidentPanels(List<Incident> incidents)
    {
    	StringBuilder sb = new StringBuilder();
    	// An empty list produces the literal marker "noData" instead of markup, which the page can
    	// test for.
    	if(incidents.isEmpty()){
            sb.append("noData");
        }
        try
        {
	    	for (int i=0; i<incidents.size(); i++)	
	    		sb.append(buildIncident(incidents.get(i)));
    	}catch(Exception e)
    	{
    		s_logger.error("Failed to build incidents: " + ExceptionUtil.getDetails(e));
    	} 
        
        return sb.toString();
    }
    
    public static String buildAbsoluteTime(String TimeStamp)
    {
    	try {
	    	StringBuilder absoluteTime = new StringBuilder();
	    	// Expects the hour and minute as the first two dash-separated fields. "14-05" gives
	    	// 02:05pm, "12-10" gives 12:10pm, and "00-30" keeps hour 0 and gives 00:30am.
	    	String[] time = TimeStamp.split("-");
	    	int hours = Integer.valueOf(time[0]);
	    	String ampm = (hours < 12) ? "am" : "pm";
	    	hours = (hours > 12) ? (hours - 12) : hours;
	    	String hoursString = (hours < 10) ? "0"+hours : String.valueOf(hours);
	    	absoluteTime.append(hoursString).append(":").append(time[1]).append("").append(ampm);
	    	return absoluteTime.toString();
    	}catch(Exception e)
    	{
    		s_logger.error("Failed to buildAbsoluteTime: " + ExceptionUtil.getDetails(e));
    		// Any parse or index failure yields an empty time, so the date line still renders.
    		return "";
    	}
    }
    
    public static String getMonthName(String month)
    {
    	// Index 0 is padding so month numbers map directly; "03" parses to 3 and gives Mar.
    	String[] months = {"","Jan","Feb","Mar","Apr","May", "Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    	return months[Integer.valueOf(month)];
    }
    
    public static String buildStatsJSArray(Map<String,Integer> countStats,  Boolean isStat)
    {
    	StringBuilder sb = new StringBuilder();
    	int count =0; int otherstatCount =0;
    	// Output is a flat key,value list with a trailing comma after each ranked entry. With
    	// seven entries valued 10, 9, 8, 7, 6, 2, 1, the first five are listed and Others,3 is
    	// appended.
    	if(isStat) {  
    		countStats = sortByDesc(countStats);
    		// top five entries are listed, the rest are summed up as "Others"
    		for ( Map.Entry<String,Integer> stats : countStats.entrySet()) 
    		{
    			if(++count > 5)
    				otherstatCount+=stats.getValue();
    			else
    				sb.append(stats.getKey()+","+stats.getValue()+",");
    		}
    		if(otherstatCount>0) 
    			sb.append("Others,"+otherstatCount); 
    	}else {
    		// Without ranking, entries appear in the map's own iteration order and nothing is
    		// grouped.
    		for ( Map.Entry<String,Integer> stats : countStats.entrySet()) 
    			sb.append(stats.getKey()+","+stats.getValue()+",");
    			
    	}
        return  sb.toString();
    }

    public static LinkedHashMap<String, Integer> sortByDesc(Map<String, Integer> countStats ) {
        // A LinkedHashMap is needed so the descending order produced by the stream survives
        // iteration in buildStatsJSArray.
        LinkedHashMap<String, Integer> reverseSortedMap = new LinkedHashMap<String, Integer>();
        countStats.entrySet()
            .stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .forEachOrdered(x -> {
				Integer put = reverseSortedMap.put(x.getKey(), x.getValue());
			});
		return reverseSortedMap;
    }
}
