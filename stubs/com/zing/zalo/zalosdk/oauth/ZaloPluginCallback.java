/*
 * Stand-in for the Zalo SDK's share callback (com.zing.zalo.zalosdk.oauth.ZaloPluginCallback): the
 * SDK is not served here.
 */
package com.zing.zalo.zalosdk.oauth;

public interface ZaloPluginCallback {
    void onResult(boolean isSuccess, int errorCode, String errorMessage, String data);
}
