/*
 * Stand-in for the Zalo SDK's API answer callback (com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback):
 * the SDK is not served here.
 */
package com.zing.zalo.zalosdk.oauth;

import org.json.JSONObject;

public interface ZaloOpenAPICallback {
    void onResult(JSONObject data);
}
