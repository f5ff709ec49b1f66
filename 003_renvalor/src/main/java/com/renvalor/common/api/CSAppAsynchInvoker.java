/*
 * Sends a prebuilt JSON request body to a fixed partner endpoint as a background job. doWork posts
 * the body stored at construction, then logs either the response or the failure, and returns
 * Boolean.TRUE in both cases.
 */
package com.renvalor.common.api;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSAppAsynchInvoker extends RunnableJob {
    private static final Logger s_logger = LogManager.getLogger(CSAppAsynchInvoker.class);

    public static final String CS_ENDPOINT = "https://api-partner.example/request.php";

   private String csRequest;

    public CSAppAsynchInvoker(String csRequest) {
        this.csRequest = csRequest;
    }

    @Override
    public Object doWork() {
        try {
            s_logger.info("CSAppAsynchInvoker thread started");
            // The null last argument goes straight to HTTPConnector.postRequest. Any exception it
            // throws is caught below, so a failed post never reaches the executor.
            String apiResponse = HTTPConnector.postRequest(CS_ENDPOINT, csRequest, "application/json", null);
            s_logger.info("API response: " + apiResponse);
        } catch (Exception e) {
            s_logger.error("Failed to invoke CS API " + ExceptionUtil.getDetails(e));
        }

        return Boolean.TRUE;
    }
}
