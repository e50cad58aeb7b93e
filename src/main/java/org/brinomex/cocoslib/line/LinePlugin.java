/*
 * Signs the user in with LINE and hands the result to Lua. initialize registers the plugin as an
 * observer. onCreate keeps the activity and builds a static LINE API client. login starts the LINE
 * login activity with request code 111. onActivityResult turns the returned profile and token into
 * JSON and sends it to LineBridge.callLuaLogin, or sends "cancel" or "failed" instead. verifyToken
 * and logout use the static client, so onCreate must run before either is called.
 */
package org.brinomex.cocoslib.line;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class LinePlugin extends LifecycleObserverAdapter implements IPlugin {

    private static final String TAG = LinePlugin.class.getSimpleName();
    private static final String PENDING_ACTION_BUNDLE_KEY =
            "org.brinomex.cocoslib.line:PendingAction";

    /**
     * Static, so every instance shares the client built by the latest onCreate; it stays null
     * until onCreate runs at least once.
     */
    private static LineApiClient lineApiClient;

    private Activity mActivity;
    private String pluginId;
    private final String CHANNEL = "YOUR_LINE_CHANNEL_ID";

    @Override
    public void initialize() {
        // Adds this plugin to the wrapper's observer list; onCreate and onActivityResult below are
        // the lifecycle hooks it overrides.
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }

    public String getId() {
        return pluginId;
    }

    /**
     * Requests only the PROFILE scope; the outcome does not come back here but arrives later
     * through onActivityResult with request code 111.
     */
    public void login() {
        Log.d(TAG, "login");

        // App to App login
        LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                .scopes(Arrays.asList(Scope.PROFILE))
                .build();


        // mActivity is only set in onCreate, so login must not be called before it.
        Intent loginIntent = LineLoginApi.getLoginIntent(mActivity, CHANNEL, params);

        // The code 111 must match the case in onActivityResult, or the login result is ignored.
        mActivity.startActivityForResult(loginIntent, 111);
    }


    /**
     * Returns true only when the SDK response reports success; any error status gives false.
     */
    public boolean verifyToken() {

        LineApiResponse lineApiResponse = lineApiClient.verifyToken();

        if (lineApiResponse.isSuccess()) {
            return  true;
        }
        return false;
    }

    public void loginV2() {
        login();
    }

    public void logout() {
        // Uses the static client, so it has the same onCreate precondition as verifyToken.
        lineApiClient.logout();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.mActivity = activity;

        LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(activity, CHANNEL);
        lineApiClient = apiClientBuilder.build();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Only request code 111 is handled; other results pass to the superclass call above and
        // nothing more.
        switch (requestCode) {
            case 111: {
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

                switch (result.getResponseCode()) {
                    case SUCCESS:
                        String token = result.getLineCredential().getAccessToken().getTokenString();
                        String userId = result.getLineProfile().getUserId();
                        String displayName = result.getLineProfile().getDisplayName();
                        Uri pictureUrl = result.getLineProfile().getPictureUrl();
                        // A profile with no picture gets "" here, so the JSON always carries a
                        // pictureUrl string.
                        String userImage = pictureUrl != null ? pictureUrl.toString() : "";

                        JSONObject jsonObj = new JSONObject();

                        try {
                            jsonObj.put("token", token);
                            jsonObj.put("userId", userId);
                            jsonObj.put("displayName", displayName);
                            jsonObj.put("pictureUrl", userImage);

                            String jsonString = jsonObj.toString();

                            Log.d(TAG, "LINE Login Success");
                            // The second argument is true for success, cancel and failure alike,
                            // so Lua tells them apart by the string: JSON text, "cancel" or
                            // "failed".
                            LineBridge.callLuaLogin(jsonString, true);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            LineBridge.callLuaLogin("failed", true);

                        }
                        break;
                    case CANCEL:
                        Log.d(TAG, "LINE Login Canceled by user.");
                        LineBridge.callLuaLogin("cancel", true);

                        break;
                    // Any response code other than SUCCESS or CANCEL is reported to Lua as
                    // "failed".
                    default:
                        Log.d(TAG, "Login FAILED!");
                        LineBridge.callLuaLogin("failed", true);


                }
                break;
            }
        }
    }
}
