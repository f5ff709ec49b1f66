/*
 * Names the three storage back ends with their text keys, and reads the chosen back end from the
 * HTTP session attribute "storage".
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public enum Storage {
    S3("s3"), GCS("gcs"), LOCAL_DISK("localStorage");

    public static final String STORAGE = "storage";
    private String storageType;
    public static final String SESSION_EXPIRED = "Sorry, your session has expired.";

    Storage(String storageType) {
        this.storageType = storageType;
    }


    /**
     * Returns false for a null session, a missing attribute, a value that is not a Storage, or any
     * back end other than S3; the exception thrown for a missing attribute is caught right here.
     */
    public static boolean isStorageS3(HttpSession session, HttpServletRequest request) {
        try {
            Storage storage = (Storage)session.getAttribute(Storage.STORAGE);
            if(storage == null){
                throw new IllegalArgumentException(SESSION_EXPIRED);
            }
            return storage != null? storage.equals(S3): Boolean.FALSE;

        } catch(Exception e) {
            return Boolean.FALSE;
        }
    }

    public String getStorageType() {
        return storageType;
    }

    /**
     * Case-insensitive match on the text key, e.g. "LocalStorage" gives LOCAL_DISK; unknown text
     * or null gives null rather than an exception.
     */
    public static Storage lineantValueOf(String storageType) {
        if (S3.getStorageType().equalsIgnoreCase(storageType)) {
            return S3;
        }
        if (GCS.getStorageType().equalsIgnoreCase(storageType)) {
            return GCS;
        }
        if (LOCAL_DISK.getStorageType().equalsIgnoreCase(storageType)) {
            return LOCAL_DISK;
        }
        return null;
    }
}
