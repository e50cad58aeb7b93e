/*
 * Stand-in for the Zalo SDK's OAuth answer (com.zing.zalo.zalosdk.oauth.OauthResponse): the SDK is
 * not served here.
 */
package com.zing.zalo.zalosdk.oauth;

public class OauthResponse {
    private final String oauthCode;
    private final int errorCode;
    private final String errorMessage;

    OauthResponse(String oauthCode, int errorCode, String errorMessage) {
        this.oauthCode = oauthCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getOauthCode() {
        return oauthCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
