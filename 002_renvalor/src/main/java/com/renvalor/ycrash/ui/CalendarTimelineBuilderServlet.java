/*
 * Answers a dashboard request for one day's timeline as JSON, with an HTML fragment under events
 * and the day number under day. Request parameters choose the organization, ou, date and page.
 * Page calendar lists that day's incidents as anchors built by DashboardCalendarServlet, and page
 * m3 lists hosts from the attendance registry linked to the day's storage folder. Any exception,
 * including a malformed number or a rejected ou, is logged and becomes a 500 response.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CalendarTimelineBuilderServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(CalendarTimelineBuilderServlet.class);
    public static final String NO_INCIDENTS_LI = "<div class=\"noIncident\">No Incidents Reported!</div>";
    public static final String NO_RESULT_LI = "<div class=\"noIncident\">No Result Found!</div>";
    public static final String NO_NODES_LI = "<div class=\"noIncident\">No Nodes</div>";
    public static final String EVENTS = "events";
    public static final String DAYS = "day";
	public static final String CONTENT_TYPE = "application/json";
    
    /**
     * GET and POST share doProcess, so parameters are read the same way from either.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException 
    {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException 
    {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException 
    {
        try 
        {
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            // A missing year or month becomes 0 and a missing date becomes 1; a non-numeric value
            // throws NumberFormatException and ends in the 500 handler.
            int year = (StringUtil.isValid(request.getParameter("year")) ? Integer.parseInt(request.getParameter("year")) : 0);
            int month = (StringUtil.isValid(request.getParameter("month")) ? Integer.parseInt(request.getParameter("month")) : 0);
            int day = (StringUtil.isValid(request.getParameter("date")) ? Integer.parseInt(request.getParameter("date")) : 1);
            String searchString = request.getParameter("searchString");
            String dataType = request.getParameter("dataType");
            // An ou that isDirectoryName rejects aborts the request here, before any storage path
            // is built from it.
            if (StringUtil.isValid(request.getParameter("ou")) && !isDirectoryName(request.getParameter("ou")))
            {
                throw new IllegalArgumentException("Invalid ou parameter");
            }
            String ou = (StringUtil.isValid(request.getParameter("ou")) ? request.getParameter("ou") : storeMan.defaultOU(org));
            String page = request.getParameter("page");           
            // Today replaces the date only when all three values are still at their defaults.
            // Calendar.MONTH is zero-based, so March gives 2 and month becomes 3. Supplying just a
            // year leaves month at 0.
            if (year == 0 && month == 0 && day == 1)
            {
                Date currentdate = new Date();
                Calendar calendar = new GregorianCalendar();        
                calendar.setTime(currentdate);
                year = calendar.get(Calendar.YEAR) ;
                month = calendar.get(Calendar.MONTH)+1;
                day = calendar.get(Calendar.DATE);            
            }
            StringBuilder timelineBuilder = new StringBuilder();
            List<Incident> incidents = null;
            // A null page becomes the empty string so the switch does not throw; any page matching
            // no case leaves events empty.
            switch(page == null ? "" : page) {
	            case "calendar" :
	            	// processYMD returns a map keyed by calendar day, and only the requested day's
	            	// entry is used.
	            	incidents = DashboardCalendarBuilder.processYMD(storeMan, ou,new YearMonthDay(year, month, day),searchString).get(DashboardCalendarServlet.buildCalendarKey(year,month,day));
		            if (incidents == null || incidents.isEmpty())
		            {
		                // The no-result text appears only when dataType is valid and either equals
		                // search or a search string was given; every other empty case shows the
		                // no-incidents text.
		                timelineBuilder.append((StringUtil.isValid(dataType) && (dataType.equals("search") || StringUtil.isValid(searchString)) ? NO_RESULT_LI : NO_INCIDENTS_LI));
		            }
		            else {
		                Iterator<Incident> iterator = incidents.iterator();
		                while (iterator.hasNext()) 
		                {
		                	Incident incident = iterator.next();
		                	// Incidents that isAppError flags get a red anchor; all others get an
		                	// empty color.
		                	String errorColor=(DashboardCalendarServlet.isAppError(incident)) ? "red" : "";
			            	timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(incident, errorColor,true,true));
		            	}

		            }
		            break;
	            case "m3" :
	            	List<String> hosts = DashboardCalendarBuilder.processAttendenceRegistry(CloudUtil.getOrg(request), ou, new YearMonth(year, month), DashboardCalendarServlet.buildCalendarKey(year,month,day));
	            	String storageDir = storeMan.getParentDir(ou, new YearMonth(year, month),true);
	            	if (hosts == null || hosts.isEmpty())
		            {
		                timelineBuilder.append(NO_NODES_LI);
		            }
	            	else {
	            		// The day is zero-padded for the folder name, so day 7 points at
	            		// storageDir/07 and day 12 at storageDir/12.
	            		timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(hosts,(storageDir+File.separator+(day >= 10 ? day : "0" + day))));
	            	}
	            	break;
            }
            JSONObject result=new JSONObject();
        	result.put(EVENTS, timelineBuilder.toString());
        	// Carries the resolved day, which is today's date when the defaults were replaced.
        	result.put(DAYS, day);
        	response.setContentType(CONTENT_TYPE);
        	response.getWriter().write(result.toString());
        }
        catch (Exception e) 
        {
            s_logger.error("Failed to build calendar timeline: " + ExceptionUtil.getDetails(e));
            // sendError is skipped once the response is committed, because calling it then throws
            // IllegalStateException.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    	

    }

    /**
     * Accepts a name only if it is neither . nor .. and has no slash, backslash or NUL, so it
     * stays a single path segment.
     */
    private static boolean isDirectoryName(String name)
    {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
}
