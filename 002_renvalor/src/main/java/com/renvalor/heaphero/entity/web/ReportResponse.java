/*
 * Carries one engine's report as public fields that code assigns directly, since the class has
 * getters but no setters. heapStatsResponse starts as an empty HeapStatsResponse, so it is never
 * null on a new report and its figures stay null until filled; the lists, heapSettings and
 * processor start null. WebResponse holds two of these, one per engine.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram;
import com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram;
import com.renvalor.heaphero.entity.superpower.objectheader.TopObjectHeader;
import com.renvalor.heaphero.parser.PowerBroker;

import java.util.List;

/**
 * One engine's heap report for the web page: the heap's figures, the largest items of each kind
 * of wasted memory, the heap settings advice and the problems found. heapStatsResponse.totalCount
 * is set only when the engine analysed the dump.
 */
public class ReportResponse {
	/**
	 * The engine type that made this report, from PowerBroker; null until assigned.
	 */
	public PowerBroker.Type processor;
	public HeapStatsResponse heapStatsResponse = new HeapStatsResponse();
	/**
	 * The three duplicate lists share one row type, TopDuplicateHistogram, so each row holds a
	 * value, its size, its share and its object count.
	 */
	public List<TopDuplicateHistogram> duplicateStrings;
	public List<TopDuplicateHistogram> duplicateObjects;
	public List<TopDuplicateHistogram> duplicatePrimitiveArrays;
	public List<TopInefficientHistogram> inefficientCollections;
	public List<TopInefficientHistogram> inefficientObjectArrays;
	public List<TopInefficientHistogram> inefficientPrimitiveArrays;
	public List<TopBoxedNumberHistogram> boxedNumbers;
	public List<TopObjectHeader> objectHeaders;
	public String heapSettings;
	/**
	 * Problems as plain text lines, not the Problem objects that HeapHeroJSONResponse carries.
	 */
	public List<String> problems;

	public PowerBroker.Type getProcessor() {
		return processor;
	}

	public HeapStatsResponse getHeapStatsResponse() {
		return heapStatsResponse;
	}

	public List<TopDuplicateHistogram> getDuplicateStrings() {
		return duplicateStrings;
	}

	public List<TopDuplicateHistogram> getDuplicateObjects() {
		return duplicateObjects;
	}

	public List<TopDuplicateHistogram> getDuplicatePrimitiveArrays() {
		return duplicatePrimitiveArrays;
	}

	public List<TopInefficientHistogram> getInefficientCollections() {
		return inefficientCollections;
	}

	public List<TopInefficientHistogram> getInefficientObjectArrays() {
		return inefficientObjectArrays;
	}

	public List<TopInefficientHistogram> getInefficientPrimitiveArrays() {
		return inefficientPrimitiveArrays;
	}

	public List<TopBoxedNumberHistogram> getBoxedNumbers() {
		return boxedNumbers;
	}

	public List<TopObjectHeader> getObjectHeaders() {
		return objectHeaders;
	}

	public String getHeapSettings() {
		return heapSettings;
	}

	public List<String> getProblems() {
		return problems;
	}

	/** The heap's figures as display text. */
	public static class HeapStatsResponse {
		/**
		 * Every figure is text ready to show; none is parsed or checked here, and all start null.
		 */
		public String totalSize;
		public String totalCount;
		public String classCount;
		public String threadCount;
		public String wastedMemorySize;
		public String wastedMemoryPercentage;

		public String getTotalSize() {
			return totalSize;
		}

		public String getTotalCount() {
			return totalCount;
		}

		public String getClassCount() {
			return classCount;
		}

		public String getThreadCount() {
			return threadCount;
		}

		public String getWastedMemorySize() {
			return wastedMemorySize;
		}

		public String getWastedMemoryPercentage() {
			return wastedMemoryPercentage;
		}
	}
}
