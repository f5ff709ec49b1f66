/*
 * Turns each event of an analysis into one scatter-plot point per graph, with time in seconds on
 * the x axis and a value chosen by a function on the y axis. buildGraphs draws three graphs into
 * one random folder, and draw writes each graph as a PNG and returns an image-servlet address for
 * it, or null. A negative value marks a point to drop.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEvent.Space;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.URLBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Draws the graphs of an analysis as PNG files in the graphs folder of the upload directory, one
 * folder per analysis, and answers their GraphImageServlet addresses.
 */
public class GraphAPIJFreeChartResponseBuilder {

	private static final Logger s_logger = LogManager.getLogger(GraphAPIJFreeChartResponseBuilder.class);

	public static final String GRAPHS_DIR = "graphs";
	public static final int WIDTH = 800, HEIGHT = 400;
	private static final double KB_PER_MB = 1024;

	public static Graphs buildGraphs(GCAnalysisResult result, HttpServletRequest request) {
		Graphs graphs = new Graphs();
		// A fresh folder per call keeps two analyses from overwriting the same fixed file names.
		String folder = UUID.randomUUID().toString();
		graphs.setHeapBeforeGC(draw(result, request, folder, "heap-before-gc", "Heap before GC", "Heap (mb)",
				event -> event.getBefore(Space.HEAP) / KB_PER_MB));
		graphs.setHeapAfterGC(draw(result, request, folder, "heap-after-gc", "Heap after GC", "Heap (mb)",
				event -> event.getAfter(Space.HEAP) / KB_PER_MB));
		graphs.setPauseDuration(draw(result, request, folder, "pause-duration", "GC pause duration", "Pause (ms)",
				event -> event.isConcurrent() ? -1 : event.getPauseTime()));
		return graphs;
	}

	/**
	 * One point per event against its time in seconds; events whose value is negative are left
	 * out. Answers null when no point is left or the file could not be written.
	 */
	private static String draw(GCAnalysisResult result, HttpServletRequest request, String folder, String name,
			String title, String yAxis, ToDoubleFunction<GCEvent> value) {
		try {
			XYSeries series = new XYSeries(title);
			for (GCEvent event : result.getEvents()) {
				double y = value.applyAsDouble(event);
				if (y >= 0) {
					// Time stamps are in ms, so 12500 ms plots at 12.5 sec.
					series.add(event.getTimeStamp() / 1000, y);
				}
			}
			// With no points nothing is written, and the Graphs field for this graph stays null.
			if (series.isEmpty()) {
				return null;
			}
			JFreeChart chart = ChartFactory.createScatterPlot(title, "Time (sec)", yAxis, new XYSeriesCollection(series));
			File dir = new File(FileUtil.getUploadDir() + File.separator + GRAPHS_DIR + File.separator + folder);
			dir.mkdirs();
			ChartUtils.saveChartAsPNG(new File(dir, name + ".png"), chart, WIDTH, HEIGHT);
			// The path inside the graphs folder is URL-encoded, so its slash is sent as %2F.
			return URLBuilder.urlPrefix(request) + APIServlet.IMAGE_SERVLET + "?p="
					+ URLEncoder.encode(folder + "/" + name + ".png", StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A failure costs only this graph, and buildGraphs still draws the others.
			s_logger.error("Failed to draw the " + name + " graph - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
