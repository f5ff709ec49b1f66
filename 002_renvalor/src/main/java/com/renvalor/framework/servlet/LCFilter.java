package com.renvalor.framework.servlet;

import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Licence filter. Licensed editions (enterprise, enterprise hosted, trial) serve only the pages and
 * APIs of the products the licence grants (Product's URIs); the free edition serves its public
 * pages. The products come from the licence feature "Products" (comma-separated Product names, or
 * ALL); a trial licence grants the trial products.
 */
public class LCFilter implements Filter {

	private static final Logger s_logger = LogManager.getLogger(LCFilter.class);

	public static final String PRODUCTS = "Products";
	public static final String NOT_LICENSED = "Sorry! This product is not licensed. Please purchase a license.";

	private static volatile int s_port = Integer.getInteger("jetty.port", 8080);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		validateUploadDirSet();
		if (isLicensedEdition()) {
			s_logger.info("Licensed products: " + getConfiguredProducts() + ", not licensed: "
					+ Product.findMissingProducts(getConfiguredProducts()));
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		if (httpRequest.getLocalPort() > 0) {
			s_port = httpRequest.getLocalPort();
		}
		String path = httpRequest.getServletPath();
		if (isLicensedEdition() && !isLicensedURI(path)) {
			s_logger.error(NOT_LICENSED + " " + path);
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			if (Product.isAPIRequest(path)) {
				String error = (String) BaseAPIResponseBuilder.buildErrorResponse(NOT_LICENSED, APIServlet.acceptType(httpRequest), null);
				HttpResponseUtil.writeResponse(httpResponse, error, APIServlet.acceptType(httpRequest));
			} else {
				App app = App.getApp(httpRequest);
				httpRequest.getSession(Boolean.TRUE).setAttribute("error", NOT_LICENSED);
				httpRequest.getRequestDispatcher(app.errorPage() != null ? app.errorPage() : App.NO_APP.errorPage())
						.forward(httpRequest, httpResponse);
			}
			return;
		}
		filterChain.doFilter(request, response);
	}

	private static boolean isLicensedEdition() {
		return AppOfferingEnum.isEnterprise() || AppOfferingEnum.isEnterpriseHosted() || AppOfferingEnum.isTrial();
	}

	/**
	 * @return true for a path of a licensed product, or of no product at all.
	 */
	private static boolean isLicensedURI(String path) {
		List<Product> configuredProducts = getConfiguredProducts();
		boolean isProductURI = Boolean.FALSE;
		for (Product product : Product.values()) {
			if (Arrays.asList(product.getURIs()).contains(path)) {
				if (configuredProducts.contains(product)) {
					return Boolean.TRUE;
				}
				isProductURI = Boolean.TRUE;
			}
		}
		return !isProductURI;
	}

	/**
	 * @return the products the licence grants; empty without a licence.
	 */
	public static List<Product> getConfiguredProducts() {
		try {
			if (AppOfferingEnum.isTrial()) {
				return Arrays.asList(Product.trialProducts());
			}
			String products = LicenseManager.getInstance().getFeature(PRODUCTS);
			if (!StringUtil.isValid(products)) {
				return new ArrayList<>();
			}
			if (Product.ALL.equalsIgnoreCase(products.trim())) {
				return Arrays.asList(Product.values());
			}
			return Product.getProducts(products);
		} catch (Exception e) {
			s_logger.error("Failed to read the licensed products - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>();
	}

	public static boolean isGCLicense() {
		List<Product> products = getConfiguredProducts();
		return products.contains(Product.GC_WEB) || products.contains(Product.GC_API);
	}

	public static boolean isFTLicense() {
		List<Product> products = getConfiguredProducts();
		return products.contains(Product.FT_WEB) || products.contains(Product.FT_API);
	}

	public static boolean isHHLicense() {
		List<Product> products = getConfiguredProducts();
		return products.contains(Product.HH_WEB) || products.contains(Product.HH_API);
	}

	/**
	 * @return this server as "host-port": its address and the port requests reach it on (the
	 *         jetty.port setting, else 8080, until the first request passes this filter).
	 */
	public static String getHostPort() {
		String host = "127.0.0.1";
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			s_logger.error("Failed to read the host address - " + ExceptionUtil.getDetails(e));
		}
		return host + "-" + s_port;
	}

	/**
	 * Tells on the console (the log may not be set up without it) when the uploadDir system
	 * property is not set.
	 */
	public static boolean validateUploadDirSet() {
		if (StringUtil.isValid(System.getProperty(FileUtil.UPLOAD_DIR))) {
			return Boolean.TRUE;
		}
		System.out.println("The uploadDir system property is not set: start the application with -DuploadDir=<folder>");
		return Boolean.FALSE;
	}

	@Override
	public void destroy() {
	}
}
