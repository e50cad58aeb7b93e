/*
 * Stand-in for the Zalo SDK's login listener (com.zing.zalo.zalosdk.oauth.OAuthCompleteListener):
 * the SDK is not served here. Both events do nothing unless overridden.
 */
package com.zing.zalo.zalosdk.oauth;

import com.zing.zalo.zalosdk.oauth.model.ErrorResponse;

public class OAuthCompleteListener {
    public void onGetOAuthComplete(OauthResponse response) {
    }

    public void onAuthenError(ErrorResponse errorResponse) {
    }
}
