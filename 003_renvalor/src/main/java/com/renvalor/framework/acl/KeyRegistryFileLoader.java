/*
 * Builds the API key registry by merging key-registry.xml from remote storage, when configured,
 * with a local copy, and keeps the result in one static field that KeyRegistry reads. It loads
 * during class initialization; reset clears the field and init rebuilds it.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyRegistryFileLoader {

	/**
	 * Logs under the KeyRegistry name, so messages from both classes share one logger.
	 */
	private static final Logger s_logger = LogManager.getLogger(KeyRegistry.class);

	private static Properties s_keyRegistry = loadKeyRegistry();

	protected static Properties getKeyRegistry() {
		return s_keyRegistry;
	}

	private static Properties loadKeyRegistry() {
		// Keys from local storage are loaded last and override keys from remote storage
		s_logger.info("key-registry.xml initialization started");

		// Always returns a non-null Properties, empty when neither source loads, whereas reset
		// leaves null.
		Properties keyRegistry = new Properties();
		Properties remoteKeyRegistry = loadFromRemoteStorage();
		if (remoteKeyRegistry != null) {
			s_logger.info("key-registry.xml loaded from remote storage");
			keyRegistry.putAll(remoteKeyRegistry);
		}

		Properties localKeyRegistry = loadFromLocalStorage();
		if (localKeyRegistry != null) {
			s_logger.info("key-registry.xml loaded from local storage");
			keyRegistry.putAll(localKeyRegistry);
		}

		return keyRegistry;
	}

	/**
	 * Returns null when storage is unconfigured or when opening or parsing fails; in the failure
	 * case only a fixed message is logged.
	 */
	private static Properties loadFromRemoteStorage() {
		try {

			if (!StorageConfigurations.isStorageConfigured()) {
				s_logger.info(
						"key-registry.xml will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}

			StorageReader reader = StorageUtil.getReader();

			// Try-with-resources closes the stream even if loadFromXML throws.
			try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(),
					"key-registry.xml")) {

				Properties remoteKeyRegistry = new Properties();

				remoteKeyRegistry.loadFromXML(iStream);

				return remoteKeyRegistry;
			}

		} catch (Exception e) {
			s_logger.info("Failed to read key-registry.xml from remote storage.");
		}

		return null;
	}

	private static Properties loadFromLocalStorage() {
		return FileUtil.loadKeyRegistryProperties();
	}

	public static void reset() {
		s_logger.info("key-registry.xml removed");
		s_keyRegistry = null;
	}

	public static void init() {
		s_keyRegistry = loadKeyRegistry();
	}

}
