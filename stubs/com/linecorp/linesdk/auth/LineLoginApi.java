/*
 * Stand-in for the LINE SDK's login entry points (com.linecorp.linesdk.auth.LineLoginApi): the LINE
 * SDK and LINE's sign-in are not served here. The login screen is LineLoginActivity.
 *
 * The result intent the screen returns is plain: extra "response_code" holds a LineApiResponseCode
 * name. With SUCCESS it also holds "access_token", "user_id", "display_name" and "picture_url"
 * (absent when the user has no picture). A null intent or one without "response_code" is CANCEL;
 * a name that is not a code is INTERNAL_ERROR. A SUCCESS result keeps its access token for
 * LineApiClient.verifyToken.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;

public class LineLoginApi {
    public static final String RESPONSE_CODE = "response_code";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PICTURE_URL = "picture_url";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(context, LineLoginActivity.class);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(RESPONSE_CODE);
        if (name == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(name);
        } catch (IllegalArgumentException e) {
            code = LineApiResponseCode.INTERNAL_ERROR;
        }
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null);
        }
        String token = intent.getStringExtra(ACCESS_TOKEN);
        String picture = intent.getStringExtra(PICTURE_URL);
        LineApiClient.keptToken = token;
        return new LineLoginResult(code, new LineCredential(new LineAccessToken(token)),
                new LineProfile(intent.getStringExtra(USER_ID), intent.getStringExtra(DISPLAY_NAME),
                        picture == null ? null : Uri.parse(picture)));
    }
}
