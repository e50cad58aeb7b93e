/*
 * Stand-in for the LINE SDK's result codes (com.linecorp.linesdk.LineApiResponseCode): the LINE
 * SDK is not served here.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR
}
