/*
 * Searches stored incidents by keywords and an optional time window, returning matching incident
 * URLs grouped by application. The payload arrives as in-memory lines, which getJSONPayload joins
 * and parses. The "search" object supplies startTimestamp, endTimestamp and searchKeywords.
 * Date-only bounds are widened to whole days and checked by validateTimeStamp before
 * DashboardRecentBuilder.process runs the search. Results are grouped through buildCrashReportURLs
 * and returned as a JSON string.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RecentIncidentsExportSummaryServlet;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YCSearchAPIServlet extends BaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(YCSearchAPIServlet.class);

    private static final String SEARCH = "search";
    private static final String SEARCH_KEYWORDS = "searchKeywords";
    private static final String SEARCH_RESULTS = "searchResults";
    private static final String INCIDENTS = "incidents";
    public static final String START_TIMESTAMP = "startTimestamp";
    public static final String END_TIMESTAMP = "endTimestamp";
    public static final String TOTAL_INCIDENT_COUNT = "totalIncidentsCount";

    @Override
    public boolean canUploadToS3() {
        return false;
    }

    /**
     * READ_TO_MEMORY is what makes the request body available to analyze as dumpLines.
     */
    protected PayloadReaderOne.Mode readMode() {
        return PayloadReaderOne.Mode.READ_TO_MEMORY;
    }

    @Override
    public String getDefaultBucketName(Org org) {
        return null;
    }

    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        final Org org = CloudUtil.getOrg(request);
        final StoreMan storeMan = StoreMan.getInstance(request);
        // A payload without a "search" object makes JSONObject.get throw, so the request fails
        // before any search runs.
        final JSONObject payload = (JSONObject) getJSONPayload(dumpLines).get(SEARCH);
        String startDate = payload.optString(START_TIMESTAMP, null);
        startDate = StringUtil.isValid(startDate) && !startDate.contains("T") ? startDate + "T00:00:00" : startDate;
        String endDate = payload.optString(END_TIMESTAMP, null);
        endDate = StringUtil.isValid(endDate) && !endDate.contains("T") ? endDate + "T23:59:59" : endDate;
        String searchString = payload.optString(SEARCH_KEYWORDS, null);
        // Validation runs after the widening, so a date-only value such as yyyy-MM-dd is accepted
        // once the time is appended.
        validateTimeStamp(startDate,endDate);
        final IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org,
                searchString, startDate, endDate);
        JSONObject searchResults = new JSONObject();
        // When nothing matches, the result is {"searchResults":"No Incidents Found!"}, with no
        // count field.
        if(searchResult.getIncidents().isEmpty()){
            return searchResults.put(SEARCH_RESULTS,"No Incidents Found!").toString();
        }
        // The count is the number of incidents across all applications, not the number of groups.
        searchResults.put(TOTAL_INCIDENT_COUNT,searchResult.getIncidents().size());
        for (Map.Entry<String, List<Incident>> incident : RecentIncidentsExportSummaryServlet.buildCrashReportURLs(searchResult.getIncidents()).entrySet()) {
            JSONObject json = new JSONObject();
            JSONArray incidents = new JSONArray();
            for(Incident inc: incident.getValue()) {
                // Each stored incident URL is made absolute with the request's URL prefix.
                incidents.put(ShareURLUtil.urlPrefix(request) + "/" + inc.getIncidentURL());
            }
            json.put(INCIDENTS, incidents);
            json.put("appName",incident.getKey());
            // append turns searchResults into an array holding one object per application, in the
            // map's iteration order.
            searchResults.append(SEARCH_RESULTS, json);
        }
        return searchResults.toString();
    }

    /**
     * Lines are joined without separators. This works for JSON whose line breaks fall between
     * tokens.
     */
    public static JSONObject getJSONPayload(List<String> payload) {
        final StringBuilder builder = new StringBuilder();
        for(String line : payload){
            builder.append(line);
        }
        return new JSONObject(builder.toString());
    }

    /**
     * Either bound may be absent. A present one must parse as an ISO local date-time such as
     * yyyy-MM-ddTHH:mm:ss. The exception message names which bound failed, or both.
     */
    private void validateTimeStamp(String startDate, String endDate) throws Exception {
        boolean isValidStartTime = Boolean.TRUE;
        boolean isValidEndTime = Boolean.TRUE;

        if (!StringUtil.isValid(startDate) && !StringUtil.isValid(endDate)){
            return;
        }
        try {
            if(StringUtil.isValid(startDate)) {
                LocalDateTime.parse(startDate);
            }
        }catch(Exception e){
            isValidStartTime = Boolean.FALSE;
        }
        try {
            if(StringUtil.isValid(endDate)) {
                LocalDateTime.parse(endDate);
            }
        }catch(Exception e){
            isValidEndTime = Boolean.FALSE;
        }
        if(!isValidStartTime  && !isValidEndTime){
            throw new Exception("Unsupported start and end date formats! Please enter both yyyy-MM-ddTHH:mm:ss in this format");
        } else if(!isValidStartTime){
            throw new Exception("Unsupported start date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
        } else if(!isValidEndTime){
            throw new Exception("Unsupported end date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
        }
    }

    public String getXMLRootElement() {
        return null;
    }
}
