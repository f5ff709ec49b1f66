/*
 * Enumerates two map operations, put and get, as named constants.
 */
package com.renvalor.fastthread.entity;

public enum TouchyAPIInfo {

    HASHMAP_PUT, HASHMAP_GET;

}
