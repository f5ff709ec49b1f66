/*
 * Builds and sends signed HTTPS requests to a search service hosted on AWS. generateRequest reads
 * host, service name and region from JDBCConnector, assembles a JSON request and signs it with
 * Signature Version 4 through signRequest. executeRequest then runs the signed request through
 * ElasticSearchClientHandler and returns its AWSResponse. Credentials are built once and cached in
 * a static field shared by every call. Both public methods log failures and return null instead of
 * throwing.
 */
package com.renvalor.framework.connector;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.renvalor.entity.AWSResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSElasticSearchConnector {	
	
	public static final Logger s_logger = LogManager.getLogger(AWSElasticSearchConnector.class);
	
	
	public static final String HTTPS = "https://";
	public static final String ES_HOST = "HOST";
	public static final String ES_REGION = "REGION";
	public static final String ES_SERVICE_NAME = "SERVICE_NAME";
	public static final String ES_API_KEY = "API_KEY";
	public static final String ACCESS_KEY = "ACCESS_KEY";
	public static final String SECRETE_KEY = "SECRETE_KEY";
		
	
	
	/**
	 * Built on the first signRequest call from JDBCConnector's access and secret keys and reused
	 * afterwards, so later changes to those keys are not picked up.
	 */
	private static AWSCredentials s_credentials;	
	private static Properties prop;
	
	
	/**
	 * Returns null if any step fails, signing included, so callers must check the result before
	 * passing it to executeRequest.
	 */
	public static Request generateRequest(String url, String payload, Map<String, List<String>> parameters, HttpMethodName methodType){
		try{
			s_logger.info("AWSElasticSearchConnector#generateRequest() invoked");
			s_logger.info("Request payload - "+payload);
			s_logger.info("Request URL - "+url);
			
			String host = JDBCConnector.getHost();
			String serviceName = JDBCConnector.getServiceName();
			String region = JDBCConnector.getESRegion();
			s_logger.info("Host: "+host+", Searvice Name: "+serviceName+", Region: "+region);	
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("content-type", "application/json");
			Request request = new DefaultRequest(serviceName);
			request.setHeaders(headers);
			
			if(StringUtil.isValid(payload)){
				// String.getBytes() with no argument encodes with the platform default charset,
				// which is not necessarily UTF-8.
				request.setContent(new ByteArrayInputStream(payload.getBytes()));
			}
			if(parameters != null){
				s_logger.info("Setting query param");
				request.setParameters(parameters);
			}
			
			request.setEndpoint(URI.create(HTTPS+host+url));
			request.setHttpMethod(methodType);
			// signRequest logs its own failures and rethrows them, so an unsigned request is not
			// returned here.
			signRequest(request, serviceName, region);
			return request;		
		}catch (Exception exception) {
			s_logger.error("Failed to generate AWS ES request - "+ExceptionUtil.getDetails(exception));
			return null;
		}	
	}
	
	/**
	 * API to sign the request
	 * 
	 * @param request
	 */
	private static void signRequest(Request request, String serviceName, String region) {
		try {
			if(s_credentials == null){
				s_credentials = new BasicAWSCredentials(JDBCConnector.getESAccessKey(),JDBCConnector.getESSecreteKey());
			}
			// A new signer is made for each request and given the same region and service name as
			// the request, so the signature scope matches the target service.
			AWS4Signer aws4Signer = new AWS4Signer();			
			aws4Signer.setRegionName(region);
			aws4Signer.setServiceName(serviceName);
			aws4Signer.sign(request, s_credentials);
		} catch (Exception exception) {
			s_logger.error("Failed to sign the reuqest using AWSS4Signer - "+ExceptionUtil.getDetails(exception));
			throw new RuntimeException(exception);
		}
	}
	
	
	/**
	 * API to execute ES request
	 * @param request
	 * @return
	 */
	public static AWSResponse executeRequest(Request request){
		try {
			// A fresh configuration and client handler are created on every call; nothing is
			// reused between requests.
			ClientConfiguration configuration = new ClientConfiguration();
			ExecutionContext context = new ExecutionContext(true);
			ElasticSearchClientHandler client = new ElasticSearchClientHandler(configuration);
			return client.execute(context, request);
		} catch (Exception exception) {			
			s_logger.error("Error executing AWS ES request -"+ExceptionUtil.getDetails(exception));
			// Null here means execution failed, and the cause is only in the log.
			return null;
		}		
	}
	
}
