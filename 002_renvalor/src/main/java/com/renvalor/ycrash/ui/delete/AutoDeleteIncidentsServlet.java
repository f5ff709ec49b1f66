/*
 * Stores an organization's incident retention period in days, applies it at once, and starts the
 * scheduled auto-delete task when the servlet is initialized. A GET or POST carrying
 * incidentRetentionPeriodInDays is parsed and saved. On dashboard instances it goes to the admin
 * delete table; on standalone installs it goes to a JSON entity file under the default OU. The
 * value is then handed to DeleteIncidentMan, which deletes older incidents. getDeleteFrequency
 * reads the setting back, trying a local JSON file first, then remote storage, then the entity
 * file written here. Each request is answered with a JSON object holding a single result message.
 */
package com.renvalor.ycrash.ui.delete;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;

public class AutoDeleteIncidentsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsServlet.class);

	/**
	 * Used as the request parameter name and also as the key that getDeleteFrequency reads from
	 * the local or remote auto-delete JSON.
	 */
	public static final String DELETE_FREQUENCY = "incidentRetentionPeriodInDays";
	/**
	 * Used both as the name for the local properties lookup and as the object key in the
	 * configured storage bucket.
	 */
	public static final String AUTO_DELETE_FREQUENCY_LOCATION = "auto-delete-frequency.json";

	/**
	 * Registers this server (the auto-delete task runs only on the first registered server that
	 * answers) and starts the daily auto-delete task when the web application starts (web.xml loads
	 * this servlet on start-up); its runs use the scheme of a plain request, http.
	 */
	@Override
	public void init() throws ServletException {
		MockHttpServletRequest request = new MockHttpServletRequest();
		DeleteIncidentMan.preseveServerIP(LCFilter.getHostPort(), request);
		DeleteIncidentMan.startCRONJob(request);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Parses the day count, saves it for the caller's organization, then runs a deletion pass with
	 * it right away. A non-numeric value makes Integer.parseInt throw before anything is saved, so
	 * the catch below answers with the failure message.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		String deleteFrequency = request.getParameter(DELETE_FREQUENCY);
		response.setContentType("application/json");
		JSONObject result = new JSONObject();
		if(!StringUtil.isValid(deleteFrequency)){
			result.put("result", "Please select delete frequency");
			response.getWriter().write(result.toString());
			return;
		}
		try {
			int selectedFrequency = Integer.parseInt(deleteFrequency);
			StoreMan storeMan = StoreMan.getInstance(request);
			Org org = CloudUtil.getOrg(request);
			// Zero means no deletion. Any other value is labelled by getSelectedDurationName, so
			// 90 gives "All the reports which are more than 3 months old will be deleted".
			String message = selectedFrequency == 0 ? "None of the incidents will be deleted"
					: "All the reports which are more than " + getSelectedDurationName(selectedFrequency) + " old will be deleted";
			if (CloudUtil.isDashboardInstance()) {
				YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
				YCAdminIncidentDelete deleteRecord = adminDAO.selectByOrgId(org.getOrgId());
				// Keeps one row per organization: the first save inserts it as active, and later
				// saves only change the frequency.
				if (deleteRecord == null) {
					adminDAO.insert(org.getOrgId(), selectedFrequency, org.getUserOrg().getUserId(), BundleUploadServlet.getTimeStamp(), true);
				} else {
					adminDAO.updateDeleteFrequencyByorgId(selectedFrequency, org.getOrgId());
				}
			} else {
				// delete frequency for standalone is of same organization for all the users
				String storageDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org)
						+ storeMan.separator() + "entity" + storeMan.separator()
						+ "yc-admin-incident-delete.txt";
				JSONObject obj = new JSONObject();
				obj.put("delete_frequency", selectedFrequency);
				obj.put("when_configured", BundleUploadServlet.getTimeStamp());
				obj.put("is_active", true);
				// When the file already exists, it is first written with a single empty line and
				// then with the JSON line below.
				if (storeMan.doesFileExist(storageDir)) {
					storeMan.create(storageDir, Arrays.asList(""));
				}
				storeMan.create(storageDir, Arrays.asList(obj.toString()));
			}
			StringBuilder incidentsDir = new StringBuilder();
			// Deletion runs on this request's thread with the new value and the request's scheme;
			// the success message is written only after it returns.
			DeleteIncidentMan.deleteIncidentsByFrequency(org, storeMan, incidentsDir, request.getScheme(), selectedFrequency);
			result.put("result", message);
			response.getWriter().write(result.toString());
		}  catch (Exception e) {
			s_logger.error(ExceptionUtil.getDetails(e));
			result.put("result", "Failed to configure delete frequency");
			response.getWriter().write(result.toString());
		}
	}

	/**
	 * Maps the day counts offered to the user to labels; any other count, zero included, gives
	 * "None".
	 */
	private String getSelectedDurationName(int frequency) {
		switch(frequency) {
			case 7: return "1 week";
			case 30: return "1 month";
			case 90: return "3 months";
			case 180: return "6 months";
			case 365: return "1 year";
			default: return "None";
		}
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(AUTO_DELETE_FREQUENCY_LOCATION);
	}

	/**
	 * Returns null both when no storage is configured and when reading fails for any reason, so
	 * getDeleteFrequency falls back to the entity file.
	 */
	private static String loadFromRemoteStorage() {
		try {
			if(!StorageConfigurations.isStorageConfigured()) {
				s_logger.info(AUTO_DELETE_FREQUENCY_LOCATION + " will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}

			StorageReader reader = StorageUtil.getReader();
			// try-with-resources closes the storage stream even when reading it fails.
			try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), AUTO_DELETE_FREQUENCY_LOCATION)) {
				return IOUtils.toString(iStream, StandardCharsets.UTF_8);
			}
		}catch(Exception e) {
			s_logger.info("Failed to read " + AUTO_DELETE_FREQUENCY_LOCATION + " from remote storage.");
			return null;
		}
	}

	/**
	 * @return the delete frequency this servlet stored for the default OU (standalone), or null
	 */
	private static String loadFromEntityFile() {
		StoreMan storeMan = StoreMan.getInstance(null);
		List<String> content = storeMan.read(storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(null)
				+ storeMan.separator() + "entity" + storeMan.separator() + "yc-admin-incident-delete.txt");
		// A missing or empty file means no setting has been stored.
		if (content == null || content.isEmpty()) {
			return null;
		}
		// Lines are joined before parsing, so a stored {"delete_frequency":30,...} yields "30".
		return String.valueOf(new JSONObject(String.join("", content)).getInt("delete_frequency"));
	}

	/**
	 * Returns the retention period as a string, or null when no source has one or parsing fails. A
	 * local file, when present, wins over remote storage and the entity file.
	 */
	public static String getDeleteFrequency() {
		try {
			// If local json file (auto-delete-frequency.json) is not found, then read it from storage,
			// then the setting this servlet stored.
			String localDeleteFreqJson = loadFromLocalStorage();
			if (localDeleteFreqJson != null) {
				JSONObject obj = new JSONObject(localDeleteFreqJson);
				return obj.getString(DELETE_FREQUENCY);
			}

			String remoteDeleteFreqJson = loadFromRemoteStorage();
			if (remoteDeleteFreqJson == null)
				return loadFromEntityFile();

			JSONObject obj = new JSONObject(remoteDeleteFreqJson);
			return obj.getString(DELETE_FREQUENCY);
		} catch (Exception e) {
			s_logger.info("Failed to get delete frequency from the storage.");
			return null;
		}
	}
}
