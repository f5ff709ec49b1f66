/*
 * Builds the HTML for the application threshold settings page from the YCThreshold rows stored for
 * the requesting organization. Rows without a valid app name hold the organization-wide limits,
 * which getGlobalThresholds parses into a ThresholdValues. Rows with a valid app name each become
 * a settings block through buildAppTableRows, buildTable and buildTableRows. The five metrics
 * travel in one fixed order (GC pause time, GC throughput, disk, memory, CPU), and the label and
 * id arrays are indexed by that same position. App names and values pass through escapeHtml before
 * they reach the markup.
 */
package com.renvalor.ycrash.report;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppSettingsHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(AppSettingsHTMLBuilder.class);

	public static final String BOX_START = "<div class=\"box\">";

	/**
	 * Ends inside an open id attribute: buildTable appends the escaped id text and its closing
	 * quote, then T_START_END closes the tag.
	 */
	public static final String T_START = "<table class=\"table table-on-mobile black-header table-settings\" id=\"";
	public static final String T_START_END = ">";
	public static final String T_END = "</table>";
	public static final String T_HEAD_START = "<thead>";
	public static final String T_HEAD_END = "</thead>";
	public static final String TH_START = "<th class=\"heading\">";
	public static final String TH1_START = "<th class=\"heading\">";
	public static final String TH_END = "</th>";

	public static final String T_BODY_START = "<tbody id=\"tableBody\">";
	public static final String T_BODY_END = "</tbody>";

	public static final String R_START = "<tr>";
	public static final String R_END = "</tr>";

	public static final String C_START = "<td>";
	public static final String C_END = "</td>";

	public static final String DIV_START = "<div data-setting-name=\"";
	public static final String DIV_CLASS = "\" class=\"input-and-actions\">";
	public static final String DIV_END = "</div>";

	public static final String INPUT_START = "<input type='tel' readonly class=\"form-input setting-value";
	public static final String INPUT_ID = "id=\"";
	public static final String QUOTATION = "\"";
	public static final String VALUE_START = "value=\"";
	public static final String INPUT_END = "\">";

	public static final String ACTION_DIV_START = "<div class=\"actions\">";

	public static final String BTN_EDIT = "<button class=\"btn-action btn-edit\"></button>";
	public static final String BTN_DELETE = "<button class=\"btn-action btn-delete\"></button>";

	public static final String I_CLASS_START = "<i class=\"fa fa-pencil\" aria-hidden=\"true\" style='margin-left: 70%;' onclick=\"editable('";
	public static final String I_TAG_END = ")\" >";
	public static final String I_END = "</i>";
	public static final String COMMA = ",";
	public static final String SINGLE_QUOTES = "\'";

	/**
	 * Spans both table columns; buildTableRows returns it instead of any partial rows when
	 * building fails.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"2\">No Threshold Settings</td></tr>";

	public static final String DELETE_APP_ICON = "<span class=\"icon-container\"><svg class=\"fill\" width=\"15\" height=\"15\">" +
			"<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use>" +
			"</svg></span>";

	public static final String DELETE_APP_SETTINGS = "<div class=\"action-container\"><a class=\"link-action hyperlink link-red link-delete-app-settings\">" +
			DELETE_APP_ICON + "Delete Settings</a></div>";

	public static final String ADD_METRIC_BUTTON = "<div class=\"action-container\"><button class=\"btn btn-add-metric btn-action btn-green\">Add Metric</button>" +
			"</div>";

	public static final String DELETE_APP_I_TAG = ")\"> Delete Settings</i></a>";
	/**
	 * THRESHOLD_DATA, THRESHOLD_ID, INPUT_IDS and DATA_SETTING_ID are parallel: index 0 is GC max
	 * pause time, 1 GC throughput, 2 disk, 3 memory and 4 CPU, matching the order of the value
	 * arrays in buildTable. Reordering or resizing one without the others mislabels rows, and
	 * buildTableRows reads indexes 0 to 4 of each.
	 */
	public static final String[] THRESHOLD_DATA = { "gcMaxPauseTime", "gcThroughputPercentage", "diskPercentage",
			"memoryPercentage", "cpuPercentage"};
	public static final String[] THRESHOLD_ID = { "GC_MAX_PAUSE_TIME", "GC_THROUGHPUT_PERCENTAGE",
			"DISK_PERCENTAGE", "MEMORY_PERCENTAGE", "CPU_PERCENTAGE"};

	public static final String[] INPUT_IDS = { "gcmax", "throughput","disk", "memory", "cpu"};

	public static final String[] DATA_SETTING_ID = { "gcMaxPauseTime", "gcthroughput","disk", "memory", "cpu"};
	/**
	 * Takes the organization-wide limits from rows whose app name fails StringUtil.isValid; if
	 * several such rows exist each overwrites the previous, so the last in the DAO's order wins,
	 * and if none exists the result is a new ThresholdValues with no setter called. Any exception,
	 * including a null or non-numeric limit string in Float.parseFloat or a failed org lookup, is
	 * logged and null is returned, so callers must check for null.
	 */
	public static ThresholdValues getGlobalThresholds(HttpServletRequest request) {
		try {
			Org org = CloudUtil.getOrg(request);
			YCThresholdDAO ycthresholdDao = new YCThresholdDAO();
			List<YCThreshold> values = ycthresholdDao.select(org.getOrgId());
			ThresholdValues thresholdValues = new ThresholdValues();

			for(YCThreshold ycThreshold : values) {
				String appName = ycThreshold.getAppName();
				if (StringUtil.isValid(appName)) {
					continue;
				} else {
					thresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
					thresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
					thresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
					thresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
					thresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
				}
			}
			return thresholdValues;
		} catch (Exception e) {
			s_logger.error("Failed to get global Threshold values: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Concatenates one settings block per row with a valid app name, in the DAO's order, and
	 * returns an empty string when there are none; on any exception the partly built output is
	 * dropped and an empty string is returned.
	 */
	public static String buildAppTableRows(HttpServletRequest request) {
		try {
			Org org = CloudUtil.getOrg(request);
			YCThresholdDAO ycthresholdDao = new YCThresholdDAO();
			List<YCThreshold> values = ycthresholdDao.select(org.getOrgId());
			StringBuilder builder = new StringBuilder();

			for (YCThreshold ycThreshold : values) {
				String appName = ycThreshold.getAppName();
				if (!StringUtil.isValid(appName)) {
					continue;
				}
				// buildTable appends into this shared builder; its return value, a copy of
				// everything built so far, is not needed here.
				buildTable(builder, ycThreshold, appName);
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to get app Threshold values: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Appends the settings block of one application (heading, delete/add actions
	 * and the metric table) to the builder. The "Add Metric" button is shown only
	 * while not all five metrics are set.
	 */
	public static String buildTable(StringBuilder builder, YCThreshold ycThreshold, String app_name) {
		// Counts the non-null limits so the markup below can decide whether to offer Add Metric;
		// for example three set and two null gives a size of 3, which is not 5, so the button
		// appears.
		List<String> list = new ArrayList<>();
		String[] values = {ycThreshold.getGcPauseTimeLimit(), ycThreshold.getGcThroughputLimit(),
				ycThreshold.getDiskPercentageLimit(),
				ycThreshold.getMemoryPercentageLimit(), ycThreshold.getCpuPercentageLimit()};
		for(int i = 0; i < values.length; ++i) {
			if(values[i] != null)	{
				list.add(values[i]);
			}
		}
		// Escaped once and reused in the single-quoted data-app-name attribute and in the heading;
		// escapeHtml also encodes the apostrophe, so a name containing one cannot end that
		// attribute early.
		String appNameHtml = escapeHtml(app_name);
		// Whitespace in the app name becomes underscores for the table id, so "Order Service"
		// gives the id "Order_Servicetable", while the heading and data-app-name keep the original
		// spacing.
		builder.append("<div class=\"row\">").append("<div class=\"app-settings-container\" data-app-name='" + appNameHtml + "'>"
		).append("<div class=\"outer-heading-container\">")
				.append("<h3 class=\"outer-heading\">" + appNameHtml + " Settings</h3>").append("<div class=\"actions\">")
				.append(DELETE_APP_SETTINGS)
				.append(list.size() != 5 ? ADD_METRIC_BUTTON : "")
				.append("</div>").append("</div>")
				.append(BOX_START)
				.append("<div class=\"form form-table\">")
				.append(T_START)
				.append(escapeHtml(app_name.replaceAll("\\s", "_")) + "table\"")
				.append(T_START_END)
				.append(T_HEAD_START)
				.append(R_START)
				.append(TH_START)
				.append("Metric")
				.append(TH_END)
				.append(TH1_START)
				.append("Values")
				.append(TH_END)
				.append(R_END)
				.append(T_HEAD_END)
				.append(T_BODY_START)
				.append(buildTableRows(new String[]{ycThreshold.getGcPauseTimeLimit(),
						 		ycThreshold.getGcThroughputLimit(),
							 	ycThreshold.getDiskPercentageLimit(),
							 	ycThreshold.getMemoryPercentageLimit(), ycThreshold.getCpuPercentageLimit()},
								app_name))
				.append(T_BODY_END)
				.append(T_END)
				.append("</div></div></div></div>");

		// Returns the whole builder contents, including anything the caller appended before this
		// call, not just this block.
		return builder.toString();
	}

	/**
	 * Builds one table row, with a read-only input and edit/delete buttons,
	 * for each of the five threshold values that is set.
	 */
	public static String buildTableRows(String[] thresholdValues, String appName) {
		StringBuilder builder = new StringBuilder();
		try {
			// Reads exactly five entries, so a shorter array throws and the catch returns
			// NO_DATA_FOUND_ROW; values failing StringUtil.isValid get no row, and if all five
			// fail the result is an empty string rather than NO_DATA_FOUND_ROW.
			for(int count = 0; count < 5; ++count) {
				if(StringUtil.isValid(thresholdValues[count])) {
					// The input id joins the underscored, escaped app name with the INPUT_IDS
					// entry, so "Order Service" with the memory metric (index 3) gives
					// "Order_Servicememory"; data-setting-name carries THRESHOLD_ID and
					// data-setting-id carries DATA_SETTING_ID for the same index.
					builder.append(R_START)
					.append(C_START)
							.append("<div class=\"metric-type\" data-metric-type=\"" + THRESHOLD_DATA[count] + "\">")
					.append(THRESHOLD_DATA[count])
							.append("</div>")
					.append(C_END)
					.append(C_START)
					.append("<div class=\"cell-content\">")
					.append(DIV_START)
					.append(THRESHOLD_ID[count])
					.append(DIV_CLASS)
					.append(INPUT_START)
					.append(QUOTATION)
					.append(INPUT_ID)
					.append(escapeHtml(appName.replaceAll("\\s", "_")) + INPUT_IDS[count])
					.append(QUOTATION)
					.append("data-setting-id=\"" + DATA_SETTING_ID[count] + "\"")
					.append(VALUE_START)
					.append(escapeHtml(thresholdValues[count]))
					.append(INPUT_END)
					.append(ACTION_DIV_START)
					.append(BTN_EDIT)
					.append(BTN_DELETE)
					.append(DIV_END)
					.append(DIV_END)
					.append(C_END)
					.append(R_END);
				}
			}
		return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to load the threshold html builder " + ExceptionUtil.getDetails(e));
			// Discards rows already appended, so a failure, such as a null appName throwing in
			// replaceAll, yields only this fixed row.
			return NO_DATA_FOUND_ROW;
		}
	}

	/**
	 * Escapes the characters that are special in HTML text and in single- or double-quoted
	 * attributes. Each character is examined once, so text already holding "&amp;" becomes
	 * "&amp;amp;". Null stays null, which StringBuilder.append renders as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}


}
