/*
 * Wraps HttpURLConnection in blocking helpers for POST, GET and DELETE calls, raw file posts and
 * stream uploads. Each helper opens its own connection, sets the method, Content-Type and any
 * extra headers, and writes an optional body encoded with the charset named in the request
 * Content-Type. Where a string is returned, the whole response is buffered as bytes and decoded
 * with the charset from the response Content-Type through charsetOf. Failures are printed and
 * rethrown, and the elapsed time is printed in a finally block. No state is shared between calls
 * apart from constants.
 */
package com.renvalor.framework.connector;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class HTTPConnector {	
	
	public static final String POST_METHOD = "POST";
	public static final String PUT_METHOD = "PUT";
	public static final String GET_METHOD = "GET";
	public static final String DELETE_METHOD = "DELETE";
	
	
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	
	private static final String LINE_FEED = "\r\n";
	
	/**
	 * Streams the file at filePath as the request body, with fixed Content-Type "text" and
	 * Content-Encoding "zip" headers, and returns the decoded response text.
	 */
	public static String postBinRequest(String endPoint, String filePath) throws Exception{
		URL url = null;
    	HttpURLConnection connection = null;
    	long startTime =  System.currentTimeMillis();
    	try {
			System.out.println("End Point: "+endPoint);
			url = new URL(endPoint);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(HTTPConnector.POST_METHOD);
			connection.setDoOutput(true);
			connection.setRequestProperty(CONTENT_TYPE, "text");
			connection.setRequestProperty(CONTENT_ENCODING, "zip");
			try(InputStream is = new FileInputStream(filePath);
				OutputStream os = connection.getOutputStream();) {
				int byteRead;
				// read() returns one byte as 0 to 255, or -1 at end of file, and write(int) sends
				// that byte, so the file is copied unchanged.
				while((byteRead = is.read()) != -1){
					os.write(byteRead);
				}
			}
			// Reading the status code completes the request, so the body must be fully written and
			// its stream closed before this call.
			int respCode = connection.getResponseCode();
			// Only 200 and 202 count as success here; 201 and all other codes throw, and the catch
			// block prints and rethrows.
			if (respCode != 200 && respCode != 202) {
				throw new IllegalStateException("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
			}
			 StringBuilder sb = new StringBuilder();
			 byte[] buff = new byte[4096];
			 int n = 0;
			 // Chunks are collected as raw bytes and decoded once at the end, so a multibyte
			 // character split across two 4096-byte reads still decodes correctly.
			 ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 try(InputStream is1 = connection.getInputStream();){
				 while ((n = is1.read(buff)) != -1) {
					 bos.write(buff, 0, n);
				 }
			 }
			 // For a response type of "application/json; charset=UTF-8" this decodes as UTF-8;
			 // without a charset parameter the platform default is used.
			 sb.append(new String(bos.toByteArray(), charsetOf(connection.getContentType())));
			 System.out.println("Staus Code: "+respCode+", Response Payload: "+sb.toString());
			 return sb.toString();	
			 		
		} catch (Exception exception) {
			System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to "+endPoint+", contents: "+filePath+", because of: "+exception);
			exception.printStackTrace();
			throw exception;
		} 
    	finally{    		
			System.out.println(endPoint+" Elapsed Time: "+(System.currentTimeMillis() - startTime));
    	}
	}

	
	/**
	 * API to post the request
	 * @param endPoint
	 * @param request
	 * @return
	 */
	 public static String postRequest(String endPoint, String request, String contentType) throws Exception {
		 // Delegates with no extra headers.
		 return postRequest(endPoint, request, contentType, null );		 		 
	}
	 
	  /**
	   * Post Reuqest with proerties
	   * @param endPoint
	   * @param request
	   * @param contentType
	   * @param httpHeaders
	   * @return
	   * @throws Exception
	   */
	public static String postRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders)
			throws Exception {
		URL url = null;
    	HttpURLConnection connection = null;
    	long startTime =  System.currentTimeMillis();
		try {
			System.out.println("End Point: "+endPoint+", Content Type:"+contentType);
			url = new URL(endPoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(HTTPConnector.POST_METHOD);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// Content-Type is set before the extra headers, so a "Content-Type" entry in
			// httpHeaders replaces this value.
			if(contentType != null){
				connection.setRequestProperty(CONTENT_TYPE, contentType);
			}
			if(httpHeaders != null){
				for(String headers : httpHeaders.keySet()) {
		    		connection.setRequestProperty(headers, httpHeaders.get(headers));
		    	}
			}
			// A null request sends no body.
			if(request !=  null){
				// The charset is read back from the connection rather than taken from contentType,
				// so an override from httpHeaders decides the encoding: "text/plain;
				// charset=ISO-8859-1" sends Latin-1 bytes.
				Charset requestCharset = charsetOf(connection.getRequestProperty(CONTENT_TYPE));
				try(OutputStream os = connection.getOutputStream();){						
					byte[] lBytes = request.getBytes(requestCharset);
					os.write(lBytes);
				}
			}			
			int respCode = connection.getResponseCode();			
			// 200, 201 and 202 are accepted; any other status throws with the server's message.
			if (respCode != 200 && respCode != 202 && respCode != 201) {				
				throw new IllegalStateException("Server responded with status code: " + respCode + ", message: "+connection.getResponseMessage());				
			} 
				
			
			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try(InputStream is1 = connection.getInputStream();){
				while ((n = is1.read(buff)) != -1) {
					bos.write(buff, 0, n);
				}
			}
			sb.append(new String(bos.toByteArray(), charsetOf(connection.getContentType())));
			System.out.println("Staus Code: "+respCode+", Response Payload: "+sb.toString());
			return sb.toString();	
		} catch (Exception exception) {
			System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to " + endPoint
					+ ", contents: " + request + ", because of: " + exception);
			exception.printStackTrace();
			throw exception;
		} finally {
			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
		}
	}
	         
	
	
	 /**
	  * Upload multi part file
	  * @param url
	  * @param boundary
	  * @param fileName
	  * @param inputStream
	  * @param httpHeaders
	  * @param contentType
	  * @return
	  * @throws Exception
	  */
	 public static int uploadMultipartRequest(String url, String boundary, String fileName, InputStream inputStream, Map<String, String> httpHeaders, String contentType) throws Exception{
		 HttpURLConnection httpConn = null;
		 PrintWriter writer = null;
		 try {
			 URL u = new URL(url);
		     httpConn = (HttpURLConnection) u.openConnection();
		     httpConn.setUseCaches(false);
		     httpConn.setDoOutput(true);
		     httpConn.setDoInput(true);
		     httpConn.setRequestProperty("Content-Type", contentType);
		     httpConn.setRequestProperty("User-Agent", "CodeJava Agent");

		     OutputStream outputStream = httpConn.getOutputStream();
		     // The writer wraps the same output stream, so closing it also closes the request body
		     // stream.
		     writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
		     
		     // Upload the file
		     writer.flush();
		     
		     byte[] buffer = new byte[4096];
		     int bytesRead = -1;
		     // Bytes are copied in chunks of up to 4096 until the caller's stream reports end of
		     // input.
		     while ((bytesRead = inputStream.read(buffer)) != -1) {
		         outputStream.write(buffer, 0, bytesRead);
		     }
		     outputStream.flush();
		     inputStream.close();
		     
		     writer.flush();
		     writer.close();
		 
		     // checks server's status code first
		     int statusCode = httpConn.getResponseCode();
		     return statusCode;
		     
		 } catch (Exception exception) {
			System.out.println("Failed to upload multipart file - "+fileName+", due to - "+exception.getMessage());
			exception.printStackTrace();
			throw exception;	
		 } finally {
			 // These closes repeat the ones above so that the streams and the connection are
			 // released on the failure path as well.
			 if (writer != null) {
				 writer.close();
			 }
			 if (inputStream != null) {
				 inputStream.close();
			 }
			 if (httpConn != null) {
				 httpConn.disconnect();
			 }
		 }
	 }
	 
	   /**
	    * Sends a request with any method and returns the open connection, leaving the caller to
	    * read the response and disconnect. The status is printed but not checked, so error
	    * responses are returned like successful ones.
	    */
	   public static HttpURLConnection httpRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders, String methodType)
				throws Exception {
	    	HttpURLConnection connection = null;
	    	long startTime =  System.currentTimeMillis();
			try {
				System.out.println("End Point: "+endPoint+", Content Type:"+contentType);
				URL url = new URL(endPoint);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod(methodType);
				connection.setDoOutput(true);
				connection.setDoInput(true);

				if(contentType != null){
					connection.setRequestProperty(CONTENT_TYPE, contentType);
				}
				if(httpHeaders != null){
					for(String headers : httpHeaders.keySet()) {
			    		connection.setRequestProperty(headers, httpHeaders.get(headers));
			    	}
				}
				if(request !=  null){
					try(OutputStream os = connection.getOutputStream();){						
						byte[] lBytes = request.getBytes(charsetOf(connection.getRequestProperty(CONTENT_TYPE)));
						os.write(lBytes);
					}
				}			
				// Calling getResponseCode here is what sends the request and waits for the reply.
				System.out.println("Staus Code: "+connection.getResponseCode()+", Response Message: "+connection.getResponseMessage());
				return connection;	
			} catch (Exception exception) {
				System.out.println("HTTPConnector :: postMultipartRequest() :: Failed to shoot request to " + endPoint
						+ ", contents: " + request + ", because of: " + exception);
				exception.printStackTrace();
				throw exception;
			} finally {
				System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
			}
		}
	 
	 
	 
	/**
	 * PUT request, not implemented; always returns null
	 */
	public static String putRequest(String endPoint, String request){
		return null;
	}
	
	/**
	 * Get request
	 */
	public static String getRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception{
		URL url = null;
    	HttpURLConnection connection = null;
    	long startTime =  System.currentTimeMillis();
		try {
			System.out.println("End Point: "+endPoint+", Content Type:"+contentType);
			url = new URL(endPoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(HTTPConnector.GET_METHOD);
			connection.setDoOutput(true);

			if(contentType != null){
				connection.setRequestProperty(CONTENT_TYPE, contentType);
			}
			if(httpHeaders != null){
				for(String headers : httpHeaders.keySet()) {
		    		connection.setRequestProperty(headers, httpHeaders.get(headers));
		    	}
			}
			if(request !=  null){
				try(OutputStream os = connection.getOutputStream();){						
					// A non-null request is written as a body even though the method is GET,
					// encoded with the charset of the request Content-Type.
					byte[] lBytes = request.getBytes(charsetOf(connection.getRequestProperty(CONTENT_TYPE)));
					os.write(lBytes);
				}
			}			
			 StringBuilder sb = new StringBuilder();
			 byte[] buff = new byte[4096];
			 int n = 0;
			 ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 try(InputStream is1 = connection.getInputStream();){
				 while ((n = is1.read(buff)) != -1) {
					 bos.write(buff, 0, n);
				 }
			 }
			 sb.append(new String(bos.toByteArray(), charsetOf(connection.getContentType())));
			 System.out.println("Staus Code: Response Payload: "+sb.toString());
			 return sb.toString();
			        			
		} catch (Exception exception) {
			System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+endPoint+", contents: "+request+", because of: "+exception);
			exception.printStackTrace();
			throw exception;
		}
    	finally{    		
			System.out.println(endPoint+" Elapsed Time: "+(System.currentTimeMillis() - startTime));
    	}
	}
	
	/**
	 * Returns the raw response stream rather than text, so the caller must read and close it. The
	 * connection is not disconnected here.
	 */
	public static InputStream getRequest(String endPoint, String contentType, Map<String, String> httpHeaders) throws Exception{
		URL url = null;
    	HttpURLConnection connection = null;
    	long startTime =  System.currentTimeMillis();
		try {
			System.out.println("End Point: "+endPoint+", Content Type:"+contentType);		
			url = new URL(endPoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(HTTPConnector.GET_METHOD);
			connection.setDoOutput(true);
			if(contentType != null){
				connection.setRequestProperty(CONTENT_TYPE, contentType);
			}
			if(httpHeaders != null){
				for(String headers : httpHeaders.keySet()) {
		    		connection.setRequestProperty(headers, httpHeaders.get(headers));
		    	}
			}
			// Printing the status sends the request before the stream is returned.
			System.out.println("Response Code: "+connection.getResponseCode());
			System.out.println("Response Message: "+connection.getResponseMessage());
			return connection.getInputStream();        			
		} catch (Exception exception) {
			System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+endPoint+", because of: "+exception);
			exception.printStackTrace();
			throw exception;
		}
    	finally{    		
			System.out.println(endPoint+" Elapsed Time: "+(System.currentTimeMillis() - startTime));
    	}		
	}
	
	
	
	
	/**
	 * Delete request
	 */
	public static String deleteRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception{
		URL url = null;
    	HttpURLConnection connection = null;
    	long startTime =  System.currentTimeMillis();
		try {
			System.out.println("End Point: "+endPoint+", Content Type:"+contentType);
			url = new URL(endPoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(HTTPConnector.DELETE_METHOD);
			connection.setDoOutput(true);

			if(contentType != null){
				connection.setRequestProperty(CONTENT_TYPE, contentType);
			}
			if(httpHeaders != null){
				for(String headers : httpHeaders.keySet()) {
		    		connection.setRequestProperty(headers, httpHeaders.get(headers));
		    	}
			}			
			StringBuilder sb = new StringBuilder();
			 byte[] buff = new byte[4096];
			 int n = 0;
			 ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 // As with GET, an error status makes getInputStream throw, which ends in the catch
			 // block.
			 try(InputStream is1 = connection.getInputStream();){
				 while ((n = is1.read(buff)) != -1) {
					 bos.write(buff, 0, n);
				 }
			 }
			 sb.append(new String(bos.toByteArray(), charsetOf(connection.getContentType())));
			 System.out.println("Staus Code: Response Payload: "+sb.toString());
			 return sb.toString();				        			
		} catch (Exception exception) {
			System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+endPoint+", contents: "+request+", because of: "+exception);
			exception.printStackTrace();
			throw exception;
		}
    	finally{    		
			System.out.println(endPoint+" Elapsed Time: "+(System.currentTimeMillis() - startTime));
    	}
	}
	
	/**
	 * Finds a "charset=" parameter in a Content-Type value, matching its name without regard to
	 * case and stripping quotes: text/html; Charset="utf-8" gives UTF-8. A null value, a missing
	 * parameter, or a name Java does not know or cannot parse all fall back to the platform
	 * default charset.
	 */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String p = param.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					try {
						return Charset.forName(p.substring(8).trim().replace("\"", ""));
					} catch (IllegalArgumentException e) {
						// Both UnsupportedCharsetException and IllegalCharsetNameException extend
						// IllegalArgumentException, so either leads to the default charset.
						break;
					}
				}
			}
		}
		return Charset.defaultCharset();
	}
	
	/**
	 * Reads the file as UTF-8 and rejoins its lines with "\n", so CRLF line ends become LF and the
	 * result always ends in a newline unless the file is empty. Bytes that are not valid UTF-8
	 * make readAllLines throw.
	 */
	public static String readFileContents(String filePath) throws Exception{
		StringBuilder content = new StringBuilder();
	    List<String> lines = Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8);
	    for (String string : lines) {
	    	content.append(string).append("\n") ;
		}
	    return content.toString();
	}
	
	/**
	 * Manual entry point that reads a local file and posts it as text to a fixed endpoint,
	 * printing the response.
	 */
	public static void main(String[] args) throws Exception{
		String endPoint = "http://api.gceasy.io/analyzeGC?apiKey=YOUR_API_KEY";
		String GCContent = readFileContents("C:\\workspace\\tier1app-svn\\trunk\\tier1app\\test\\data\\g1\\g1-comma.txt");
		String contentType = "text";
		postRequest(endPoint, GCContent, contentType);				
	}
	
}
