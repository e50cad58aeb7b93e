/*
 * Stand-in for the Zalo SDK's refresh-token check callback (com.zing.zalo.zalosdk.oauth.ValidateCallback):
 * the SDK is not served here.
 */
package com.zing.zalo.zalosdk.oauth;

public interface ValidateCallback {
    void onValidateComplete(boolean validated, int errorCode, OauthResponse oauthResponse);
}
