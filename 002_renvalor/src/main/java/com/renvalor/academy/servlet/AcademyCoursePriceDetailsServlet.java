/*
 * Answers a POST with the course's discounted price details as a JSON Response. AcademyUtil turns
 * the request into a parity-deals JSON object, from which the discount percentage, discounted
 * price, coupon code and country are read and packed into a results string. The finally block
 * prints the Response on every exit path, so an early return or a caught exception still sends a
 * body.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet implementation class AcademyCoursePriceDetailsServlet
 */
public class AcademyCoursePriceDetailsServlet extends HttpServlet {
	protected static final Logger s_logger = LogManager.getLogger(AcademyCoursePriceDetailsServlet.class);

	public AcademyCoursePriceDetailsServlet() {
		super();
	}
	
    public static final 	String 				FAILED_MSG					= "Sorry! Failed to get course price.";
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		
		Gson    gson = new Gson();
		Response res = new Response();
		
		try {
			JSONObject parityDealsResponse = AcademyUtil.getParityResponse(request); 
			// With no parity data the reply is status false with no message; the return still
			// passes through finally, which writes the body.
			if (parityDealsResponse == null) {
				res.setStatus(Boolean.FALSE);
				return;
			}
			
			int    discountPercentage  = AcademyUtil.getDiscountedPercentage(parityDealsResponse);
			// The price is derived only from the percentage, so it depends on the parity response
			// just through that one number.
			int    discountPrice 	   = AcademyUtil.getDiscountedPrice(discountPercentage);
			String couponCode		   = AcademyUtil.getCouponCode(parityDealsResponse);
			String country			   = AcademyUtil.getCountry(parityDealsResponse);
			
			JSONObject obj = new JSONObject();
			obj.put("discountPercentage", discountPercentage);
			obj.put("discountPrice", 	  discountPrice);
			obj.put("couponCode", 		  couponCode);
			obj.put("country", 			  country);			
			
			// The results field holds already-serialized JSON text, so Gson emits it as an escaped
			// string inside the outer object and the client must parse it a second time.
			res.setResults(obj.toString());
			res.setStatus(Boolean.TRUE);
			res.setRedirectTo("./ac-course-java-performance.jsp");
		} catch (Exception e) {
			// Any failure, including one thrown by AcademyUtil, reaches the client only as the
			// fixed FAILED_MSG; the details go to the log.
			s_logger.error("Failed to get course price details" + " - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
		} finally {
			output.print(gson.toJson(res));
			output.flush();
		}
	}
	
}
