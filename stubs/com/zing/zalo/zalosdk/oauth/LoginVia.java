/*
 * Stand-in for the Zalo SDK's login channel choice (com.zing.zalo.zalosdk.oauth.LoginVia): the SDK
 * is not served here.
 */
package com.zing.zalo.zalosdk.oauth;

public enum LoginVia {
    APP_OR_WEB
}
