/*
 * Stand-in for the Zalo SDK's social API service (com.zing.zalo.zalosdk.oauth.OpenAPIService): the
 * SDK and Zalo's servers are not served here. Post and message answer for a valid access token
 * (the message only to a held friend); share answers through ZaloPluginCallback while a user is
 * signed in, with the shared feed as data. Answers arrive later on the main looper.
 */
package com.zing.zalo.zalosdk.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class OpenAPIService {
    private static final OpenAPIService INSTANCE = new OpenAPIService();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static OpenAPIService getInstance() {
        return INSTANCE;
    }

    public void postToWall(Context context, String accessToken, String link, String message,
            ZaloOpenAPICallback callback) {
        ZaloSDK sdk = ZaloSDK.Instance;
        sdk.answer(callback, sdk.isValidAccessToken(accessToken)
                ? ZaloSDK.put(new JSONObject(), "id", UUID.randomUUID().toString()) : ZaloSDK.tokenError());
    }

    public void sendMsgToFriend(Context context, String accessToken, String friendId, String message,
            String link, ZaloOpenAPICallback callback) {
        ZaloSDK sdk = ZaloSDK.Instance;
        if (!sdk.isValidAccessToken(accessToken)) {
            sdk.answer(callback, ZaloSDK.tokenError());
        } else if (ZaloSDK.friend(friendId) == null) {
            sdk.answer(callback, ZaloSDK.error(ZaloSDK.ERR_FRIEND, "Not a friend: " + friendId));
        } else {
            sdk.answer(callback, ZaloSDK.put(new JSONObject(), "to", friendId));
        }
    }

    public void shareMessage(Context context, FeedData feed, ZaloPluginCallback callback) {
        share(feed, "message", callback);
    }

    public void shareFeed(Context context, FeedData feed, ZaloPluginCallback callback) {
        share(feed, "feed", callback);
    }

    private void share(FeedData feed, String type, final ZaloPluginCallback callback) {
        final boolean signedIn = ZaloSDK.Instance.hasSession();
        JSONObject data = new JSONObject();
        ZaloSDK.put(data, "type", type);
        ZaloSDK.put(data, "msg", feed.getMsg());
        ZaloSDK.put(data, "link", feed.getLink());
        final String shared = data.toString();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.onResult(true, 0, "", shared);
                } else {
                    callback.onResult(false, ZaloSDK.ERR_SESSION, "Not logged in", "");
                }
            }
        });
    }
}
