/*
 * Stand-in for the Zalo SDK and its OAuth / Graph servers (com.zing.zalo.zalosdk.oauth.ZaloSDK):
 * the SDK is not served here and Zalo's servers are not reachable.
 * Login: authenticateZaloWithAuthenType keeps the PKCE code challenge and starts ZaloLoginActivity
 * for result (REQUEST_CODE); the screen issues an OAuth code bound to that challenge and returns it
 * as extra "code"; onActivityResult turns the result into onGetOAuthComplete or onAuthenError.
 * getAccessTokenByOAuthCode hands out tokens only for a code it issued (once) whose challenge
 * equals Base64-URL (no padding) of SHA-256 of the verifier. Tokens live in memory until
 * unauthenticate or the next wrap. Success JSON carries "error":0 and "extCode":0; every error
 * JSON is {"error": code, "extCode": code, "errorMsg": text}. Graph calls answer for a valid
 * access token from the user and friends held below. Answers arrive later on the main looper.
 */
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.zing.zalo.zalosdk.oauth.model.ErrorResponse;

/**
 * One enum instance keeps all login state behind its own lock: the challenge and listener of the
 * latest login start, issued codes mapped to their challenges, access tokens with their expiry
 * times, and refresh tokens. Token and Graph calls check or change that state in synchronized
 * code, then hand their JSON to answer, which posts it to the main looper, so the callback runs in
 * a later turn and not inside the call. A new login start overwrites any pending listener.
 * onActivityResult clears both pending fields before it notifies, so one login result reaches one
 * listener.
 */
public enum ZaloSDK {
    Instance;

    public static final int REQUEST_CODE = 0x5A10;
    static final int ERR_CANCELLED = -1111, ERR_CODE = -1019, ERR_VERIFIER = -1020,
            ERR_TOKEN = -124, ERR_FRIEND = -201, ERR_SESSION = -1001;
    static final long EXPIRES_IN = 3600;

    /** The signed-in user, then friends: id, name, picture, uses this app. */
    static final String[] USER = {"1001", "Zalo User", "https://example.invalid/1001.jpg", "1"};
    /**
     * A fixed friend list stands in for what the real SDK fetches from Zalo's servers, so every
     * user who signs in sees the same friends.
     */
    static final String[][] FRIENDS = {
            {"2001", "Lan", "https://example.invalid/2001.jpg", "1"},
            {"2002", "Minh", "https://example.invalid/2002.jpg", "1"},
            {"2003", "Hoa", "https://example.invalid/2003.jpg", "1"},
            {"2004", "Tuan", "https://example.invalid/2004.jpg", "0"},
            {"2005", "Mai", "https://example.invalid/2005.jpg", "0"}};

    private final Handler main = new Handler(Looper.getMainLooper());
    private String pendingChallenge;
    private OAuthCompleteListener pendingListener;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();

    /** Called by ZaloSDKApplication.wrap: a new process starts with no login state. */
    synchronized void setup() {
        pendingChallenge = null;
        pendingListener = null;
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
    }

    public synchronized void authenticateZaloWithAuthenType(Activity activity, LoginVia loginVia,
            String codeChallenge, JSONObject extInfo, OAuthCompleteListener listener) {
        pendingChallenge = codeChallenge;
        pendingListener = listener;
        activity.startActivityForResult(new Intent(activity, ZaloLoginActivity.class)
                .putExtra("app_name", extInfo == null ? "" : extInfo.optString("app_name")), REQUEST_CODE);
    }

    /** The login screen's approval: a new code bound to the kept challenge, or null without one. */
    synchronized String issueOAuthCode() {
        if (pendingChallenge == null) {
            return null;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, pendingChallenge);
        return code;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        OAuthCompleteListener listener;
        synchronized (this) {
            if (requestCode != REQUEST_CODE || pendingListener == null) {
                return false;
            }
            listener = pendingListener;
            pendingListener = null;
            pendingChallenge = null;
        }
        String code = data == null ? null : data.getStringExtra("code");
        if (resultCode == Activity.RESULT_OK && code != null && !code.isEmpty()) {
            listener.onGetOAuthComplete(new OauthResponse(code, 0, null));
        } else {
            listener.onAuthenError(new ErrorResponse(ERR_CANCELLED, "Login cancelled"));
        }
        return true;
    }

