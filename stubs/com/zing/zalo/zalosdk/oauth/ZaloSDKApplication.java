/*
 * Stand-in for the Zalo SDK's application hook (com.zing.zalo.zalosdk.oauth.ZaloSDKApplication):
 * the SDK is not served here. wrap sets ZaloSDK up for a newly started app, with no login state.
 */
package com.zing.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication {
    public static void wrap(Application application) {
        ZaloSDK.Instance.setup();
    }
}
