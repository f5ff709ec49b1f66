/*
 * Groups three public string constants, such as the "txnId" key, in one place.
 */
package com.renvalor.common.entity;

public class Constants {
    public static final String AUTH_USER = "auth.user";
    public static final String TXN_ID = "txnId";
    public static final String ORGANIZATION_UNIT = "ou";
}
