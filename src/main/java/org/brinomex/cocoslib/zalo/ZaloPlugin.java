/*
 * Connects a Cocos2d-x game to the Zalo SDK. It signs users in with an OAuth code flow that uses a
 * random verifier and its SHA-256 challenge, and keeps the resulting access token, refresh token
 * and expiry both in fields and in ZaloStorage. It runs social calls: profile, friend lists,
 * invites, messages, wall posts and shares. Each public request method saves its inputs in shared
 * fields and sets a PendingAction, then either runs the matching do* method at once while the
 * cached token is unexpired or starts a login, whose listener exchanges the code and resumes that
 * action through handlePendingAction. Results reach the script side as JSON strings through
 * ZaloBridge callbacks, and onCreate must run before init or any request because those paths use
 * mActivity.
 */
package org.brinomex.cocoslib.zalo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zing.zalo.zalosdk.oauth.FeedData;
import com.zing.zalo.zalosdk.oauth.LoginVia;
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.zing.zalo.zalosdk.oauth.OauthResponse;
import com.zing.zalo.zalosdk.oauth.OpenAPIService;
import com.zing.zalo.zalosdk.oauth.ValidateCallback;
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.zing.zalo.zalosdk.oauth.ZaloPluginCallback;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse;

import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

/**
 * initialize registers this class as an activity lifecycle observer, which is how it receives
 * onCreate and onActivityResult. It is also the ZaloOpenAPICallback for the background token
 * exchanges that loadTokenInfo starts.
 */
