/*
 * Copies a named license file from remote regression-test storage into the local upload directory
 * as license.lic. analyze parses the request payload as JSON and reads the licenseFile name. It
 * rejects names whose normalized path leaves the regression-test/ folder, then reads the file
 * through RTStorageServlet.readRemoteFile and writes it locally. Any exception on this path
 * produces the failure response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTLicenseServlet extends RTBaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(RTLicenseServlet.class);

    public static final String SUCCESS_MSG = "License file is configured";
    public static final String FAILED_MSG = "Failed to configure license file";

    @Override
    protected Object analyze(String filePath, String fileName, List<String> payload, HttpServletRequest request,
            AuthData authData, String origin, AcceptType acceptType, String xmlRootElement,
            boolean isNormalizedUnits) throws Exception {

        BaseJSONResponse baseResponse = new BaseJSONResponse();

        try {

            // Joins the payload lines into one string before parsing; malformed JSON throws and
            // ends in FAILED_MSG.
            String payloadStr = TextUtil.makeSingleLine(payload, Boolean.TRUE);
            s_logger.info("Raw payload - " + payloadStr);
            JSONObject json = new JSONObject(payloadStr);

            // A missing key yields an empty name instead of an exception.
            String licenseFile = json.has("licenseFile") ? json.getString("licenseFile") : "";
            s_logger.info("License file - " + licenseFile);

            String storageFolder = "regression-test/";
            String storagePath = storageFolder + licenseFile;
            // Normalization resolves dot segments. For example, regression-test/../x becomes x,
            // which fails the prefix check, and a name that climbs above the root normalizes to
            // null.
            String normalizedPath = FilenameUtils.normalize(storagePath, true);
            if (normalizedPath == null || !normalizedPath.startsWith(storageFolder)) {
                throw new IllegalArgumentException("Invalid license file - " + licenseFile);
            }
            InputStream is = RTStorageServlet.readRemoteFile(storagePath);
            String uploadDir = System.getProperty("uploadDir");
            // A value of . is cleared so the file lands as license.lic in the working directory.
            // Any other value is prefixed as given, so it needs its own trailing separator.
            if (StringUtil.isValid(uploadDir) && ".".equals(uploadDir)) uploadDir = "";
            File targetFile = new File(uploadDir + "license.lic");

            // Creates missing parent directories and overwrites any existing license.lic.
            FileUtils.copyInputStreamToFile(is, targetFile);

            String msg = "Congratulations! " + SUCCESS_MSG;
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, xmlRootElement, Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to configure the license files - " + ExceptionUtil.getDetails(e));
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG,FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
        }
    }
}
