/*
 * Holds the database and search-service settings in static fields that are filled once when the
 * class initializes. For each setting, a JVM system property of the same name wins, trimmed, over
 * the value from the connector properties file. Getters expose the values, for example to
 * AWSElasticSearchConnector, whose first use of a getter triggers the load. getConnection opens a
 * new MySQL connection on every call.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBCConnector {	
	private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);
	
	private final static String JDBC_DRIVER = "com.mysql.jdbc.Driver";	
	private final static String CONNECTION_QUERY_STRING = "?useUnicode=yes&characterEncoding=UTF-8";
	
	private static String DB_URL;
	private static String USER;
	private static String PASS;
	private static String YC_ANSWERS_API_URL;
	private static String HOST;
	private static String SERVICE_NAME;
	private static String ES_REGION;
	private static String ACCESS_KEY;
	private static String SECRETE_KEY;
	
	static{
		// Runs on first use of the class, so every getter sees loaded values.
		loadJDBCProperties();
		
	}
	
	/**
	 * Load properties for DB connection
	 */
	public static void loadJDBCProperties(){
		Properties JDBCProperties = FileUtil.loadConnectorProperties ();
  		
  		if(System.getProperty("JDBC_URL") != null){
  			DB_URL = System.getProperty("JDBC_URL").trim();
  		}else{
  			// The file value is not trimmed, unlike system property values.
  			DB_URL = String.valueOf(JDBCProperties.get("JDBC_URL"));
  		}
  		
  		if(System.getProperty("JDBC_USER") != null){
  			USER = System.getProperty("JDBC_USER").trim();
  		}else{
  			USER = String.valueOf(JDBCProperties.get("JDBC_USER"));
  		}  
  		
  		if(System.getProperty("JDBC_PASSWORD") != null){
  			PASS = System.getProperty("JDBC_PASSWORD").trim();
  		}else{
  			PASS = String.valueOf(JDBCProperties.get("JDBC_PASSWORD"));
  		}
  		
  		if(System.getProperty("YCANSWERS_API") != null){
  			YC_ANSWERS_API_URL = System.getProperty("YCANSWERS_API").trim();
  		}else{
  			YC_ANSWERS_API_URL = String.valueOf(JDBCProperties.get("YCANSWERS_API"));
  		}
  		
  		if(System.getProperty("HOST") != null){
  			HOST = System.getProperty("HOST").trim();
  		}else{
  			HOST = String.valueOf(JDBCProperties.get("HOST"));
  		}
  		
  		if(System.getProperty("SERVICE_NAME") != null){
  			SERVICE_NAME = System.getProperty("SERVICE_NAME").trim();
  		}else{
  			SERVICE_NAME = String.valueOf(JDBCProperties.get("SERVICE_NAME"));
  		}
  		
  		if(System.getProperty("ES_REGION") != null){
  			ES_REGION = System.getProperty("ES_REGION").trim();
  		}else{
  			ES_REGION = String.valueOf(JDBCProperties.get("ES_REGION"));
  		}

		if(System.getProperty("ACCESS_KEY") != null){
  			ACCESS_KEY = System.getProperty("ACCESS_KEY").trim();
  		}else{
  			ACCESS_KEY = String.valueOf(JDBCProperties.get("ACCESS_KEY"));
  		}
  		
		if(System.getProperty("SECRETE_KEY") != null){
  			SECRETE_KEY = System.getProperty("SECRETE_KEY").trim();
  		}else{
  			SECRETE_KEY = String.valueOf(JDBCProperties.get("SECRETE_KEY"));
  		}		
		
	}	
	
	public static Connection getConnection(){	
		Connection conn = null;		
		// No pooling: every call registers the driver if needed and opens a new connection, which
		// the caller must close.
		try{
			//Register JDBC driver
			Class.forName(JDBC_DRIVER);
			
			
			s_logger.info("Creating new connection to database...");
			
			conn = DriverManager.getConnection(DB_URL+CONNECTION_QUERY_STRING,USER,PASS);
			
		}catch(Exception exception){
			// The cause is logged here because the exception thrown below carries only a fixed
			// message.
			s_logger.error("Failed to get connection: "+ExceptionUtil.getDetails(exception)+", "+DB_URL+", "+USER);
			throw new IllegalStateException("DB Connection failed!");	
		}
		return conn;
	}	
	

	public static String jdbcURL(){
		return DB_URL;
	}	
	
	public static String getYCAnswersAPIURL(){
		return YC_ANSWERS_API_URL;
	}	

	public static String getHost(){
		return HOST;
	}	
	
	public static String getServiceName(){
		return SERVICE_NAME;
	}	
	
	public static String getESRegion(){
		return ES_REGION;
	}

	public static String getESAccessKey(){
		return ACCESS_KEY;
	}	

	public static String getESSecreteKey(){
		return SECRETE_KEY;
	}
	
	
}
