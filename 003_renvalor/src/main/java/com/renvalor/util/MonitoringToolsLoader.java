/*
 * Holds one cached monitoring configuration, parsed with Gson from monitoring-tools.json. The file
 * is read first from local storage and, only if that gives no valid text, from the configured
 * remote storage bucket. The cache is filled when the class initializes, and reset clears it so
 * the next getMonitoringConfigData call reads the file again. Each failure path falls back to a
 * default object with port 8085 and https. The getters substitute the same defaults, or an empty
 * string, for missing fields.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.entity.monitoringtool.MonitoringToolsConfigData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringToolsLoader {
	private static final Logger s_logger = LogManager.getLogger(MonitoringToolsLoader.class);

	public static final String HTTPS = "https";
	public static final String YC_AGENT_PORT = "8085";
	public static final String MONITORING_INTEG_CONFIG = "monitoring-tools.json";
	/**
	 * Filled during class initialization, so the first file read happens when the class is first
	 * used, together with any logging of failures.
	 */
	private static MonitoringToolsConfigData monitoringToolsConfig = loadMonitoringToolsConfig();


	/**
	 * This method loads monitoring-tools.json config data
	 * @return monitoring-tools.json config data. Will never return null
	 */
	public static MonitoringToolsConfigData getMonitoringConfigData() {
		try {
			// Load monitoring tools config data
			if (monitoringToolsConfig == null) {
				s_logger.info("Loading fresh monitoring-tools.json");
				monitoringToolsConfig = loadMonitoringToolsConfig();
			}

			return monitoringToolsConfig;
		} catch (Exception e) {
			s_logger.error("Failed to read monitoring-tools.json config file - " + ExceptionUtil.getDetails(e));
			return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS,null, null, null);
		}
	}


	private static MonitoringToolsConfigData loadMonitoringToolsConfig() {
		try {

			String localJsonStr = MonitoringToolsLoader.loadFromLocalStorage();
			// Valid local text wins. Remote storage is read only when the local read gives nothing
			// valid, and an exception from the local read skips straight to the default object.
			if (StringUtil.isValid(localJsonStr)) {
				return getConfigObject(localJsonStr);
			}

			String remoteJsonStr = MonitoringToolsLoader.loadFromRemoteStorage();
			if (StringUtil.isValid(remoteJsonStr)) {
				return getConfigObject(remoteJsonStr);
			}

		} catch (Exception e) {
			s_logger.error("Failed to read monitoring-tools.json config file from local/remote - " + ExceptionUtil.getDetails(e));
		}
		return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS,null, null, null);
	}


	private static MonitoringToolsConfigData getConfigObject(String monitoringToolsJsonStr) {
		try {
			Gson gson = new Gson();
			// If the JSON text parses to null, the setter call throws and the catch returns the
			// default, so this method never returns null. Missing port and protocol are filled in
			// with 8085 and https, so later readers of the object see them set.
			MonitoringToolsConfigData monitoringConfig = gson.fromJson(monitoringToolsJsonStr, MonitoringToolsConfigData.class);
			monitoringConfig.setYcAgentPort(MonitoringToolsLoader.getAgentPort(monitoringConfig));
			monitoringConfig.setYcAgentProtocol(MonitoringToolsLoader.getActionAPIProtocol(monitoringConfig));
			return monitoringConfig;
		} catch (Exception e) {
			s_logger.error("Failed to read the yc agent port from the json - " + ExceptionUtil.getDetails(e));
		}
		return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS,null, null, null);
	}

	/**
	 * A null config or a null field gives the default rather than an error, and the catch plus the
	 * final return cover a getter that throws.
	 */
	public static String getAgentPort(MonitoringToolsConfigData monitoringConfigData) {
		try {
			if (monitoringConfigData == null || monitoringConfigData.getYcAgentPort() == null) {
				return YC_AGENT_PORT;
			}
			return monitoringConfigData.getYcAgentPort();
		} catch (Exception e) {
			s_logger.error("Failed to get the yc agent port from monitoring-tools.json - " + ExceptionUtil.getDetails(e));
		}
		return YC_AGENT_PORT;
	}

	public static String getActionAPIProtocol(MonitoringToolsConfigData monitoringConfigData) {
		try {
			if (monitoringConfigData == null || monitoringConfigData.getYcAgentProtocol() == null) {
				return HTTPS;
			}
			return monitoringConfigData.getYcAgentProtocol();
		} catch (Exception e) {
			s_logger.error("Failed to get the protocol for action api from monitoring-tools.json - " + ExceptionUtil.getDetails(e));
		}
		return HTTPS;
	}

	/**
	 * Unlike port and protocol, a missing key, token or URL comes back as an empty string rather
	 * than a default value.
	 */
	public static String getAPIKey(MonitoringToolsConfigData monitoringConfigData) {
		try {
			if (monitoringConfigData == null || monitoringConfigData.getApiKey() == null) {
				return "";
			}
			return monitoringConfigData.getApiKey();
		} catch (Exception e) {
			s_logger.error("Failed to get the API key from monitoring-tools.json - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public static String getAuthToken(MonitoringToolsConfigData monitoringConfigData) {
		try {
			if (monitoringConfigData == null || monitoringConfigData.getAuthToken() == null) {
				return "";
			}
			return monitoringConfigData.getAuthToken();
		} catch (Exception e) {
			s_logger.error("Failed to get the auth token from monitoring-tools.json - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public static String getApiUrl(MonitoringToolsConfigData monitoringConfigData) {
		try {
			if (monitoringConfigData == null || monitoringConfigData.getApiUrl() == null) {
				return "";
			}
			return monitoringConfigData.getApiUrl();
		} catch (Exception e) {
			s_logger.error("Failed to get the API URL from monitoring-tools.json - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(MONITORING_INTEG_CONFIG);
	}

	private static String loadFromRemoteStorage() {
		try {
			// Without a storage configuration no read is tried and null is returned, which
			// loadMonitoringToolsConfig treats like invalid text and answers with the default
			// object.
			if (!StorageConfigurations.isStorageConfigured()) {
				s_logger.info(MONITORING_INTEG_CONFIG + " will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}

			StorageReader reader = StorageUtil.getReader();
			// The inner try closes the stream. Any read failure falls to the outer catch, is
			// logged at info level and gives null.
			try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), MONITORING_INTEG_CONFIG)) {
				return IOUtils.toString(iStream, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			s_logger.info("Failed to read " + MONITORING_INTEG_CONFIG + " from remote storage.");
		}
		return null;
	}
	
	/**
	 * Clears the cache only. The file is read again lazily on the next getMonitoringConfigData
	 * call, not here.
	 */
	public static void reset() {
		monitoringToolsConfig = null;
	}

}