public class ZaloPlugin
        extends LifecycleObserverAdapter
        implements ZaloOpenAPICallback, IPlugin {

    private static final String TAG = ZaloPlugin.class.getSimpleName();

    /**
     * Set in onCreate and null until then, so init and every request method depend on onCreate
     * having run first.
     */
    private Activity mActivity;
    /**
     * init fills this with app_ver and app_name, and it is passed to each authenticate call. It
     * stays empty if init has not run or the package lookup failed.
     */
    private JSONObject app_info = new JSONObject();
    /**
     * Holds the single action waiting for a token. A new request overwrites it, so if two requests
     * start before a login finishes, only the last one is resumed.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * refresh_token comes from the stored token JSON, the separately stored refresh token, or the
     * latest exchange, and init validates it with the SDK.
     */
    private String refresh_token, pluginId;
    private String access_token;
    /**
     * Made by genNewCode together with code_challenge. The challenge is sent at login, and the
     * verifier is kept for the later code exchange.
     */
    private String code_verifier;
    private String code_challenge;
    /**
     * Absolute expiry in epoch milliseconds, computed in saveTokenData. clearLoginInfo resets it
     * to 0, which makes isAccessTokenValid false.
     */
    private long timeExpire;

    /**
     * The public methods save their request inputs here and the do* methods read them later,
     * possibly after a login round trip. All actions share these fields, so a later request
     * replaces values that an earlier pending one would have used.
     */
    private String[] mfields;
    private String mMsg, mLink, mLinkTitle,
            mLinkSource, mLinkThumb, mFriendId;
    private int mPosition, mCount;

    @Override
    public void initialize() {
        // This registration is what routes onCreate and onActivityResult to this plugin.
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String idStr) {
        pluginId = idStr;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mActivity = activity;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Passes the activity result to the SDK so it can finish an auth flow that came back
        // through the activity. That flow reports through the listener field.
        ZaloSDK.Instance.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Loads stored tokens, makes a fresh verifier pair, collects the app name and version for
     * authenticate calls, then asks the SDK whether the refresh token is still accepted. Only a
     * rejection reaches the script side; a valid token gives no callback here.
     */
    public void init() {
        loadTokenInfo();
        // Any code exchange that loadTokenInfo has already started uses the stored verifier, so
        // replacing code_verifier here does not affect it.
        genNewCode();

        try {
            // Flags 0 request only the basic package info, which is enough for versionName and
            // applicationInfo.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            if (null != pInfo) {
                String versionName = pInfo.versionName;
                int labelRes = pInfo.applicationInfo.labelRes;
                String applicationName = mActivity.getResources().getString(labelRes);
                app_info.put("app_ver", versionName);
                app_info.put("app_name", applicationName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This is the value loadTokenInfo left behind, which may be null when neither the token
        // JSON nor storage had one; in that case no validation runs.
        if (!TextUtils.isEmpty(refresh_token)) {
            ZaloSDK.Instance.isAuthenticate(refresh_token, new ValidateCallback() {
                @Override
                public void onValidateComplete(boolean validated, int errorCode, OauthResponse oauthResponse) {
                    // On rejection a fresh verifier pair is made, and the script side gets an
                    // error carrying the SDK's error code, message and oauth code.
                    if (!validated) {
                        genNewCode();
                        try {
                            JSONObject info = new JSONObject();
                            info.put("etype", "error");
                            info.put("eMsg", "RefreshToken invalid or time out. Please login again");
                            info.put("errorCode", oauthResponse.getErrorCode());
                            info.put("errorMsg", oauthResponse.getErrorMessage());
                            info.put("oauthCode", oauthResponse.getOauthCode());
                            ZaloBridge.callLuaCallback(ZaloBridge.initResultCallback, info.toString(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes the token JSON or the error JSON straight to the login callback. success is not sent,
     * so the script side tells the two apart by the etype field that errors carry.
     */
    private void doLogin(boolean success, String info) {
        Log.d(TAG, "doLogin");
        ZaloBridge.callLuaCallback(ZaloBridge.loginResultCallback, info, true);
    }

    /**
     * With force false and an unexpired cached token, the stored token JSON is returned at once
     * without contacting the SDK. Otherwise a full login runs and LOGIN is resumed from the
     * listener.
     */
    public void login(boolean force) {
        pendingAction = PendingAction.LOGIN;
        if ((force) || (!isAccessTokenValid())) {
            requestAuthenticate(pendingAction);
        } else {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        }
    }

    /**
     * Starts the interactive login, whose outcome arrives through listener. The action resumed
     * afterwards is read from the pendingAction field, which the caller has already set.
     */
    public void requestAuthenticate(PendingAction pendingAction) {
        Log.d(TAG, "requestAuthenticate");
        // Logging out first wipes the stored tokens and oauth code. A new verifier/challenge pair
        // is then made, and code_verifier must stay unchanged until onLoginSuccess exchanges the
        // returned code with it. Calling genNewCode in between would make that exchange use a
        // verifier that does not match the challenge sent here. The verifier is also stored, for
        // an oauth code that is only exchanged after a restart.
        logout();
        genNewCode();
        ZaloStorage.getInstance(mActivity).setCodeVerifier(code_verifier);
        ZaloSDK.Instance.authenticateZaloWithAuthenType(
                mActivity, LoginVia.APP_OR_WEB, code_challenge, app_info, listener);
    }

    /**
     * Valid means a non-empty token whose expiry lies in the future. For example, a token saved
     * with expires_in 3600 at time T counts as valid until T + 3,600,000 ms, with no safety margin
     * before that.
     */
    public boolean isAccessTokenValid() {
        return (!TextUtils.isEmpty(this.access_token) &&
                (this.timeExpire > System.currentTimeMillis()));
    }

    private void handlePendingAction(boolean success, String responseStr) {
        Log.d(TAG, "handlePendingAction " + success + " " + responseStr);
        // pendingAction is reset before dispatching, so any do* method that starts a new request
        // can set its own action without having it wiped afterwards. With NONE, nothing runs.
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case LOGIN:
                doLogin(success, responseStr);
                break;
            case GET_FRIENDS_USE_APP:
                doGetFriendsUseApp(success, responseStr);
                break;
            case GET_FRIENDS_INVITABLE:
                doGetFriendsInvitable(success, responseStr);
                break;
            case SEND_MESSAGE_FRIEND:
                doSendMsgToFriend(success, responseStr);
                break;
            case GET_PROFILE:
                doGetProfile(success, responseStr);
                break;
            case SHARE_MESSAGE:
                doShareMessage(success, responseStr);
                break;
            case INVITE_FRIENDS:
                doInviteFriends(success, responseStr);
                break;
            case POST_TO_WALL:
                doPostToWall(success, responseStr);
                break;
            case SHARE_FEED:
                doShareFeed(success, responseStr);
                break;
            default:
                break;
        }
    }

    /**
     * Clears local and stored tokens before telling the SDK to unauthenticate. pendingAction is
     * left unchanged, which requestAuthenticate relies on.
     */
    public void logout() {
        clearLoginInfo();
        ZaloSDK.Instance.unauthenticate();
    }


    /**
     * Replaces both values together so code_challenge always matches code_verifier.
     */
    private void genNewCode() {
        code_verifier = genCodeVerifier();
        code_challenge = genCodeChallenge(code_verifier);
    }

    // Base64-URL encoded string of a random 32-byte sequence
    public String genCodeVerifier() {
        SecureRandom sr = new SecureRandom();
        byte[] code = new byte[32];
        sr.nextBytes(code);
        // 32 bytes encode to 43 URL-safe characters with no padding or line break, which is inside
        // the 43 to 128 character range RFC 7636 allows for a verifier.
        return Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Computes the S256 challenge: SHA-256 over the verifier's ASCII bytes, then URL-safe Base64
     * without padding, giving 43 characters for the 32-byte digest. If hashing or encoding throws,
     * it returns null, and a null verifier ends there too as a caught exception.
     */
    public static String genCodeChallenge(String codeVerifier) {
        String generatedCodeChallenge = null;
        try {
            byte[] bytes = codeVerifier.getBytes("US-ASCII");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] digest = messageDigest.digest();
            generatedCodeChallenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generatedCodeChallenge;
    }

    // load old info from store if present
    private void loadTokenInfo() {
        try {
            JSONObject info = new JSONObject(ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI());
            access_token = info.getString("access_token");
            refresh_token = info.getString("refresh_token");
            // getString returns the long that saveTokenData stored as text, and parseLong turns it
            // back into epoch milliseconds.
            timeExpire = Long.parseLong(info.getString("timeExpire"));

            if (TextUtils.isEmpty(access_token)) {
                String oauthCode = ZaloStorage.getInstance(mActivity).getOAuthCode();
                if (TextUtils.isEmpty(oauthCode)) {
                    // The error reuses the stored token JSON, so the script side receives the old
                    // fields plus etype and eMsg.
                    info.put("etype", "error");
                    info.put("eMsg", "Oauth code invalid or time out. Please login again");
                    ZaloBridge.callLuaCallback(ZaloBridge.initResultCallback, info.toString(), true);
                    return;
                }

                long oauthCodeTimeout = ZaloStorage.getInstance(mActivity).getOAuthCodeTimeout();
                // A stored timeout that is already past counts as expired. A timeout of 0, which
                // clearOauthCodeInfo writes, always fails this test.
                if (TextUtils.isEmpty(oauthCode) || oauthCodeTimeout < System.currentTimeMillis()) {
                    info.put("etype", "error");
                    info.put("eMsg", "Oauth code invalid or time out. Please login again");
                    ZaloBridge.callLuaCallback(ZaloBridge.initResultCallback, info.toString(), true);
                    return;
                }

                // This exchange reports to this object's onResult, which saves the tokens but
                // calls no script callback. It needs the verifier of the login that gave the code.
                ZaloSDK.Instance.getAccessTokenByOAuthCode(mActivity, oauthCode,
                        ZaloStorage.getInstance(mActivity).getCodeVerifier(), this);
            } else if (timeExpire < System.currentTimeMillis()) {
                // Reached only when an access token exists but its expiry has passed; an unexpired
                // token needs no work.
                if (TextUtils.isEmpty(refresh_token)) {
                    info.put("etype", "error");
                    info.put("eMsg", "RefreshToken invalid or time out. Please login again");
                    ZaloBridge.callLuaCallback(ZaloBridge.initResultCallback, info.toString(), true);
                    return;
                }

                // The refresh result goes to onResult, which saves the new tokens without
                // notifying the script side.
                ZaloSDK.Instance.getAccessTokenByRefreshToken(mActivity, refresh_token, this);
            }
        } catch (JSONException e) {
            // Uses the separately stored refresh token so init can still validate it. access_token
            // and timeExpire keep their previous values.
            refresh_token = ZaloStorage.getInstance(mActivity).getRefreshToken();
        }
    }

    /**
     * Exchanges the code from listener using the code_verifier made in requestAuthenticate. On
     * success it saves the new tokens and resumes the pending action with the response JSON;
     * otherwise it resumes with the SDK's JSON marked etype error. The do* methods read
     * access_token, so the save must come before handlePendingAction.
     */
    private void onLoginSuccess(String oauthCode) {
        // Get Access Token by oauth code (oauth code obtain after login success)
        ZaloSDK.Instance.getAccessTokenByOAuthCode(
                mActivity,
                oauthCode,
                code_verifier,
                new ZaloOpenAPICallback() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        // optInt returns 0 when the error key is absent, so a reply without that
                        // key counts as success.
                        if (jsonObject.optInt("error") == 0) {
                            // Clearing first drops any stale stored oauth code and tokens, so only
                            // this response's data remains.
                            clearLoginInfo();
                            saveTokenData(jsonObject);
                            handlePendingAction(true, jsonObject.toString());
                        } else {
                            try {
                                jsonObject.put("etype", "error");
                                handlePendingAction(false, jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Wraps the SDK's error code and message in an etype error JSON and passes it to
     * handlePendingAction with success false.
     */
    private void onLoginError(int errorCode, String errorMessage) {
        try {
            JSONObject errorInfo = new JSONObject();
            errorInfo.put("etype", "error");
            errorInfo.put("errorCode", errorCode);
            errorInfo.put("errorMessage", errorMessage);
            handlePendingAction(false, errorInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // use with getAccessTokenByOAuthCode and getAccessTokenByRefreshToken
    @Override
    public void onResult(JSONObject jsonObject) {
        // Background exchanges from loadTokenInfo arrive here. extCode defaults to -8000 when
        // absent, so tokens are saved only for a reply with extCode 0, and other replies are
        // dropped with no callback. onLoginSuccess checks the error key instead.
        int extCode = jsonObject.optInt("extCode", -8000);
        if (extCode == 0) {
            clearOauthCodeInfo();
            saveTokenData(jsonObject);
        }
    }

    /**
     * Writes a null code and a timeout of 0, so loadTokenInfo later finds no usable saved code.
     */
    protected void clearOauthCodeInfo() {
        ZaloStorage.getInstance(mActivity.getApplicationContext()).setOAuthCode(null, null);
        ZaloStorage.getInstance(mActivity.getApplicationContext()).setOAuthCodeTimeout(0);
    }

    /**
     * Resets the in-memory tokens and expiry and wipes the stored refresh token, token JSON, oauth
     * code and its timeout. After this, isAccessTokenValid is false until saveTokenData runs.
     */
    protected void clearLoginInfo() {
        access_token = null;
        refresh_token = null;
        timeExpire = 0;
        clearOauthCodeInfo();
        ZaloStorage.getInstance(mActivity.getApplicationContext()).setRefreshToken(null);
        ZaloStorage.getInstance(mActivity.getApplicationContext()).setAccessTokenNewAPI(null);
    }

    /**
     * Reads access_token, refresh_token and expires_in (in seconds) from an exchange response,
     * turns the expiry into an absolute time, and stores the response, with timeExpire added, as
     * the token JSON. For example, expires_in "3600" at 1,000,000 ms gives 1,000,000 + 3,600,000 =
     * 4,600,000. A missing expires_in makes parseLong throw, which the outer catch absorbs.
     */
    protected void saveTokenData(JSONObject jsonObject) {
        try {
            access_token = jsonObject.optString("access_token");
            refresh_token = jsonObject.optString("refresh_token");
            long expires_in = Long.parseLong(jsonObject.optString("expires_in"));

            // With an empty access token nothing is stored and timeExpire keeps its old value.
            if (!TextUtils.isEmpty(access_token)) {
                try {
                    timeExpire = System.currentTimeMillis() + (expires_in * 1000);
                    jsonObject.put("timeExpire", timeExpire);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ZaloStorage.getInstance(mActivity.getApplicationContext()).setRefreshToken(refresh_token);
                ZaloStorage.getInstance(mActivity.getApplicationContext()).setAccessTokenNewAPI(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // friend features
    public void inviteFriendUseApp(String friend, String msg) {
        // Follows the same pattern as every request method below: save the inputs, set the action,
        // then run now with a valid token or after a login.
        pendingAction = PendingAction.INVITE_FRIENDS;
        // friend is a comma-separated id list that doInviteFriends splits; for example, "11,22"
        // becomes two ids.
        mFriendId = friend;
        mMsg = msg;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Splits the saved friend list and calls the SDK with access_token, not with the info string.
     * The SDK reply goes to the script callback unchanged.
     */
    public void doInviteFriends(boolean success, String info) {
        // Gọi API Mời bạn bè đã cài App
        String[] ids = mFriendId.split(",");
        ZaloSDK.Instance.inviteFriendUseApp(mActivity, access_token, ids, mMsg, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    ZaloBridge.callLuaCallback(ZaloBridge.inviteFriendUseAppResultCallback, json.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * pos, cnt and fields are passed to the SDK as position, count and fields when
     * doGetFriendsInvitable runs.
     */
    public void getFriendListInvitable(int pos, int cnt, String[] fields) {
        pendingAction = PendingAction.GET_FRIENDS_INVITABLE;
        mfields = fields;
        mCount = cnt;
        mPosition = pos;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Reads the saved position, count and fields, which a later friend-list or profile request may
     * have replaced in the meantime.
     */
    public void doGetFriendsInvitable(boolean success, String info) {
        // Gọi API Lấy danh sách bạn bè có th mời
        ZaloSDK.Instance.getFriendListInvitable(mActivity, access_token, mPosition,
                mCount, new ZaloOpenAPICallback() {
                    @Override
                    public void onResult(JSONObject json) {
                        //Xử lý dataResponse sau khi lấy danh sách bạn bè có thể mời
                        //Vui lòng xem tài liệu kết quả trả về
                        try {
                            ZaloBridge.callLuaCallback(ZaloBridge.getFriendListInvitableResultCallback, json.toString(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, mfields);
    }

    // handle share / post feed

    public void postToWall(String link, String msg) {
        // The link and message are kept for doPostToWall, which may run only after a login.
        pendingAction = PendingAction.POST_TO_WALL;
        mLink = link;
        mMsg = msg;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Goes through OpenAPIService rather than ZaloSDK.Instance, passing access_token, link and
     * message. The reply is forwarded unchanged.
     */
    public void doPostToWall(boolean success, String info) {
        OpenAPIService openAPIService = OpenAPIService.getInstance();
        openAPIService.postToWall(mActivity, access_token, mLink, mMsg, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    ZaloBridge.callLuaCallback(ZaloBridge.postToWallResultCallback, json.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * friend is passed whole as a single id, unlike inviteFriendUseApp, which splits a list.
     */
    public void sendMsgToFriend(String friend, String msg, String link) {
        pendingAction = PendingAction.SEND_MESSAGE_FRIEND;
        mFriendId = friend;
        mMsg = msg;
        mLink = link;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Sends through OpenAPIService with the saved friend id, message and link, and forwards the
     * reply unchanged.
     */
    public void doSendMsgToFriend(boolean success, String info) {
        OpenAPIService openAPIService = OpenAPIService.getInstance();
        openAPIService.sendMsgToFriend(mActivity, access_token, mFriendId, mMsg, mLink, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    ZaloBridge.callLuaCallback(ZaloBridge.sendMsgToFriendResultCallback, json.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same position, count and fields slots as getFriendListInvitable.
     */
    public void getFriendListUsedApp(int pos, int cnt, String[] fields) {
        pendingAction = PendingAction.GET_FRIENDS_USE_APP;
        mfields = fields;
        mCount = cnt;
        mPosition = pos;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Reads the saved position, count and fields and forwards the SDK reply unchanged.
     */
    public void doGetFriendsUseApp(boolean success, String info) {
        // Gọi API Lấy danh sách bạn bè (đã cài App)
        ZaloSDK.Instance.getFriendListUsedApp(mActivity, access_token, mPosition, mCount, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject json) {
                //Xử lý dataResponse sau khi lấy danh sách bạn bè (đã cài App)
                //Vui lòng xem tài liệu kết quả trả về
                try {
                    ZaloBridge.callLuaCallback(ZaloBridge.getFriendListUsedAppResultCallback, json.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mfields);
    }


    /**
     * Only fields is saved here; position and count keep whatever earlier requests set.
     */
    public void getProfile(String[] fields) {
        pendingAction = PendingAction.GET_PROFILE;
        mfields = fields;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }


    /**
     * Passes access_token and the saved fields, and forwards the profile JSON unchanged.
     */
    public void doGetProfile(boolean success, String info) {
        // Gọi API Lấy thông tin người dùng
        ZaloSDK.Instance.getProfile(mActivity, access_token, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    ZaloBridge.callLuaCallback(ZaloBridge.getProfileResultCallback, json.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mfields);
    }

    /**
     * The parameters share names with the fields, so they are assigned through this.
     */
    public void shareMessage(String msg, String mLink, String mLinkTitle, String mLinkSource, String mLinkThumb) {
        pendingAction = PendingAction.SHARE_MESSAGE;
        mMsg = msg;
        this.mLink = mLink;
        this.mLinkTitle = mLinkTitle;
        this.mLinkSource = mLinkSource;
        this.mLinkThumb = mLinkThumb;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Builds a FeedData with a single thumbnail entry and calls shareMessage with the activity
     * only, not access_token. The plugin callback result is repacked into JSON, with isSuccess
     * sent as the string "true" or "false".
     */
    public void doShareMessage(boolean success, String info) {
        //Set content need to share on Zalo
        FeedData feed = new FeedData();
        feed.setMsg(mMsg);
        feed.setLink(mLink);
        feed.setLinkTitle(mLinkTitle);
        feed.setLinkSource(mLinkSource);
        String[] linkThumb = new String[1];
        linkThumb[0] = mLinkThumb;
        feed.setLinkThumb(linkThumb);
        //call API share message, need to put feedData and callback
        OpenAPIService.getInstance().shareMessage(mActivity, feed, new ZaloPluginCallback() {
            @Override
            public void onResult(boolean isSuccess, int error_code, String error_msg, String data) {
                try {
                    JSONObject info = new JSONObject();
                    info.put("isSuccess", String.valueOf(isSuccess));
                    info.put("error_code", error_code);
                    info.put("error_msg", error_msg);
                    info.put("data", data);
                    ZaloBridge.callLuaCallback(ZaloBridge.shareMessageResultCallback, info.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the same feed fields as shareMessage, under the SHARE_FEED action.
     */
    public void shareFeed(String msg, String link, String mLinkTitle, String mLinkSource, String mLinkThumb) {
        pendingAction = PendingAction.SHARE_FEED;
        mMsg = msg;
        mLink = link;
        this.mLinkTitle = mLinkTitle;
        this.mLinkSource = mLinkSource;
        this.mLinkThumb = mLinkThumb;
        if (isAccessTokenValid()) {
            String res = ZaloStorage.getInstance(mActivity).getAccessTokenNewAPI();
            handlePendingAction(true, res);
        } else {
            requestAuthenticate(pendingAction);
        }
    }

    /**
     * Same as doShareMessage, except that it calls shareFeed and reports through the share-feed
     * callback.
     */
    public void doShareFeed(boolean success, String info) {
        //Set content need to share on Zalo
        FeedData feed = new FeedData();
        feed.setMsg(mMsg);
        feed.setLink(mLink);
        feed.setLinkTitle(mLinkTitle);
        feed.setLinkSource(mLinkSource);
        String[] linkThumb = new String[1];
        linkThumb[0] = mLinkThumb;
        feed.setLinkThumb(linkThumb);
        //call API share feed, need to put feedData and callback
        OpenAPIService.getInstance().shareFeed(mActivity, feed, new ZaloPluginCallback() {
            @Override
            public void onResult(boolean isSuccess, int error_code, String error_msg, String data) {
                try {
                    JSONObject info = new JSONObject();
                    info.put("isSuccess", String.valueOf(isSuccess));
                    info.put("error_code", error_code);
                    info.put("error_msg", error_msg);
                    info.put("data", data);
                    ZaloBridge.callLuaCallback(ZaloBridge.shareFeedResultCallback, info.toString(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * NONE means no request is waiting for a token. Each of the other nine values maps to exactly
     * one do* method in handlePendingAction.
     */
    private enum PendingAction {
        NONE,
        LOGIN,
        INVITE_FRIENDS,
        GET_FRIENDS_USE_APP,
        GET_FRIENDS_INVITABLE,
        GET_PROFILE,
        POST_TO_WALL,
        SEND_MESSAGE_FRIEND,
        SHARE_MESSAGE,
        SHARE_FEED,
    }

    /**
     * Receives the outcome of requestAuthenticate. A non-empty oauth code goes to onLoginSuccess
     * for the token exchange; otherwise the error code and message, or "Unknown error", go to
     * onLoginError. Both paths end in handlePendingAction.
     */
    private OAuthCompleteListener listener = new OAuthCompleteListener() {
        @Override
        public void onGetOAuthComplete(OauthResponse oauthResponse) {
            super.onGetOAuthComplete(oauthResponse);
            String oauthCode = oauthResponse.getOauthCode();
            if (!TextUtils.isEmpty(oauthCode)) {
                onLoginSuccess(oauthCode);
            } else {
                int errorCode = oauthResponse.getErrorCode();
                String errorMessage = oauthResponse.getErrorMessage() != null ?
                        oauthResponse.getErrorMessage() : "Unknown error";
                onLoginError(errorCode, errorMessage);
            }
        }

        @Override
        public void onAuthenError(ErrorResponse errorResponse) {
            super.onAuthenError(errorResponse);
            // SDK authentication errors take the same error path as a response with an empty oauth
            // code.
            onLoginError(errorResponse.getErrorCode(),
                    errorResponse.getErrorMsg() != null ? errorResponse.getErrorMsg() : "Unknown error");
        }
    };
}