    public synchronized void unauthenticate() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    public void getAccessTokenByOAuthCode(Context context, String code, String codeVerifier,
            ZaloOpenAPICallback callback) {
        JSONObject result;
        synchronized (this) {
            String challenge = code == null ? null : codes.remove(code);
            if (challenge == null) {
                result = error(ERR_CODE, "Invalid oauth code");
            } else if (!challenge.equals(challengeOf(codeVerifier))) {
                result = error(ERR_VERIFIER, "Invalid code verifier");
            } else {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.add(refreshToken);
                result = newAccessToken(refreshToken);
            }
        }
        answer(callback, result);
    }

    public void getAccessTokenByRefreshToken(Context context, String refreshToken, ZaloOpenAPICallback callback) {
        answer(callback, isValidRefreshToken(refreshToken)
                ? newAccessToken(refreshToken) : error(ERR_TOKEN, "Invalid refresh token"));
    }

    public void isAuthenticate(String refreshToken, final ValidateCallback callback) {
        final boolean valid = isValidRefreshToken(refreshToken);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onValidateComplete(valid, valid ? 0 : ERR_TOKEN,
                        new OauthResponse("", valid ? 0 : ERR_TOKEN, valid ? null : "Invalid refresh token"));
            }
        });
    }

    public void getProfile(Context context, String accessToken, ZaloOpenAPICallback callback, String[] fields) {
        answer(callback, isValidAccessToken(accessToken) ? pick(USER, fields) : tokenError());
    }

    public void getFriendListUsedApp(Context context, String accessToken, int position, int count,
            ZaloOpenAPICallback callback, String[] fields) {
        answer(callback, isValidAccessToken(accessToken) ? friends("1", position, count, fields) : tokenError());
    }

    public void getFriendListInvitable(Context context, String accessToken, int position, int count,
            ZaloOpenAPICallback callback, String[] fields) {
        answer(callback, isValidAccessToken(accessToken) ? friends("0", position, count, fields) : tokenError());
    }

    public void inviteFriendUseApp(Context context, String accessToken, String[] friendIds, String message,
            ZaloOpenAPICallback callback) {
        if (!isValidAccessToken(accessToken)) {
            answer(callback, tokenError());
            return;
        }
        JSONArray to = new JSONArray();
        for (String id : friendIds) {
            if (friend(id) == null) {
                answer(callback, error(ERR_FRIEND, "Not a friend: " + id));
                return;
            }
            to.put(id);
        }
        answer(callback, put(new JSONObject(), "to", to));
    }

    synchronized boolean isValidAccessToken(String token) {
        Long expiry = token == null ? null : accessTokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** Whether a user is signed in: any access token that has not expired. */
    synchronized boolean hasSession() {
        for (Long expiry : accessTokens.values()) {
            if (expiry > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean isValidRefreshToken(String token) {
        return token != null && refreshTokens.contains(token);
    }

    private synchronized JSONObject newAccessToken(String refreshToken) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000);
        JSONObject json = new JSONObject();
        put(json, "access_token", accessToken);
        put(json, "refresh_token", refreshToken);
        put(json, "expires_in", String.valueOf(EXPIRES_IN));
        put(json, "error", 0);
        return put(json, "extCode", 0);
    }

    static String challengeOf(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

    static String[] friend(String id) {
        for (String[] row : FRIENDS) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject friends(String usesApp, int position, int count, String[] fields) {
        JSONArray data = new JSONArray();
        int total = 0;
        for (String[] row : FRIENDS) {
            if (row[3].equals(usesApp)) {
                if (total >= position && total < position + count) {
                    data.put(pick(row, fields));
                }
                total++;
            }
        }
        JSONObject summary = put(new JSONObject(), "total_count", total);
        return put(put(new JSONObject(), "data", data), "summary", summary);
    }

    /** The asked fields of a person: id, name, picture; others are not held and left out. */
    private static JSONObject pick(String[] row, String[] fields) {
        JSONObject json = new JSONObject();
        for (String field : fields) {
            String name = field.trim();
            int index = "id".equals(name) ? 0 : "name".equals(name) ? 1 : "picture".equals(name) ? 2 : -1;
            if (index >= 0) {
                put(json, name, row[index]);
            }
        }
        return json;
    }

    static JSONObject tokenError() {
        return error(ERR_TOKEN, "Invalid access token");
    }

    static JSONObject error(int code, String message) {
        return put(put(put(new JSONObject(), "error", code), "extCode", code), "errorMsg", message);
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void answer(final ZaloOpenAPICallback callback, final JSONObject result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
