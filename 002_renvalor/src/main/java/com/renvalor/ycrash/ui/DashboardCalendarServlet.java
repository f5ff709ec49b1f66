/*
 * Serves dashboard calendar data as JSON: doProcess reads the year, month, date, page, search and
 * data type parameters, loads the month's incidents grouped by day key through
 * DashboardCalendarBuilder, and renders them as HTML table rows for a month grid. For the
 * "calendar" page it also adds incident totals and licence usage figures, using LLCFilter and
 * IncidentTracker. buildCalendar and buildM3Calendar lay out the same grid: day() gives the
 * weekday of the 1st, and buildCalendarKey builds the key used to look up each day's entries. Cell
 * contents come from the anchor, tooltip and URL-list builders, with text passed through the two
 * encoders. The counting helpers further down work on incident lists and are not called by
 * doProcess.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardCalendarServlet extends HttpServlet 
{
	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarServlet.class);
	
	/**
	 * Request parameter names; YEAR is also reused as a JSON key in the response, and the day
	 * parameter is sent as "date", not "day".
	 */
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "date";
	public static final String SEARCH_STRING = "searchString";
	public static final String PAGE = "page";
	/**
	 * Page value that selects the full dashboard calendar; any other page value gets the
	 * picker-style grid in both doProcess and buildCalendar.
	 */
	public static final String CALENDAR = "calendar";
	public static final String M3 = "m3";

	/**
	 * Fixed HTML span fragments that the cell builders join around escaped incident names.
	 */
	public static final String SPAN_COMPARE_START = "<span class = \"compare-incident\">";
	public static final String SPAN_COMPARE_END = "</span>";
	public static final String SPAN_CALENDAR_START = "<span class = \"calendar-incident\">";
	public static final String SPAN_CALENDAR_ELLIPSIS_START = "<span class = \"calendar-incident tooltip-trigger\">";
	public static final String SPAN_END = "</span>";
	/**
	 * Message returned as analysisMessage when the incident limit is -1.
	 */
	public static final String UNLIMITED_LICENSE = "Unlimited Incidents Available";
	
    /**
     * GET and POST are handled the same way, so form posts and query-string requests give the same
     * JSON.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
    {
    	doProcess(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
    	doProcess(request, response);
    }

	/**
	 * If parsing or building fails, the error is logged and a 500 is sent only when nothing has
	 * been committed yet. A non-numeric year, month or date parameter raises NumberFormatException
	 * and also ends in that 500.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		try 
		{
			// A missing or invalid parameter becomes 0. Today's date is used only when all three
			// are 0, so a request with just a year keeps month 0.
			int year = StringUtil.isValid(request.getParameter(YEAR)) ? Integer.parseInt(request.getParameter(YEAR)) : 0;
			int month = StringUtil.isValid(request.getParameter(MONTH)) ? Integer.parseInt(request.getParameter(MONTH)) : 0;
			int day = StringUtil.isValid(request.getParameter(DAY)) ? Integer.parseInt(request.getParameter(DAY)) : 0;
			String searchString = request.getParameter(SEARCH_STRING);
			// Null is mapped to "" because switching on a null String would throw a
			// NullPointerException.
			String page = request.getParameter(PAGE) == null ? "" : request.getParameter(PAGE);
			String dataType = request.getParameter("dataType");
			StoreMan storeMan = StoreMan.getInstance(request);
			
			if(year == 0 && month == 0 && day == 0)
			{
				Date currentdate = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(currentdate);
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			
			// A non-blank search string overrides whatever dataType the client sent.
			if(StringUtil.isValid(searchString))
			{
				dataType = "search";
			}
			
			Org org = CloudUtil.getOrg(request);
			String ou = request.getParameter("ou");
			
			YearMonth ym = new YearMonth(year, month);		
			// Both limits start at -1, which means "no limit" unless findICAndAC replaces them.
			AtomicInteger IC = new AtomicInteger(-1);
			AtomicInteger AC = new AtomicInteger(-1);
			JSONObject result = new JSONObject();
			result.put(YEAR, year);
			
			// "calendar" builds the full dashboard; every other page value, including "", builds a
			// date-picker grid whose element ids are prefixed with the page value.
			switch (page) 
			{
			case CALENDAR:
			{
				Map<String, List<Incident>> map = DashboardCalendarBuilder.process(org, ou, ym, searchString, dataType);
				// The tracker path is built from the OU computed by YCReceiverServlet, not from
				// the ou parameter read above.
				String path = buildITPath(storeMan, ym, request);
				IncidentTracker incTracker = IncidentTracker.getIC(request, path);
				List<Incident> allIncidents = getAllIncidents(map);
				LLCFilter filter = new LLCFilter();
				filter.findICAndAC(request, IC, AC);
				
				if("calendar".equals(dataType) || "search".equals(dataType))
				{
					String jsonCalendar = buildCalendar(storeMan, month, year, map, page);
					result.put(CALENDAR, jsonCalendar);
					result.put("totalIncidents", allIncidents.size());					
					if(IC.get() != -1)
					{
						// The ratio of incidents to limit goes through DataFormatter.decimalFormat
						// and is then scaled by 100. For example, 25 incidents against a limit of
						// 100 gives a ratio of 0.25, about 25.
						result.put("incidentsUsagePercent", DataFormatter.decimalFormat((float)allIncidents.size()/IC.get()) * 100);
					}
					else
					{
						result.put("incidentsUsagePercent", 100);
						result.put("analysisMessage", UNLIMITED_LICENSE);
					}
					result.put("JC", incTracker.getJC());
					result.put("DC", incTracker.getDC());
					// The flash message shows only when a limit exists and the tracker's count has
					// reached it.
					result.put("showFlashMsg", IC.get() != -1 ? incTracker.getIC() >= IC.get() : false);
				}
				else
				{
					result.put("totalIncidents", allIncidents.size());
				}
			}
			break;
			default:
			{
				// The picker ignores search and data type and always loads the whole month.
				Map<String, List<Incident>> incidents = DashboardCalendarBuilder.process(org, ou, ym, "", "");
				String datePicker = buildCalendar(storeMan, month, year, incidents, page);
				result.put(CALENDAR, datePicker);
			}
			break;
		    }  
			
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to build calendar: " + ExceptionUtil.getDetails(e));
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * Builds root/ou/year/month with the store's separator, so the path matches the storage layout
	 * of that OU and month. When the request yields no valid OU, the org's default OU is used.
	 */
	public static String buildITPath(final StoreMan storeMan, YearMonth ym, HttpServletRequest request)  
	{
        String ou = YCReceiverServlet.computeOU(request);
        if (!StringUtil.isValid(ou)) 
        {
            ou = storeMan.defaultOU(CloudUtil.getOrg(request));
        }
        return new StringBuilder(storeMan.getStorageHandler().ycRootDir()).append(storeMan.separator()).append(ou)
        .append(storeMan.separator()).append(ym.getYear())
        .append(storeMan.separator()).append(ym.getMonthAsString()).toString();
	}
	
	/**
	 * Flattens the per-day lists into one list in the map's key order. If any value is null,
	 * addAll throws, and the method logs the error and returns null.
	 */
	public static List<Incident> getAllIncidents(Map<String, List<Incident>> map)
	{
		try 
		{
			Iterator<String> iterator = map.keySet().iterator();
			List<Incident> allIncidents = new ArrayList<Incident>();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				allIncidents.addAll(map.get(key));
			}
			return allIncidents;
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getAllIncidents: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * The name is the app name, or the device name when there is none. When computeReportName
	 * returns null, an empty builder is returned. Names over 12 characters are cut to their first
	 * 10 plus "...", so "inventory-service" shows as "inventory-"; in tooltip mode the full name
	 * goes into a separate tooltip span. isRightPanel adds the host name and the tag list.
	 */
	protected static StringBuilder buildAnchorTag(Incident incident, String textColor, boolean isRightPanel, boolean isTooltip)
	{
		String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
    	StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
    	String tooltip = "<span class=\"calendar-incident-tooltip tooltip\" data-p=\"bottom-start\" data-o-s=\"0\" data-o-d=\"9\" style=\"\">" + encodeForHtmlAttribute(name) + "</span>";
    	StringBuilder builder = new StringBuilder();
    	if(reportName != null)
    	{
    		builder.append("<li class='" + textColor + "'>")
    		.append("<a class='appNameEE' href='" + incident.getIncidentURL() + "' target=\"_blank\">")
    		.append(isTooltip ? (name.length() > 12 ? SPAN_CALENDAR_ELLIPSIS_START : SPAN_CALENDAR_START) : "")
    		.append(isTooltip ? (name.length() > 12 ? encodeForHtmlAttribute(name.substring(0, 10)) + "..." + SPAN_END + tooltip : encodeForHtmlAttribute(name) + SPAN_END) : (name.length() > 12 ? encodeForHtmlAttribute(name.substring(0, 10)) + "..." : encodeForHtmlAttribute(name))).append(isRightPanel ? "<p class=\"hostName\">" + encodeForHtmlAttribute(DashboardCalendarHTMLBuilder.computeDeviceName(incident)) + "</p>" : "")
            .append(isRightPanel ? "<ul class=\"tags-container\">" + TagServlet.buildHTMLTags(incident.getNotes() != null ? incident.getNotes().getTags() : "", false) + "</ul>" : "")
            .append("<span class=\"time\">" + DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts) + "</span>")
    		.append("</a>")
    		.append(SPAN_END)
    		.append("</li>");
    	}
		return builder;
	}
	
    /**
     * Duplicate hosts are dropped through a HashSet, so link order is not the input order. Each
     * link carries dir plus the file separator plus the host, base64-encoded, as the p parameter.
     * Host labels over 14 characters show their first 11 plus "...".
     */
    protected static StringBuilder buildAnchorTag(List<String> hosts, String dir)
	{
    	StringBuilder builder = new StringBuilder();
    	Set<String> uniqueHost = new HashSet<String>(hosts);
    	for(String host : uniqueHost)
		{
    		builder.append("<span>")
            .append("<p>")
            .append("<a class='appNameEE' href='yc-m3-action-history.jsp?p=" + CodecUtil.base64Encode(dir + File.separator + host) + "' " + "style='font-size:20px; text-decoration:underline;' target=\"_blank\">")
            .append(encodeForHtmlAttribute(host.length() > 14 ? host.substring(0, 11) + "..." : host))
            .append("</a>").append("</p>")
            .append("</span>");
		}
    	return builder;
	}
	
	/**
	 * Counts how often each host occurs; for example, [a, b, a] gives a=2 and b=1. A null or empty
	 * list, or a failure, returns null instead of an empty map.
	 */
	protected static Map<String, AtomicInteger> getHostsCount(List<String> hosts)
	{
		if(hosts == null || hosts.isEmpty())
		{
			return null;
		}
		
		try 
		{
			Map<String, AtomicInteger> map = new HashMap<String, AtomicInteger>();
			for(String host : hosts)
			{
				AtomicInteger count = map.get(host);
				if(count == null)
				{
					count = new AtomicInteger(0);
					map.put(host, count);
				}
				count.incrementAndGet();
			}
			return map;
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to compute getHostsCount: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	
	/**
	 * Each entry calls setURL with the incident URL and the JS-escaped id, which is the page value
	 * from buildCalendar. Entries are red when isAppError holds, and incidents without a report
	 * name are skipped.
	 */
	protected static StringBuilder buildIncidentURLs(List<Incident> incidents, String id)
	{
    	StringBuilder builder = new StringBuilder();
    	
    	for (Incident incident : incidents)
    	{
        	String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
        	String errorColor = isAppError(incident) ? "red" : "";
        	StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
        	String tooltip = "<span class=\"tooltip\" role=\"tooltip\">" + encodeForHtmlAttribute(name) + "</span>";
        	if(reportName != null)
        	{
        		builder.append("<li class=\""+errorColor+"\" onclick=\"setURL('" + incident.getIncidentURL() + "', '" + encodeForJsString(id) + "')\">")
                .append("<span class=\"time\">" + DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts) + "</span>")
        		.append("<span>")
        		.append("<p class='appNameEE' aria-describedby=\"tooltip\">")
        		.append("<span class=\"compare-incident has-overflow-tooltip\">").append(encodeForHtmlAttribute(name)).append(SPAN_COMPARE_END + tooltip).append("</p>")
        		.append("</span>")
        		.append("</li>");
        	}
    	}
    	
    	return builder;
	}
	
	
	/**
	 * Joins the plain, non-tooltip anchor of each incident with a break; this fills the hover list
	 * in calendar cells.
	 */
	protected static String buildTooltipContent(List<Incident> incidents)
	{
		StringBuilder tooltipContent = new StringBuilder();
		for(Incident incident : incidents)
		{
			String errorColor = isAppError(incident) ? "red" : "";
			tooltipContent.append(buildAnchorTag(incident, errorColor, false, false) + "<br/>");
			
		}
		return tooltipContent.toString();
	}
	
	/**
	 * A missing incident or missing notes counts as not an error, and so does any exception raised
	 * while reading the flag.
	 */
	protected static boolean isAppError(Incident incident)
	{
		try 
		{
			if(incident == null || incident.getNotes() == null)
			{
				return Boolean.FALSE;
			}
			else
			{
				return incident.getNotes().isAppError();
			}
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to compute isAppError: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	
	/**
	 * Zero-pads month and day, so (2024, 3, 7) gives "2024-03-07". Both grid builders look up
	 * their maps with this key, so the map keys must use the same form.
	 */
	public static String buildCalendarKey(int year, int month, int day)
	{
		String monthString = month < 10 ? "0" + month : String.valueOf(month);
		String dayString = day < 10 ? "0" + day : String.valueOf(day);
		return "" + year + "-" + monthString + "-" + dayString;
	}
	
    /**
     * month is 1-based; index 0 of days is a filler so that days[month] works directly. Day cells
     * are appended into one or more table rows, and callers supply the surrounding table.
     */
    public static String buildCalendar(StoreMan storeMan, int month, int year, Map<String, List<Incident>> map, String page)
    {
    	StringBuilder sb = new StringBuilder();
        int d, i, row = 1, counter = 0, linkSize = 0;
        int days[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
		"Aug", "Sep", "Oct", "Nov", "Dec" };
        if(month == 2 && isLeapYear(year))
        		{
        			days[month] = 29;
        		}
        
        // Weekday of the 1st, with 0 for Sunday, is how many blank cells come before day 1.
        d = day(month, 1, year);
        Date date = new Date();
        
        boolean isCurrentMonthYear = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, hence the +1 before comparing with the 1-based month.
        if(month == currentMonth+1 && year == currentYear)
        {
        	isCurrentMonthYear = true;
        }
        
        // First week
        sb.append("<tr>");
        for(i = 0; i < d; i++)
        {
        	sb.append("<td> </td>");
        }
        for(i = 1; i <= days[month]; i++)
        {
			String key = buildCalendarKey(year, month, i);
			List<Incident> incidents = map.get(key);
            if(incidents != null)
            {
            	linkSize = incidents.size();
            }
            else
            {
            	linkSize = 0;
            }
            
            // for column minus to exclude the last TD width 
            if(row >= 5)
            {
            	counter++;
            }
			if (linkSize > 0) 
			{
				switch (page) 
				{
				case CALENDAR: 
				{
					// The "today" class uses Date.getDate(), the day of the current month, so it
					// is applied only when the shown month is the current one.
					sb.append("<td class=\"event " + ((date.getDate() == i && isCurrentMonthYear) ? "today" : "") + "\""
							+ " onclick=\"buildTimeline(" + year + "," + month + "," + i + ",'"+CALENDAR+"', this);\">")
					   .append("<span class=\"day\">" + i + "</span>")
					   .append("<p class=\"incident-count\"> \n")
					   .append("<span>" + linkSize + "</span>")
					   .append(linkSize > 1 ? " incidents" : " incident").append("</p>");

					   // The hover list with every incident is added only for local storage, so
					   // remote stores show just the count.
					   if (!storeMan.isRemoteStorage()) {
						   sb.append("<div class=\"incidents-hover\"> \n").append("<ul class=\"incident-list\"> \n")
						   .append(buildTooltipContent(incidents)).append("</ul> \n").append(" </div> \n");
					   }
					   sb.append("</td> \n");
				}
					break;

				default: {
					// Hover ids take the form page-incidents-hover plus the day, which lets
					// several pickers on one page stay apart.
					sb.append("<td class=\"event\"" + " onclick=\"showURL(event, '" + i + "', '" + encodeForJsString(page) + "');\">")
						.append("<span class=\"days\">" + i + "</span>").append("<div class='dots'></div>")
						.append("<div class=\"incidents-hover\" id='"+encodeForHtmlAttribute(page)+"-incidents-hover" + i + "'> \n")
						.append("<div class=\"incident-list-container\">").append("<ul class=\"incident-list\"> \n")
						.append("<li>Incidents</li>")
						.append(buildIncidentURLs(incidents, page))
						.append("</ul> \n").append(" </div> \n").append(" </div> \n").append("</td> \n");
				}
					break;

				}

			} 
			else 
			{
				// Days without incidents still call buildTimeline for the calendar page, whatever
				// page asked.
				sb.append("<td class=\"" + ((date.getDate() == i && isCurrentMonthYear) ? "today" : "") +"\""+ 
				" onclick=\"buildTimeline(" + year + "," + month + "," + i + ",'"+CALENDAR+"', this);\">")
				.append("<span class=\"day\">" + i + "</span>").append("</td>");
			}
            // A row closes after each Saturday, when (i + d) is a multiple of 7. For January 2024,
            // d is 1, so the first row ends at day 6.
            if(((i + d) % 7 == 0) || (i == days[month]))
            {
                if(i == days[month])
                {
                	if(counter!=0)
                	{
                		// Padding example for January 2024: row 5 holds days 28 to 31, so counter
                		// is 4 and 3 empty cells finish the row. A month that ends on a Saturday
                		// gets counter 7 and no padding.
                		for(int k = 0; k < (7-counter); k++)
                		{
                			sb.append("<td></td>");
                		}
                	}
                	sb.append("</tr>");
                		
                }
                else
                {
                	// On entering a 6th row, counter restarts so that only that row's cells are
                	// counted.
                	if(++row>5){
						counter = 0;
					}
                    sb.append("</tr> \n <tr>");	
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Uses the same grid layout as buildCalendar, but each day maps to a set of node names. Cells
     * show the node count and a label such as "7 Mar", and every cell calls buildTimeline with
     * just the date.
     */
    public static String buildM3Calendar(int month, int year, Map<String, Set<String>> map)
    {
    	StringBuilder sb = new StringBuilder();
        int d, i, row = 1, counter = 0, linkSize = 0;
        int days[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul","Aug", "Sep", "Oct", "Nov", "Dec" };
        if(month == 2 && isLeapYear(year))
        {
        	days[month] = 29;
        }
        
        d = day(month, 1, year);
        sb.append("<tr>");
        for(i = 0; i < d; i++)
        {
        	sb.append("<td> </td>");
        }
        for(i = 1; i <= days[month]; i++)
        {
        	
			String key = buildCalendarKey(year, month, i);
			Set<String> nodes = map.get(key);

            if(nodes != null)
            {
            	linkSize = nodes.size();
            }
            else
            {
            	linkSize = 0;
            }
            
            // for column minus to exclude the last TD width 
            if(row >= 5)
            {
            	counter++;
            }
			if (linkSize > 0) 
			{
					String anchorTag = "<td class=\"event\" onclick=\"buildTimeline(" + year + "," + month + "," + i + ");\">";
					sb.append(anchorTag)
					.append(i + " " + months[month - 1])
					.append("<p class=\"incident-count\"> \n")
					.append("<span>" + nodes.size() + "</span>")
					.append(nodes.size() > 1 ? " nodes" : " node").append("</p>")
					.append("\n </td> \n");

			} else {
				sb.append("<td onclick=\"buildTimeline("+ year + "," + month + "," + i+ ");\">").append(i).append("</td>");
			}
            if(((i + d) % 7 == 0) || (i == days[month]))
            {
                if(i == days[month])
                {
                	if(counter!=0)
                	{
                		for(int k = 0; k < (7-counter); k++)
                		{
                			sb.append("<td></td>");
                		}
                	}
                	sb.append("</tr>");
                }
                else
                {
                	if(++row>5){
						counter = 0;
					}
                    sb.append("</tr> \n <tr>");	
                }
            }
        }
        return sb.toString();    
    }
    
   
    private static String encodeForJsString(String value)
    {
    	if(value == null)
    	{
    		return "";
    	}
    	StringBuilder out = new StringBuilder(value.length());
    	for(int j = 0; j < value.length(); j++)
    	{
    		char c = value.charAt(j);
    		if(Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '_' || c == '.')
    		{
    			out.append(c);
    		}
    		else
    		{
    			out.append(String.format("\\u%04x", (int) c));
    		}
    	}
    	return out.toString();
    }
    
    /**
     * '&' is replaced first so that the entities added afterwards are not escaped a second time;
     * for example, "<b>" becomes "&lt;b&gt;". Null gives "".
     */
    private static String encodeForHtmlAttribute(String value)
    {
    	if(value == null)
    	{
    		return "";
    	}
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * Weekday of a Gregorian date, with 0 for Sunday. January and February are treated as months
     * 13 and 14 of the previous year. For 1 Jan 2024: y=2023, x=2513, m=11, so (1+2513+28)%7 = 1,
     * which is Monday.
     */
    public static int day(int month, int day, int year)
    {
        int y = year - (14 - month) / 12;
        int x = y + y/4 - y/100 + y/400;
        int m = month + 12 * ((14 - month) / 12) - 2;
        int d = (day + x + (31*m)/12) % 7;
        return d;
    }
    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    public static boolean isLeapYear(int year)
    {
        if (year % 4 == 0) {
            if (year % 100 == 0) {

                // year is divisible by 400,
                // hence the year is a leap year
                if (year % 400 == 0)
                    return true;
                else
                    return false;
            }
            else
                return true;
        }
        else
            return false;
    }
    
    /**
     * True as soon as one incident has notes; a null or empty list gives false.
     */
    public static boolean isNotesExists(List<Incident> incidents)
    {
    	if(incidents == null)
    	{
    		return false;
    	}
    	else
    	{
    		for(Incident incident : incidents)
        	{
    			if(incident.getNotes() != null)
    			{
    				return true;
    			}
        	}
    		
    		return false;
    	}
    }
    
    
    /**
     * Produces one {label, y} pair per map key, where y is that key's incident count; array order
     * follows the map's iteration order.
     */
    public static JSONArray buildIncidentOverviewJSON(Map<String, List<Incident>> incidents)
    {
    	JSONArray array = new JSONArray();
    	
    	for(Map.Entry<String, List<Incident>> incident : incidents.entrySet())
    	{
    		array.put(new JSONObject().put("label", incident.getKey()).put("y", incident.getValue().size()));
    	}
    	return array;
    }
    
    public static String buildAgentOverviewJSON()
    {
    	StringBuilder builder = new StringBuilder();
    	return builder.toString();
    }
    
    /**
     * Returns "N/A" when no incident has notes, a null list included, so "no data" can be told
     * apart from zero errors. Otherwise it returns the number of incidents flagged as app errors,
     * as text.
     */
    public static String getErrorReportsCount(List<Incident> incidents)
    {
        int errorCount = 0;
		
		try 
		{
			if(!isNotesExists(incidents))
	        {
	        	return "N/A";
	        }
			
	        for(Incident incident : incidents)
	        {
	        	if(incident.getNotes() != null && incident.getNotes().isAppError())
	        	{
	        		errorCount++;
	        	}
	        }
	        
	        return String.valueOf (errorCount);
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getErrorReportsCount: " + ExceptionUtil.getDetails(e));
		}
		return String.valueOf (errorCount);
    }
    
    /**
     * Counts distinct app names, with a null name counted once. A null list throws inside the try,
     * so the method returns 0.
     */
    public static int getAppCount(List<Incident> incidents)
    {
    	try 
		{
        	Set<String> apps = new HashSet<String>();
	        for(Incident incident : incidents)
	        {
	        	apps.add(incident.appName());
	        }
	        return apps.size();
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getAppCount: " + ExceptionUtil.getDetails(e));
		}
        return 0;
    }
    
    /**
     * Counts distinct host names the same way; a null list likewise gives 0.
     */
    public static int getDeviceCount(List<Incident> incidents)
    {
		try 
		{
        	Set<String> devices = new HashSet<String>();
	        for(Incident incident : incidents)
	        {
	        	devices.add(incident.hostName());
	        }
	        
	        return devices.size();
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getDevicesCount: " + ExceptionUtil.getDetails(e));
		}
        return 0;
    }
    
    /**
     * Sums GC error counts, but only for incidents flagged as app errors; null counts are skipped.
     * If an exception occurs partway, the sum reached so far is returned.
     */
    public static int getGCErrorCount(List<Incident> incidents)
    {
        int gcErrorCount = 0;
		
		try 
		{
	        for(Incident incident : incidents)
	        {
	        	if(incident.getNotes() != null)
	        	{
		        	if(incident.getNotes().isAppError() && incident.getNotes().getGcError() != null)
		        	{
		        		gcErrorCount += incident.getNotes().getGcError();
		        	}
	        	}
	        }
	        
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getGCErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return gcErrorCount;
    }
    
    /**
     * Same summing rule as the GC count, applied to the thread dump error counts.
     */
    public static int getTdErrorCount(List<Incident> incidents)
    {
        int tdErrorCount = 0;
		
		try 
		{
	        for(Incident incident : incidents)
	        {
	        	if(incident.getNotes() != null)
	        	{
		        	if(incident.getNotes().isAppError() && incident.getNotes().getTdError() != null)
		        	{
		        		tdErrorCount += incident.getNotes().getTdError();
		        	}
	        	}
	        }
	        
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getTdErrorCount: " + ExceptionUtil.getDetails(e));
		}
		
		return tdErrorCount;
    }
    /**
     * Same summing rule again, for heap error counts; incidents without notes or without the app
     * error flag add nothing.
     */
    public static int getHeapErrorCount(List<Incident> incidents)
    {
        int heapErrorCount = 0;
		
		try 
		{
	        for(Incident incident : incidents)
	        {
	        	if(incident.getNotes() != null)
	        	{
		        	if(incident.getNotes().isAppError() && incident.getNotes().getHeapError() != null)
		        	{
		        		heapErrorCount += incident.getNotes().getHeapError();
		        	}
	        	}
	        }
	        
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to getHeapErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return heapErrorCount;
    }
 
}
