/*
 * Builds S3 clients from the settings in StorageConfigurations, caching one static credentials
 * object across builds. resetCredentials drops that cache and the configuration, then reloads the
 * S3 settings so the next build picks up changed keys.
 */
package com.renvalor.util;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ClientFactory {
    public static final Logger s_logger = LogManager.getLogger(S3ClientFactory.class);
    private static AWSCredentials s_credentials;

    /**
     * Builds a new client on each call against the configured endpoint and region, with path-style
     * bucket addressing and the V4 signer forced.
     */
    public static AmazonS3 withEndPointURL() {
        // Use the AWSS3V4SignerType signer
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setSignerOverride("AWSS3V4SignerType");
        AmazonS3 s3 = AmazonS3ClientBuilder
                .standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(StorageConfigurations.endPointURL(), StorageConfigurations.region()))
                .withPathStyleAccessEnabled(true)
                .withClientConfiguration(clientConfiguration)
                .withCredentials(new AWSStaticCredentialsProvider(getCredentials()))
                .build();

        return s3;
    }

    public static AWSCredentials getCredentials() {
        // Keys are read once; later changes to the settings take effect only after
        // resetCredentials.
        if(s_credentials == null){
            s_logger.info("Reading crendentials");
            s_credentials = new BasicAWSCredentials(StorageConfigurations.accessKey(), StorageConfigurations.secreteKey());
        }
        return s_credentials;
    }

    public static void resetCredentials() {
        s_credentials = null;
        StorageConfigurations.resetConfiguration();
        // Called for its side effect of reloading s3Properties and the cached S3 flag; the result
        // is discarded.
        StorageConfigurations.isS3Configured();
    }
}
