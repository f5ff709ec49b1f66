/*
 * Helpers for the course pages. They get a visitor's geographic discount from an external HTTP API
 * and derive price, coupon and banner text from it. They also check whether the session user has
 * paid and compute the displayed learner count. getParityResponse caches the API's JSON in the
 * HTTP session, so later requests in that session reuse it. The readers getCouponCode,
 * getDiscountedPercentage and getCountry take that JSONObject and return a default when it is
 * null. getDiscountedPrice and the two banner builders take the percentage as an int, the form
 * getDiscountedPercentage returns. Most methods log and return a fallback rather than throw.
 */
package com.renvalor.academy.util;

import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.academy.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AcademyUtil {
    private static final Logger s_logger = LogManager.getLogger(AcademyUtil.class);

    /**
     * Base of the discount request; IDENTIFIER, IP_ADDRESS and the encoded IP are appended in that
     * order.
     */
    private static final String API_URL = "https://api.paritydeals.com/api/v1/deals/discount?pd_identifier=";
    private static final String IP_ADDRESS = "&ip_address=";
    /**
     * Request parameter holding the visitor IP, base64-encoded.
     */
    public static final String IP_ADDRESS_PARAM = "ipAddr";
    private static final String IDENTIFIER = "YOUR_PARITYDEALS_IDENTIFIER";
    /**
     * Session attribute key under which the API's JSONObject is cached.
     */
    public static final String PARITYDEAL_RESPONSE = "parityDealsResponse";

    public static final String ACADEMY_HOMEPAGE_PATH = "/java-performance-training.jsp";
    public static final String ACADEMY_COURSEPAGE_PATH = "/ac-course-java-performance.jsp";
    public static final String ACADEMY_CHECKOUT_PATH = "/ac-checkout.jsp";

    public static final String UNAUTHORIZED_ACCESS = "Access Denied! It looks like you haven't purchased this course.";

    /**
     * Added to the database count in getLearnerCount, and returned alone when that count fails.
     */
    public static final int LEARNERS_INITIAL_COUNT = 1684;
    public static JSONObject getParityResponse (HttpServletRequest request){
        try {
            // Passing TRUE creates a session if none exists, so caching works for visitors who
            // have not logged in.
            HttpSession session = request.getSession(Boolean.TRUE);
            JSONObject parityDealsResponse = (JSONObject) session.getAttribute(AcademyUtil.PARITYDEAL_RESPONSE);
            if (parityDealsResponse != null) {
                return parityDealsResponse;
            }

            // The IP comes from a request parameter, not from the connection's remote address. A
            // missing or invalid value returns null without calling the API or caching anything.
            String ip = request.getParameter(IP_ADDRESS_PARAM);
            if (!StringUtil.isValid(ip)) {
                return null;
            }
            ip = CodecUtil.base64Decode(ip);
            parityDealsResponse = invokeParityDealsAPI(ip);
            // When the API yields null, setting a null attribute stores nothing, so the next
            // request in the session calls the API again.
            session.setAttribute(AcademyUtil.PARITYDEAL_RESPONSE, parityDealsResponse);
            return parityDealsResponse;
        } catch (Exception e) {
            s_logger.error("Failed to get coupon code - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Returns the API's JSON body parsed into a JSONObject, or null on an empty body or any
     * exception.
     */
    private static JSONObject invokeParityDealsAPI(String ip) {
        try {
            if (TContext.isTest() || TContext.getTestParityDealResponse() != null) {
                // In test mode, or with the test response a run sets, a dummy response is returned instead of calling the API
                JSONObject dummyObject = new JSONObject(TContext.getTestParityDealResponse());
                return dummyObject;
            }

            StringBuilder apiURLBuilder = new StringBuilder();
            // The IP is URL-encoded, so an IPv6 address's ':' characters become %3A in the query.
            apiURLBuilder.append(API_URL).append(IDENTIFIER).append(IP_ADDRESS).append(URLEncoder.encode(ip, "UTF-8"));
            String responseStr = null;
            // try-with-resources closes the client after the body has been read.
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpGet req = new HttpGet(apiURLBuilder.toString());
                HttpResponse response = client.execute(req);

                StringBuilder sb = new StringBuilder();
                byte[] buff = new byte[4096];
                int n = 0;
                // Reads the whole body in 4096-byte chunks and decodes each chunk with the
                // platform default charset.
                try (InputStream is = response.getEntity().getContent()) {
                    while ((n = is.read(buff)) != -1) {
                        sb.append(new String(buff, 0, n));
                    }
                }
                responseStr = sb.toString();
                s_logger.info("ParityDeals API Response - " + responseStr);
            }

            // An empty body gives null; a non-JSON body makes the JSONObject constructor throw,
            // and the catch also returns null.
            if (!StringUtil.isValid(responseStr)) {
                return null;
            }

            JSONObject responseObj = new JSONObject(responseStr);
            return responseObj;
        } catch (Exception e) {
            s_logger.error("Failed to invoke ParityDeals API - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Integer arithmetic truncates the discount: 33 gives 300*33/100 = 99, so the price is 201.
     * Zero or a negative percentage keeps the full 300.
     */
    public static int getDiscountedPrice(int discountPercentage) {
        try {
            if (discountPercentage <= 0) {
                return 300;
            }

            // For example: 50% is for 300$, means discountAmt is 150$
            int discountAmt = 300 * discountPercentage / 100;
            // Price after the discount = 300-150
            int finalDiscountPrice = 300 - discountAmt;
            return finalDiscountPrice;
        } catch (Exception e) {
            s_logger.error("Failed to calculate discounted price - " + ExceptionUtil.getDetails(e));
            return 300;
        }
    }

    /**
     * Null is returned both when no response exists and when it has no couponCode key.
     */
    public static String getCouponCode(JSONObject parityDealsResponse) {
        try {
            if (parityDealsResponse == null || !parityDealsResponse.has("couponCode")) {
                return null;
            }
            return parityDealsResponse.getString("couponCode");
        } catch (Exception e) {
            s_logger.error("Failed to read coupon code property from the response - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Reads discountPercentage as a string and rounds it. For example "33.6" gives 34, and "12.5"
     * gives 13 because Math.round rounds halves up. A non-numeric string throws in Double.valueOf
     * and yields 0.
     */
    public static int getDiscountedPercentage(JSONObject parityDealsResponse) {
        try {
            if (parityDealsResponse == null) {
                return 0;
            }

            if(!parityDealsResponse.has("discountPercentage")) {
                return 0;
            }

            String percentageStr = parityDealsResponse.getString("discountPercentage");
            if (!StringUtil.isValid(percentageStr)) {
                return 0;
            }

            double percentageStrDouble = Double.valueOf(percentageStr);
            // Round to the nearest whole percentage
            int percentage = (int)Math.round(percentageStrDouble);
            return percentage;
        } catch (Exception e) {
            s_logger.error("Failed to read discounted percentage property from the response - " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }

    /**
     * The empty string, not null, is the fallback when the response or its country key is absent.
     */
    public static String getCountry(JSONObject parityDealsResponse) {
        if (parityDealsResponse != null && parityDealsResponse.has("country")) {
            return parityDealsResponse.getString("country");
        }

        return "";
    }

    /**
     * Returns null when no valid country is known. Otherwise it returns a span such as "It looks
     * like you're from India, get 50% off" for country India and 50.
     */
    public static String getCourseTopBtnDiscountText(JSONObject parityDealsResponse, int percentage) {
        String country = getCountry(parityDealsResponse);
        if (!StringUtil.isValid(country)) {
            return null;
        }

        StringBuilder  builder = new StringBuilder();
        builder.append("<span class=\"super\" id=\"top_discount_text\">")
            .append("It looks like you're from ")
            .append(country)
            .append(", get ")
            .append(percentage)
            .append("% off")
            .append("</span>");
        return builder.toString();
    }

    /**
     * Same country check as the top text, but builds a paragraph ending in fixed struck-through
     * price text instead of a span.
     */
    public static String getCourseDownBtnDiscountText(JSONObject parityDealsResponse, int percentage) {
        String country = getCountry(parityDealsResponse);
        if (!StringUtil.isValid(country)) {
            return null;
        }

        StringBuilder  builder = new StringBuilder();
        builder.append("<p class=\"discount-text\" id=\"bottom_discount_text\">")
            .append("It looks like you're from ")
            .append(country)
            .append(", get ")
            .append(percentage)
            .append("% off on <span class=\"strikethrough yellow\">$250</span> course </p>");
        return builder.toString();
    }

    /**
     * True only when the session user has a SUCCEEDED payment for the first course and that
     * payment is active.
     */
    public static boolean isPaidUser(HttpServletRequest request) {
        try {
            User user = (User) request.getSession().getAttribute("user");
            if (user == null) {
                return Boolean.FALSE;
            }

            // Pick the first course
            AcademyCourseDAO courseDAO = new AcademyCourseDAO();
            // If selectAll returns an empty list, get(0) below throws and the catch returns false.
            List<AcademyCourseData> acCourseData = courseDAO.selectAll();

            AcademyPaymentDAO paymentDAO = new AcademyPaymentDAO();
            AcademyPaymentData paymentData
                = paymentDAO.selectByUserIdCourseIdPaymentStatus(user.getUserId(), acCourseData.get(0).getCourseId(), PaymentStatus.SUCCEEDED.getStatus());
            if (paymentData == null) {
                return Boolean.FALSE;
            }

            return paymentData.isActive();
        } catch (Exception e) {
            s_logger.error("Failed to check if the logged user has paid for the course - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * The shown count is the database total plus LEARNERS_INITIAL_COUNT; for example, 16 learners
     * in the database shows as 1700.
     */
    public static int getLearnerCount() {
        try {
            AcademyPaymentDAO academyPaymentDAO = new AcademyPaymentDAO();
            int dbLearnersCount = academyPaymentDAO.totalLearnersCount();

            return dbLearnersCount + LEARNERS_INITIAL_COUNT;
        } catch (Exception e) {
            s_logger.error("Failed to calculate learnersCount - " + ExceptionUtil.getDetails(e));
        }
        return LEARNERS_INITIAL_COUNT;
    }
}
