/*
 * Groups request URI paths into product features and answers which paths are API endpoints. Each
 * constant holds its own path array. buildAPIURIs merges the three API groups with a hand-kept
 * list of further paths into a map, and getAPIURIs caches that map in the shared static field on
 * first use so isAPIRequest can do exact lookups. The other helpers turn a comma-separated product
 * list into constants, list the products absent from a configured set, and give the set offered
 * for trials.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Product {

	/**
	 * Paths may repeat across constants, so a path does not identify a single product.
	 */
	GC_WEB(//
			new String[] { //
					"/gc-index.jsp", //
					"/gceasy-index.jsp", //
					"/gceasy-s3-index1.jsp", //
					"/diamondGCUpload", //
					"/diamondGCProcess", //
					"/diamondgc-report.jsp", //
					"/gc-easy-progress.jsp", //
					"/gc-easy-s3-progress.jsp", //
					"/1app-receiver", //
					"/gc-web-api", //
			}), //
	GC_API(//
			new String[] { //
					"/analyzeGC", //
					"/std-format-api", //
					"/gc-web-api" //
			}), //
	GC_DASHBOARD(//
			new String[] { //
					"/gc-dashboard.jsp", //
					"/gc-dashboard-api.jsp" //
			}), //
	FT_WEB(//
			new String[] { //
					"/ft-index.jsp", //
					"/ft-s3-index.jsp", //
					"/fastthreadUpload", //
					"/fastthreadProcess", //
					"/ft-thread-report.jsp", //
					"/ft-thread-report-multi.jsp", //
					"/fastthreadS3Process", //
					"/1app-receiver", //
					"/ft-web-api" //
			}), //
	FT_API(//
			new String[] { //
					"/threaddump-api", //
					"/fastthread-api", //
					"/ft-web-api", //
			}), //
	HH_WEB(//
			new String[] { //
					"/heap-index.jsp", //
					"/heap-s3-index.jsp", //
					"/heap-dump-upload", //
					"/heap-dump-process", //
					"/heap-dump-s3-process", //
					"/analyze-hd-web", //
					"/my-heap-report", //
					"/1app-receiver-heap", //
					"/heap-report2_0.jsp", //
			}), //
	HH_API(//
			new String[] { //
					"/analyze-hd-api", //
			}), //
	YC(//
			new String[] { //
					"/ycrash-receiver", //
					"/yc-receiver", //
					"/yc-receiver-heap", //
					"/yc-fin", //
					"/yc-attendance", //
					"/yc-compare-report", //
					"/m3-history", //
					"/m3-receiver", //
					"/m3-fin", //
					"/bundle-upload", //
					"/remote-capture", //
					"/deleteReport", //
					"/top-data", //
					"/df-data", //
					"/vmstat-data", //
					"/notification", //
					"/export-file", //
					"/yc-recent-export-summary", //
					"/yc-export-summary", //
			}) //
	;

	private static final Logger s_logger = LogManager.getLogger(Product.class);

	public static String ALL = "ALL";
	private String[] URIs;
	/**
	 * Stays null until getAPIURIs first runs; assigning it directly replaces the map that every
	 * API check reads.
	 */
	public static volatile Map<String, Boolean> apiURIs;

	private Product(String URIs[]) {
		this.URIs = URIs;
	}

	public String[] getURIs() {
		return this.URIs;
	}

	public static Product[] trialProducts() {
		Product[] products = Product.values();
		// The array is sized one short of all constants because exactly one constant is skipped
		// below; with the eight constants this returns seven, in declaration order.
		Product[] trialProducts = new Product[products.length - 1];
		int counter = 0;
		//Product.GC_Dashboard not included
		for (Product product : products) {
			if (product != GC_DASHBOARD) {
				trialProducts[counter++] = product;
			}
		}
		return trialProducts;
	}

	public static boolean isAPIRequest(final String requestURLLastPart) {
		try {
			// Matching is by exact key, so the path must include the leading slash and nothing
			// after it. A null or unknown path yields false, and any failure is logged and also
			// gives false.
			Boolean isAPI = getAPIURIs().get(requestURLLastPart);
			return isAPI != null && isAPI;
		} catch (Exception e) {
			s_logger.error("Failed to handle isAPIRequest: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static Map<String, Boolean> getAPIURIs() {
		// Built lazily on the first call and reused afterwards; once the map exists, later edits
		// to the constants' arrays are not seen.
		if (apiURIs == null) {
			apiURIs = buildAPIURIs();
		}
		return apiURIs;
	}

	public static Map<String, Boolean> buildAPIURIs() {
		Map<String, Boolean> apiURIs = new HashMap<>();
		for (String apiURI : GC_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		for (String apiURI : FT_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		for (String apiURI : HH_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		// YC paths are listed here by hand rather than taken from YC.getURIs(), so a path added to
		// YC is not treated as an API path unless it is also added here; some entries here belong
		// to no constant.
		apiURIs.put("/ycrash-receiver", Boolean.TRUE);
		apiURIs.put("/yc-receiver", Boolean.TRUE);
		apiURIs.put("/yc-receiver-heap", Boolean.TRUE);
		apiURIs.put("/yc-fin", Boolean.TRUE);
		apiURIs.put("/yc-attendance", Boolean.TRUE);
		apiURIs.put("/yc-reader", Boolean.TRUE);
		apiURIs.put("/m3-history", Boolean.TRUE);
		apiURIs.put("/m3-receiver", Boolean.TRUE);
		apiURIs.put("/m3-fin", Boolean.TRUE);
		apiURIs.put("/bundle-upload", Boolean.TRUE);
		apiURIs.put("/remote-capture", Boolean.TRUE);
		apiURIs.put("/deleteReport", Boolean.TRUE);
		apiURIs.put("/top-data", Boolean.TRUE);
		apiURIs.put("/df-data", Boolean.TRUE);
		apiURIs.put("/vmstat-data", Boolean.TRUE);
		apiURIs.put("/dashboard-calendar", Boolean.TRUE);
		apiURIs.put("/rca-builder", Boolean.TRUE);
		apiURIs.put("/tags", Boolean.TRUE);
		apiURIs.put("/notification", Boolean.TRUE);

		apiURIs.put("/yc-load-report-ft", Boolean.TRUE);
		apiURIs.put("/yc-load-report-gc", Boolean.TRUE);
		apiURIs.put("/yc-load-report-hd", Boolean.TRUE);

		return apiURIs;
	}

	public static List<Product> findMissingProducts(List<Product> configuredFeatures) {
		List<Product> allFeatures = Arrays.asList(Product.values());
		// Null or empty input means every product is missing, and that path returns the fixed-size
		// list from Arrays.asList, while the other path returns a new ArrayList. Example:
		// configuring GC_WEB and GC_API yields the other six in declaration order.
		if (configuredFeatures == null || configuredFeatures.size() == 0) {
			return allFeatures;
		}
		List<Product> missingFeatures = new ArrayList<>();
		for (Product aFeature : allFeatures) {
			if (!configuredFeatures.contains(aFeature)) {
				missingFeatures.add(aFeature);
			}
		}
		return missingFeatures;
	}

	/**
	 * Converts the comma separated list formatted string into List of Product objects.
	 */
	public static List<Product> getProducts(String rawProductsString) {
		List<Product> features = new ArrayList<Product>();
		try {
			String[] featuresString = rawProductsString.split(",");
			for (String featureString : featuresString) {
				if (StringUtil.isValid(featureString)) {
					// valueOf needs the exact constant name after trimming and throws for an
					// unknown one, which ends the loop through the catch; for "GC_WEB, FOO,
					// FT_API" only GC_WEB is returned. A null input string likewise yields an
					// empty list.
					Product product = Product.valueOf(featureString.trim());
					if (product != null) {
						features.add(product);
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read features set from license file: " + ExceptionUtil.getDetails(e));
		}
		return features;
	}
}
