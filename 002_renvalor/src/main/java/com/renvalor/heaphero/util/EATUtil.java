/*
 * Turns heap analysis model objects and request strings into view data. Case-insensitive lookups
 * map a group-by name to a histogram, dominator-tree or GC-root grouping constant. Formatters
 * produce dates, byte sizes and HTML fragments. buildLeakSuspectContent combines
 * getLeakSuspectName, TableBuilder rows and the colors palette into a LeakSuspect with table HTML
 * and chart series, and buildSystemPropertiesTable renders masked property rows.
 */
package com.renvalor.heaphero.util;

import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.gcrootpath.Group;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.leaksuspect.Record;
import com.elnoza.model.leaksuspect.Slice;
import com.elnoza.model.systemproperties.SystemProperties;
import com.renvalor.heaphero.entity.eat.Chart;
import com.renvalor.heaphero.entity.eat.LeakSuspect;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * HeapHero.
 */
public class EATUtil {
	/**
	 * Length passed to StringUtil.trim for the short form of leak suspect names.
	 */
	public static final int TXT_TRIM_INDEX = 40;

	private static final String HINT = "Hint";

	/**
	 * Matches groupBy, ignoring case, against each constant's toString. Unknown or null input
	 * gives null here and in getMergedToGCRootGroup, while getDominatoGroup falls back to
	 * Grouping.NONE.
	 */
	public static HistogramGroupType getHistogramGroup(String groupBy) {
		if (HistogramGroupType.BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
			return HistogramGroupType.BY_CLASS;
		} else if (HistogramGroupType.BY_SUPERCLASS.toString().equalsIgnoreCase(groupBy)) {
			return HistogramGroupType.BY_SUPERCLASS;
		} else if (HistogramGroupType.BY_CLASSLOADER.toString().equalsIgnoreCase(groupBy)) {
			return HistogramGroupType.BY_CLASSLOADER;
		} else if (HistogramGroupType.BY_PACKAGE.toString().equalsIgnoreCase(groupBy)) {
			return HistogramGroupType.BY_PACKAGE;
		}
		return null;
	}

	public static Grouping getDominatoGroup(String groupBy) {

		if (Grouping.BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
			return Grouping.BY_CLASS;
		} else if (Grouping.BY_CLASSLOADER.toString().equalsIgnoreCase(groupBy)) {
			return Grouping.BY_CLASSLOADER;
		} else if (Grouping.BY_PACKAGE.toString().equalsIgnoreCase(groupBy)) {
			return Grouping.BY_PACKAGE;
		}

		return Grouping.NONE;
	}

	public static Group getMergedToGCRootGroup(String groupBy) {

		if (Group.FROM_GC_ROOTS.toString().equalsIgnoreCase(groupBy)) {
			return Group.FROM_GC_ROOTS;
		} else if (Group.FROM_GC_ROOTS_BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
			return Group.FROM_GC_ROOTS_BY_CLASS;
		} else if (Group.FROM_OBJECTS_BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
			return Group.FROM_OBJECTS_BY_CLASS;
		}
		return null;
	}

