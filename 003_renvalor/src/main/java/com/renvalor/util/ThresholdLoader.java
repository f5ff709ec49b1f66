/*
 * Builds the threshold settings for a request, choosing the source by instance type: dashboard and
 * receiver instances read one organisation's rows through YCThresholdDAO, and any other instance
 * reads a JSON document. The JSON document is tried first from local storage and then from the
 * configured remote bucket, and each copy is parsed with Gson. The public entry points settings,
 * init and reset all go through loadThresholdSettings. Nothing is cached, so every call reads its
 * source again. Failures are logged and produce an empty ThresholdSettings.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.AppThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.renvalor.util.StorageConfigurations.bucketName;
import static com.renvalor.util.StringUtil.isValid;
import static java.lang.Boolean.FALSE;

public class ThresholdLoader {

    private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class);

    /**
     * The same name serves as the local file lookup key and as the object key inside the remote
     * bucket.
     */
    public static final String THRESHOLD_SETTINGS_LOCATION = "threshold-settings.json";

    public static ThresholdSettings settings(HttpServletRequest request) {
        return loadThresholdSettings(request);
    }

    /**
     * Any Exception from either path is logged here and replaced by an empty ThresholdSettings, so
     * callers get an object rather than an exception. Examples are a Float.parseFloat failure on a
     * stored limit or an organisation lookup that fails.
     */
    private static ThresholdSettings loadThresholdSettings(HttpServletRequest request) {
        s_logger.info(THRESHOLD_SETTINGS_LOCATION + " initialization started");
        try {
            if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())
                return loadThresholdSettingsFromDB(request);
            else
                return loadThresholdSettingsFromJSON();
        } catch(Exception e) {
            s_logger.info("Failed to load threshold settings: " + ExceptionUtil.getDetails(e));
            return new ThresholdSettings();
        }
    }

    /**
     * Local storage takes precedence; the remote copy is read only when the local one is missing
     * or parse returns null for it. When both fail, the result is an empty ThresholdSettings
     * rather than null.
     */
    private static ThresholdSettings loadThresholdSettingsFromJSON() {
        String localSettingsJson = loadFromLocalStorage();
        if(localSettingsJson != null) {
            s_logger.info(THRESHOLD_SETTINGS_LOCATION + " loaded from local storage");
            ThresholdSettings localSettings = parse(localSettingsJson);
            if(localSettings != null) {
                s_logger.info("returning local storage threshold settings");
                return localSettings;
            }
        }

        String remoteSettingsJson = loadFromRemoteStorage();
        if(remoteSettingsJson != null) {
            s_logger.info(THRESHOLD_SETTINGS_LOCATION + " loaded from remote storage");
            ThresholdSettings remoteSettings = parse(remoteSettingsJson);
            if(remoteSettings != null) {
                s_logger.info("returning remote storage threshold settings");
                return remoteSettings;
            }
        }
        return new ThresholdSettings();
    }

    /**
     * With no org, the flag comes from the global block of the JSON settings whatever the instance
     * type, and is FALSE when that block is absent. With an org, the DAO answers for that org id.
     */
    public static Boolean isDeviceGenericErrorEnabled(Org org) {
        if (org == null) {
            ThresholdValues values = loadThresholdSettingsFromJSON().getGlobalSetting();
            return values!=null ? values.isDeviceGenericError():FALSE;
        }
        return new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
    }

    /**
     * A row whose app name fails isValid becomes the global setting, and a later such row replaces
     * an earlier one. Every other row becomes one AppThreshold, in row order. Global rows parse
     * all five limits unconditionally, so a missing or non-numeric limit throws and the whole load
     * falls back to empty settings. App rows skip limits that fail isValid and leave those fields
     * at ThresholdValues' defaults.
     */
    private static ThresholdSettings loadThresholdSettingsFromDB(HttpServletRequest request) {
        s_logger.info("load the threshold settings for ycrash cloud");
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        Org org = CloudUtil.getOrg(request);
        YCThresholdDAO ycthresholdDao = new YCThresholdDAO();
        List<YCThreshold> values = ycthresholdDao.select(org.getOrgId());
        List<AppThreshold> appSettings = new ArrayList<>();
        for (YCThreshold ycThreshold : values) {
            String appName = ycThreshold.getAppName();
            // a row without an app name holds the global thresholds
            if (!isValid(appName)) {
                ThresholdValues globalThresholdValues = new ThresholdValues();
                globalThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
                globalThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
                globalThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
                globalThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
                globalThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
                thresholdSettings.setGlobalSetting(globalThresholdValues);
                s_logger.info("load the threshold global settings for ycrash cloud");
            } else {
                AppThreshold appThreshold = new AppThreshold();
                ThresholdValues appThresholdValues = new ThresholdValues();
                if (isValid(ycThreshold.getCpuPercentageLimit())) appThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
                if (isValid(ycThreshold.getDiskPercentageLimit())) appThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
                if (isValid(ycThreshold.getGcPauseTimeLimit())) appThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
                if (isValid(ycThreshold.getGcThroughputLimit())) appThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
                if (isValid(ycThreshold.getMemoryPercentageLimit())) appThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
                appThreshold.setApp(appName);
                appThreshold.setThreshold(appThresholdValues);
                appSettings.add(appThreshold);
                s_logger.info("load the threshold app level settings for ycrash cloud");
            }
        }
        // The app list is set even when it is empty, for example for an org with only a global
        // row.
        thresholdSettings.setAppsSetting(appSettings);
        return thresholdSettings;
    }

    /**
     * Returns null both when no storage is configured and when reading fails, and the caller
     * treats null as absent. The try-with-resources block closes the remote stream after it has
     * been read fully as UTF-8.
     */
    private static String loadFromRemoteStorage() {
        try {
            if(!StorageConfigurations.isStorageConfigured()) {
                s_logger.info(THRESHOLD_SETTINGS_LOCATION + " will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }

            StorageReader reader = StorageUtil.getReader();
            try (InputStream iStream = reader.getStorageInputStream(bucketName(), THRESHOLD_SETTINGS_LOCATION)) {
                return IOUtils.toString(iStream, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            s_logger.info("Failed to read " + THRESHOLD_SETTINGS_LOCATION + " from remote storage.");
        }
        return null;
    }

    /**
     * Returns null instead of throwing on malformed JSON; Gson also yields null for empty input,
     * so every caller must check for null.
     */
    public static ThresholdSettings parse(String json) {
        try {
            return new Gson().fromJson(json, ThresholdSettings.class);
        } catch (Exception e) {
            s_logger.error("Failed to parse ThresholdSettings: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A null result means no local copy; loadThresholdSettingsFromJSON then moves on to remote
     * storage.
     */
    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_LOCATION);
    }

    /**
     * Runs a full load, discards its result and always returns null.
     */
    public static ThresholdSettings reset(HttpServletRequest request) {
        loadThresholdSettings(request);
        return null;
    }

    /**
     * Behaves exactly like settings.
     */
    public static ThresholdSettings init(HttpServletRequest request) {
        return loadThresholdSettings(request);
    }

}
