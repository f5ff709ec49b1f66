/*
 * Builds the HTML snippet shown for a heap-report recommendation. Trial and free editions outside
 * the exempt cloud instance types get a purchase prompt. Others get a link built from SEE_REC and
 * the problem type's recommendation location. Any exception while building falls back to
 * HeapHTMLBuilders.RE_FAILED.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Re {
	
	protected static final Logger s_logger = LogManager.getLogger(Re.class);
	/**
	 * The %s receives the problem type's recommendation location, plus an optional ?y=t query.
	 */
	public static final String SEE_REC = "<p>Please refer to our <a href=\"heap-recommendations\\%s\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>recommendations.</u></a></p>";
	
	public static String getRecommendation(ProblemType pt, HttpServletRequest req) { 
		try {
			if((AppOffering.isTrial() || AppOffering.isFree()) && !CloudUtil.isDashboardInstance()) 
				return "<p>To see our recommendations, please purchase <a href=\"http://pricing.example/heap-pricing.jsp\" target=\"_blank\">"
					 + "<u style=\"color:#FB4D2A;\">Enterprise Edition.</u>"
					 + "</a></p>"; 
			
			// The ?y=t suffix is chosen here from the request. getRecommendations below chooses it
			// from the running App instead.
			String ycParam = AppOffering.isYCrashReport(req) ? "?y=t" : "";
			return String.format(SEE_REC, pt.getRecommendationLocation()+ycParam);
		} catch (Exception e) {
			s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.RE_FAILED;
		}
		
	}
	
	public static String getRecommendations(ProblemType pt) { 
		try {
			// Unlike the request-based variant, receiver instances are also exempt from the
			// purchase prompt.
			if((AppOffering.isTrial() || AppOffering.isFree()) && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) 
				return "<p>To see our recommendations, please purchase <a href=\"http://pricing.example/heap-pricing.jsp\" target=\"_blank\">"
					 + "<u style=\"color:#FB4D2A;\">Enterprise Edition.</u>"
					 + "</a></p>"; 
			
			App app = App.getApp();
			String ycParam = App.HEAP_HERO != app ? "?y=t" : "";
			return String.format(SEE_REC, pt.getRecommendationLocation()+ycParam);
		} catch (Exception e) {
			s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.RE_FAILED;
		}
		
	}
	
	public static String getRecommendation(ProblemType pt) { 
		return "<p>To see our recommendations, please purchase <a href=\"http://pricing.example/heap-pricing.jsp\" target=\"_blank\">"
			 + "<u style=\"color:#FB4D2A;\">Enterprise Edition.</u>"
			 + "</a></p>"; 
	}
	
	public static boolean isRecommendationsFromYcrash(HttpServletRequest request) {
		try { 
			// A missing Referer header makes getHeader return null and contains throw. The catch
			// then leads to a true result, as any other exception does.
			if(request.getHeader("Referer").contains("isWCReport") || request.getHeader("Referer").contains("heap-report-wc") || (request.getHeader("Referer").contains("object-headers.jsp") && !request.getHeader("Referer").contains("y=t")))
				return Boolean.TRUE;
			else 
				return Boolean.FALSE;
		} catch(Exception e) {
			s_logger.error("Failed in isRecommendationsFromYcrash(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}
}
