/*
 * Declares an enum that has no constants; the lone semicolon closes the empty constant list.
 */
package com.renvalor.fastthread.analyzer;

public enum TouchyAPI {

    ;

}
