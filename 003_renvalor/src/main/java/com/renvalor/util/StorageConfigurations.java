/*
 * Holds the object storage settings shared by the storage classes: S3 properties and GCS
 * service-account JSON, each loaded lazily through FileUtil and judged once. isS3Configured and
 * isGCSConfigured cache a Boolean after the first check, while isS3 and isGCS only read those
 * caches and report false until a check has run. The static block runs the checks when the class
 * loads. resetConfiguration clears caches and loaded settings, after which the next check reloads.
 * When both back ends are valid, bucketName prefers S3.
 */
package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class StorageConfigurations {

    private final static Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

    public static Properties s3Properties;
    public static JSONObject gcsProperties;

    public static final String PROP_END_POINT_URL = "s3.endPointURL";
    public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    public static final String PROP_REGION = "s3.region";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";

    public static final String PROP_YCC_S3_BUCKET = "s3.ycc.bucket";

    /**
     * null means not yet checked; TRUE or FALSE is the cached answer until resetConfiguration.
     */
    private static Boolean isS3Configured = null;
    private static Boolean isGCSConfigured = null;
    private static final String AWS_DOMAIN = ".amazonaws.com";

    static {
        isStorageConfigured();
    }

    public static void resetConfiguration() {
        isS3Configured = null;
        isGCSConfigured = null;
        s3Properties = null;
        gcsProperties = null;
        s_logger.info("StorageConfigurations are reset");
    }

    /**
     * Stops at the first back end that is configured, so when S3 is valid the GCS check is skipped
     * and isGCS stays false until isGCSConfigured is called directly.
     */
    public static boolean isStorageConfigured() {
        if(isS3Configured()) { return Boolean.TRUE;}
        if(isGCSConfigured()) { return Boolean.TRUE;}

        return Boolean.FALSE;
    }

    public static boolean isS3Configured() {
        try {
            if(isS3Configured != null) {
                return isS3Configured;
            }
            // The properties are kept even when the key check below fails, so endPointURL and
            // region still return values while isS3 is false.
            s3Properties = FileUtil.loadStorageProperties();
            if (s3Properties == null) {
                s_logger.info("s3Properties is null!");
                isS3Configured = Boolean.FALSE;
            } else {
                // Both access key and secret key must pass StringUtil.isValid; endpoint, region
                // and bucket are not checked here.
                if (!StringUtil.isValid(accessKey()) || !StringUtil.isValid(secreteKey())){
                    s_logger.info("s3Properties accessKey, secrete key configurations are missing!");
                    isS3Configured = Boolean.FALSE;
                } else {
                    s_logger.info("s3Properties loaded successfully!");
                    isS3Configured = Boolean.TRUE;
                }
            }
        } catch(Exception e) {
            // A load error is cached as not configured and is not retried until
            // resetConfiguration.
            isS3Configured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured(): "+ ExceptionUtil.getDetails(e));
        }
        return isS3Configured;

    }

    public static boolean isGCSConfigured() {
        try {
            if(isGCSConfigured != null) {
                return isGCSConfigured;
            }
            gcsProperties = FileUtil.loadGCSStorageProperties();
            if (gcsProperties == null) {
                s_logger.info("GCS properties is null!");
                isGCSConfigured = Boolean.FALSE;
            } else {
                // The JSON must carry private_key, private_key_id and client_email; type,
                // project_id and bucket are not required here.
                if (!StringUtil.isValid(getGCSPrivateKey()) || !StringUtil.isValid(getGCSPrivateKeyId()) || !StringUtil.isValid(getGCSAccountId())){
                    s_logger.info("GCS properties - private key, private key id and client id configurations are missing!");
                    isGCSConfigured = Boolean.FALSE;
                } else {
                    s_logger.info("GCS properties loaded successfully!");
                    isGCSConfigured = Boolean.TRUE;
                }
            }
        } catch(Exception e) {
            isGCSConfigured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured(): "+ ExceptionUtil.getDetails(e));
        }
        return isGCSConfigured;

    }


    public static String bucketName(){
        if(isS3() && s3Properties != null){
            return (String) s3Properties.get(PROP_BUCKET_NAME);
        } else if(isGCS() && gcsProperties != null){
            // For GCS the bucket comes from a "bucket" member of the same JSON, and is null when
            // that member is absent.
            return gcsProperties.has("bucket") ? gcsProperties.getString("bucket") : null;
        }
        return null;
    }
    public static String yccBucketName(){
        if(isS3() && s3Properties != null){
            return (String) s3Properties.get(PROP_YCC_S3_BUCKET);
        }
        // Used whenever S3 is not the active back end, GCS included.
        return "ycrash-cloud-test";
    }

    public static boolean isS3(){
      return isS3Configured != null? isS3Configured: Boolean.FALSE;
    }

    public static boolean isGCS() {
        return isGCSConfigured != null? isGCSConfigured: Boolean.FALSE;
    }

    public static String accessKey() {
        return s3Properties != null? (String) s3Properties.get(PROP_ACCESS_KEY): null;
    }

    public static String secreteKey() {
        return s3Properties != null? (String) s3Properties.get(PROP_SECRETE_KEY): null;
    }
    public static String endPointURL() {
        return s3Properties != null? (String) s3Properties.get(PROP_END_POINT_URL): null;
    }

    public static String region() {
        return s3Properties != null? (String) s3Properties.get(PROP_REGION): null;
    }

    public static String getAWSIdentityPoolId() {
        return s3Properties != null? (String) s3Properties.get(AWS_COGNITO_IDENTITY_POOL_ID): null;
    }

    // GCS credentials
    public static String getGCSPrivateKey() {
        return gcsProperties != null && gcsProperties.has("private_key")? gcsProperties.getString("private_key"): null;
    }
    public static String getGCSPrivateKeyId() {
        return gcsProperties != null && gcsProperties.has("private_key_id")? gcsProperties.getString("private_key_id"): null;
    }
    public static String getGCSAccountId() {
        return gcsProperties != null && gcsProperties.has("client_email")? gcsProperties.getString("client_email"): null;
    }
    public static String getGCSType() {
        return gcsProperties != null && gcsProperties.has("type")? gcsProperties.getString("type"): null;
    }
    public static String getGCSProjectId() {
        return gcsProperties != null && gcsProperties.has("project_id")? gcsProperties.getString("project_id"): null;
    }

    /**
     * Instance method that writes the static field; it leaves the isS3Configured cache alone, so
     * isS3 keeps its previous answer.
     */
    public void setS3Properties(Properties s3Properties){
        StorageConfigurations.s3Properties = s3Properties;
    }

    /**
     * Matches only text ending in the AWS domain, e.g. "s3.us-east-1.amazonaws.com" is true while
     * the same host with a trailing slash or path is false; null or invalid input is false.
     */
    public static boolean isS3Endpoint(String endpoint) {
        if(StringUtil.isValid(endpoint) && endpoint.endsWith(AWS_DOMAIN)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