	/**
	 * A new SimpleDateFormat is made on each call because instances aren't thread-safe. The long
	 * is taken as epoch milliseconds and shown in the JVM's default time zone.
	 */
	public static String getFormattedDate(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);

	}

	/**
	 * Picks the largest unit whose value is at least 1, without rounding: 1536 gives 1.5 KB and
	 * 1048576 gives 1.0 MB. KB is the floor, so 512 gives 0.5 KB.
	 */
	public static String getConvertedVal(long sizeInBytes) {
		double sizeInKb = sizeInBytes / 1024.0;
		double sizeInMb = sizeInKb / 1024;
		double sizeInGb = sizeInMb / 1024;
		if (sizeInGb > 1 || sizeInGb == 1) {
			return sizeInGb + " GB";
		}
		if (sizeInMb > 1 || sizeInMb == 1) {
			return sizeInMb + " MB";
		}
		return sizeInKb + " KB";
	}

	/**
	 * Only type 2 gets the archive icon; 1, 3 and every other value get the same code-file icon.
	 */
	public static String getIcon(int objectType) {
		switch (objectType) {
		case 1:
			return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
		case 2:
			return "<i class=\"fa fa-file-archive-o\" aria-hidden=\"true\"></i>";
		case 3:
			return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
		default:
			return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
		}
	}

	public static String getCaretUpDownIcon(boolean isGCRoot) {
		return null;
	}

	/**
	 * Both arguments are inserted into the markup unchanged, so callers escape them first, as
	 * getLeakSuspectName does.
	 */
	public static String getTextWithToolTip(String value, String toolTipValue) {
		StringBuilder builder = new StringBuilder();
		builder.append("<span data-bs-toggle=\"tooltip\" data-bs-placement=\"top\" data-bs-custom-class=\"custom-tooltip\"")
				.append("title=\"" + toolTipValue + "\">").append(value).append("</span>");
		return builder.toString();
	}

	/**
	 * Names containing Hint become a plain themed span with no link or tooltip. Other names become
	 * a link whose id suffix and openLeakSuspectTreeView argument are the record index. The link
	 * shows the name cut with TXT_TRIM_INDEX, and the full escaped name goes in the tooltip.
	 */
	private static String getLeakSuspectName(int index, String suspectName) {

		// displaying Hint value skipping the link generation
		if (suspectName.contains(HINT)) {
			String trimmedSuspectName = "<span class=\"text-hh-theme\">" + SecurityUtil.forHtmlContent(StringUtil.trim(suspectName, TXT_TRIM_INDEX))
					+ "</span>";
			return trimmedSuspectName;
		}

		String trimmedSuspectName = "<a class=\"text-hh-theme p-s\" id=\"ps_ls_short_path_" + index
				+ "\" onclick=\"openLeakSuspectTreeView(" + index + ")\">"
				+ SecurityUtil.forHtmlContent(StringUtil.trim(suspectName, TXT_TRIM_INDEX)) + "</a>";

		return getTextWithToolTip(trimmedSuspectName, SecurityUtil.forHtmlContent(suspectName));
	}

	/**
	 * Chart palette indexed by slice position. It holds 13 entries, so a fourteenth slice makes
	 * colors.get throw.
	 */
	public final static List<String> colors = new ArrayList<String>(Arrays.asList("#F17028", "#FFD9C3", "#FFC09D",
			"#FEAB7C", "#FF965B", "#ED9463", "#D4743E", "#B84F14", "#8B4016", "#59331E", "#69422E", "#91644C",
			"#C59E8A"));

	/**
	 * Null input yields an empty LeakSuspect with no chart. Records become table rows in list
	 * order. Slices become parallel label, value and color lists, so index i of each list
	 * describes slice i.
	 */
	public static LeakSuspect buildLeakSuspectContent(com.elnoza.model.leaksuspect.LeakSuspect leakSuspect) {
		LeakSuspect leakedData = new LeakSuspect();

		if (leakSuspect == null) {
			return leakedData;
		}

		List<String> labels = new ArrayList<>();
		List<String> data = new ArrayList<>();
		List<String> bgColors = new ArrayList<>();

		// status table data
		StringBuilder builder = new StringBuilder();

		// Extracting Leak Suspect Records {Number of Suspects} and
		// Slices{Histogram}
		// a heap below the analyser's limit has no suspects: no records, no slices
		List<Record> records = leakSuspect.getRecords() != null ? leakSuspect.getRecords() : new ArrayList<Record>();
		List<Slice> slices = leakSuspect.getSlices() != null ? leakSuspect.getSlices() : new ArrayList<Slice>();
		for (Record record : records) {
			// making records contains withing <td> data.
			String suspectName = getLeakSuspectName(record.getIndex(), record.getName());
			builder.append(TableBuilder.getRow(suspectName, record.getDesc()));

		}
		int i = 0;
		for (Slice slice : slices) {
			labels.add(slice.getLabel());
			data.add(String.valueOf(slice.getValue()));
			bgColors.add(colors.get(i));
			i++;
		}

		Chart chart = new Chart();
		chart.setColors(bgColors);
		chart.setData(data);
		chart.setLabels(labels);

		leakedData.setTableData(builder.toString());
		leakedData.setChart(chart);
		leakedData.setRecords(records);

		return leakedData;
	}

	/**
	 * Each property becomes one row, with its value first passed, together with its key, through
	 * TextUtil.getMaskData. All rows are joined into the single element of the returned list, in
	 * the map's iteration order.
	 */
	public static List<String> buildSystemPropertiesTable(SystemProperties sysProp) {

		StringBuilder sysPropertiesBuilder = new StringBuilder();
		List<String> list = new ArrayList<>(1);

		Map<String, String> map = sysProp.getProperties();
		for (Map.Entry<String, String> entry : map.entrySet()) {

			String value = TextUtil.getMaskData(entry.getKey(), entry.getValue());

			sysPropertiesBuilder.append(TableBuilder.getRow(entry.getKey(), value));

		}

		list.add(sysPropertiesBuilder.toString());

		return list;
	}
}
