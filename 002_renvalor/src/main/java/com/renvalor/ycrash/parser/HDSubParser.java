/*
 * Splits the combined output of several JVM diagnostic commands into an HDSub holding a class
 * histogram, system properties, heap info and JVM flags. parse finds the header lines
 * "VM.system_properties:", "GC.heap_info:" and "VM.flags:" by exact match. Each section runs from
 * its header to the line before the next header, so the sections must appear in that order. Each
 * helper reads its own slice of the shared list and catches its own exceptions, so one malformed
 * section leaves the others filled.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubParser {
	private final static Logger s_logger = LogManager.getLogger(HDSubParser.class);
	public static final String SYSTEM_PROPERTIES = "VM.system_properties:";
	public static final String HEAP_INFO = "GC.heap_info:";
	public static final String FLAGS = "VM.flags:";

	public static HDSub parse(List<String> hdSubLines) {
		HDSub hdSub = new HDSub();
		
		try {
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return hdSub;
			}
			
			// indexOf gives -1 for a missing header. parseFlags checks for that; the other helpers
			// end up with index errors or shifted ranges, which their own try blocks absorb.
			int systemPropertiesStartIndex = hdSubLines.indexOf(SYSTEM_PROPERTIES);
			int heapInfoStartIndex = hdSubLines.indexOf(HEAP_INFO);
			int flagsIndex = hdSubLines.indexOf(FLAGS);
			
			hdSub.setHeapClassHistogram(parseClassHistogram(hdSubLines, systemPropertiesStartIndex - 1));
			hdSub.setSystemProperties(parseSytemProperties(hdSubLines, systemPropertiesStartIndex, heapInfoStartIndex - 1));
			hdSub.setHeapInfo(parseHeapInfo(hdSubLines, heapInfoStartIndex, flagsIndex));
			hdSub.setFlags(parseFlags(hdSubLines, flagsIndex));
			
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
		}
		
		return hdSub;
	}

	/**
	 * The histogram ends at the line before the system-properties header. A totals line gives the
	 * overall byte size, and each row before it becomes one ObjectStatistics. If parsing fails
	 * partway, the rows added so far are returned.
	 */
	private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines, int endIndex) {
		List<ObjectStatistics> histogram = new ArrayList<>();
		
		try {
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return histogram;
			}
			
			// A blank line just above the next header is stepped over, so the totals line is still
			// found at endIndex - 1.
			String hdLine = hdSubLines.get(endIndex - 1);
			if(!StringUtil.isValid(hdLine)) {
				endIndex = endIndex - 1;
			}
			
			// The first token of the totals line is skipped; the second is the instance total and
			// the third the byte total that every percentage divides by.
			StringTokenizer tokenizer = new StringTokenizer(hdSubLines.get(endIndex - 1), " ");
			long totalInstances = 0;
			double totalSize = 0;
			tokenizer.nextToken();
			if(tokenizer.hasMoreTokens()) {
				totalInstances =  Long.parseLong(tokenizer.nextToken());
			}
			if(tokenizer.hasMoreTokens()) {
				totalSize = Double.parseDouble(tokenizer.nextToken());
			}
			
			// Rows start at index 5 and run through the line just above the totals line.
			for (int lineItr = 5; lineItr <= (endIndex - 2); lineItr++) {
				ObjectStatistics stats = new ObjectStatistics();
				tokenizer = new StringTokenizer(hdSubLines.get(lineItr), " ");
				double size = 0;
				tokenizer.nextToken();
				if(tokenizer.hasMoreTokens()) {
					stats.setCount(Long.parseLong(tokenizer.nextToken()));
				}
				if(tokenizer.hasMoreTokens()) {
					size = Long.parseLong(tokenizer.nextToken());
					// The cast binds before the division, so bytes become whole kilobytes rounded
					// down: 2047 gives 1, 2048 gives 2.
					stats.setSize((long)size/1024);
				}
				if(tokenizer.hasMoreTokens()) {
					stats.setClassName(tokenizer.nextToken());
				}
				
				// The percentage uses the raw byte size, not the kilobyte value. For example, 2048
				// bytes out of a total of 8192 gives 25.0.
				stats.setPercentage((float) ((size/totalSize) * 100));
				histogram.add(stats);
			}
		
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
		}
		
		return histogram;
	}

	private static Map<String, String> parseSytemProperties(List<String> hdSubLines, int startIndex,
																												int endIndex) {
		Map<String, String> systemProperties = new HashMap<>();
		
		try {
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return systemProperties;
			}
			
			// The header line and the two lines after it are skipped.
			startIndex = startIndex + 3;
			while(startIndex <= endIndex){
				// Only the text between the first and second '=' is kept as the value, so "a=b=c"
				// stores a→b. Lines without '=' are ignored, and a repeated key keeps its last
				// value.
				String[] tokens = hdSubLines.get(startIndex).split("=");
				if(tokens.length < 2) {
					startIndex++;
					continue;
				}
				systemProperties.put(tokens[0], tokens[1]);
				startIndex++;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
		}
		
		return systemProperties;
	}

	private static JVMHeapStats parseHeapInfo(List<String> hdSubLines, int startIndex, int endIndex) {
		JVMHeapStats heapStats;
		try {
			// The heap lines run from two lines after the header up to, but not including, the
			// flags header. A missing flags header makes subList throw, and the heap info becomes
			// null.
			PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.subList(startIndex + 2, endIndex).iterator());
			heapStats = HeapStatsParser.parseHeapStats(iterator);
		} catch (Exception e) {
			return null;
		}
		
		return heapStats;
	}

	private static List<String> parseFlags(List<String> hdSubLines, int startIndex) {
		List<String> flags = new ArrayList<>();
		
		try {
			// If the process was gone, the output contains this line, and no flags are reported.
			if(hdSubLines == null || hdSubLines.size() == 0 || hdSubLines.contains("java.io.IOException: no such process")) {
				return flags;
			}
			
			if(startIndex < 0) {
				return flags;
			}
			
			startIndex = startIndex + 2;
			// Flags run from two lines after the header to the end of the list. An attach-failure
			// line stops the scan but keeps the flags already collected.
			while(startIndex <= hdSubLines.size() - 1){
				String jvmFlags = hdSubLines.get(startIndex);
				if(jvmFlags.equalsIgnoreCase("Could not start attach mechanism: No such file or directory")
					|| jvmFlags.contains("AttachNotSupportedException")) {
					return flags;
				}
				
				// Splitting on single spaces adds every token; consecutive spaces add empty
				// strings.
				String[] tokens = jvmFlags.split(" ");
				flags.addAll(Arrays.asList(tokens));
				startIndex++;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
		}
		
		return flags;
	}
}
