/*
 * Loads the node-lock configuration, a set of IP strings read from JSON, and caches it in a static
 * field that is filled when the class initializes. Loading tries the local file first and then the
 * configured remote storage bucket. The first text that parses wins, and if neither does, an empty
 * NodeLockConfig is cached instead. A parse failure sets the shared isBrokenConfig flag, which
 * getConfigData turns into an IllegalAccessException carrying an HTML message. reset clears the
 * cache and flags, so the next getConfigData call reloads through init.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvalor.entity.NodeLockConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLockConfigLoader {
    private final static Logger s_logger = LogManager.getLogger(NodeLockConfigLoader.class);
    public static final String INVALID_CONFIG_ERROR_MESSAGE = "<h3>Invalid configuration file</h3> <br/>It seems you have a syntax error in your node-locked.json file. <a href=\"https://docs.product.example/administration/node-lock-license.html\" target=\"_blank\">Learn</a> how to configure IP address in node-locked.json file. <br/><br/>";
    public static final String NODE_LOCK_CONFIG_LOCATION = "node-locked.json";
    /**
     * Set to true by parse on any failure and cleared only by reset. It stays set even if a later
     * source parses, so a broken local file still makes getConfigData throw.
     */
    public static boolean isBrokenConfig = Boolean.FALSE;
    public static String nodeLockInitErrorMsg = null;
    /**
     * Declared after isBrokenConfig, so a parse failure during class initialization is not
     * overwritten by that field's initializer. Loading never leaves this null, because it falls
     * back to an empty config.
     */
    private static NodeLockConfig nodeLockConfigIps = loadNodeLockConfig();

    /**
     * Reloads only after reset has cleared the cache. The broken-flag check runs after that
     * reload, so a parse failure in it is reported at once, and the message is also kept in
     * nodeLockInitErrorMsg.
     */
    public static NodeLockConfig getConfigData() throws IllegalAccessException {
        if(nodeLockConfigIps == null){
            init();
        }

        if(isBrokenConfig){
            nodeLockInitErrorMsg = INVALID_CONFIG_ERROR_MESSAGE;
            throw new IllegalAccessException(INVALID_CONFIG_ERROR_MESSAGE);
        }

        return nodeLockConfigIps;
    }
    private static  NodeLockConfig loadNodeLockConfig(){
        try {
            String localNodeLockConfig = loadFromLocalStorage();
            if(localNodeLockConfig != null) {
                s_logger.info("node-locked.json loaded from local storage");
                NodeLockConfig nodeLockConfig = parse(localNodeLockConfig);
                if (nodeLockConfig != null) {
                    s_logger.info("returning local storage node lock configrations");
                    return nodeLockConfig;
                }
            }

            // An exception from the local read itself lands in the catch below and skips this
            // remote fallback; only a null or unparsable local text reaches it.
            String remoteNodeLockConfig = loadFromRemoteStorage();
            if(remoteNodeLockConfig != null) {
                s_logger.info("node-locked.json loaded from remote storage");
                NodeLockConfig nodeLockConfig = parse(remoteNodeLockConfig);
                if (nodeLockConfig != null) {
                    s_logger.info("returning remote storage node lock configrations");
                    return nodeLockConfig;
                }
            }
        } catch (Exception e) {
            s_logger.info("Failed to load node lock configurations: "+ ExceptionUtil.getDetails(e));
        }
        // Reached when both sources are missing or unparsable, or on an error; an empty config is
        // returned rather than null so the cache is set.
        return new NodeLockConfig();
    }

    private static  String loadFromLocalStorage(){
        return FileUtil.loadPropertiesBF(NODE_LOCK_CONFIG_LOCATION);
    }

    private static String loadFromRemoteStorage(){
        try {
            // Returns null without touching any bucket when neither S3 nor GCS settings are
            // present; any read failure is logged and also yields null.
            if(!StorageConfigurations.isStorageConfigured()){
                s_logger.info(NODE_LOCK_CONFIG_LOCATION +" will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }

            StorageReader  reader = StorageUtil.getReader();
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName() ,NODE_LOCK_CONFIG_LOCATION);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        }catch(Exception e){
            s_logger.info("Failed to read node-locked.json from remote storage.");
        }
        return null;
    }

    public static NodeLockConfig parse(String json)  {
        try {
            NodeLockConfig nodeLockConfig = new NodeLockConfig();
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            JsonArray jsonArray = jsonObject.getAsJsonArray("ips");
            Map<String, Boolean> ips = new HashMap<>();
            for (int i= 0; i< jsonArray.size(); i++) {
                ips.put(jsonArray.get(i).getAsString() , Boolean.TRUE);
            }
            nodeLockConfig.setIps(ips);
            return nodeLockConfig;
        } catch(Exception e){
            isBrokenConfig = Boolean.TRUE;
            s_logger.error("Failed to parse NodeLockConfig: "+ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Does not reload by itself; the next getConfigData sees the null cache and calls init.
     */
    public static void reset() {
        nodeLockConfigIps = null;
        nodeLockInitErrorMsg = null;
        isBrokenConfig = Boolean.FALSE;
    }

    /**
     * Replaces the cache without clearing isBrokenConfig, so call reset first to retry a config
     * that failed to parse.
     */
    public static void init() {
        nodeLockConfigIps = loadNodeLockConfig();
    }
}
