/*
 * Serves device-level features to Lua: URIs the app was opened with, battery and network change
 * reports, delayed timers and system sharing. An intent is only stored until init sets mIsInit;
 * after that, onCreate and onNewIntent report its URI straight away. startSystemTimer maps a
 * message number to a Lua function id and posts a delayed empty message. When that message fires,
 * onHandleMessage removes the mapping and notifies the function through
 * GameNativeBridge.callLuaNotifyById. The receivers and sharing use mActivity, so they depend on
 * onCreate having run, and onDestroy unregisters both receivers.
 */
package org.brinomex.cocoslib.gamenative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class GameNativePlugin extends LifecycleObserverAdapter implements IPlugin {


    private final static String TAG = GameNativePlugin.class.getSimpleName();

    private String pluginId;
    private boolean mIsInit = false;
    private Activity mActivity;
    /**
     * Its URI is reported to Lua only once mIsInit is true.
     */
    private Intent mIntent = null;

    /** Battery change receive */
    private BatteryChangingBroadcastReceiver mBatteryReceiver;

    /** Net change receive */
    private NetBroadcastReceiver mNetReceiver;

    private GameHandler mHandler;
    /**
     * Maps a timer's message what value to the Lua function id to notify when it fires. An entry
     * exists only while that timer is pending.
     */
    public HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<>();

    /**
     * Messages whose what is no longer in the map, such as stopped timers, are ignored. A fired
     * timer's entry is removed before notifying, so each registration fires once.
     */
    protected void onHandleMessage(Message m) {
        if (this.mTimeoutMsgIds.containsKey(m.what)) {
            int what = m.what;
            int fun = mTimeoutMsgIds.get(what);
            this.mTimeoutMsgIds.remove(what);
            GameNativeBridge.callLuaNotifyById(fun, "", false, true);
        }
    }

    public class GameHandler extends Handler {

        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    }

    @Override
    public void initialize() {
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Intent intent = activity.getIntent();

        mActivity = activity;
        // Created on the main thread so timer messages have a looper
        if (mHandler == null) {
            mHandler = new GameHandler();
        }
        mIntent = intent;
        // Before init the intent is only kept; after init it is reported straight away.
        if (!mIsInit) {
            mIntent = activity.getIntent();
        } else {
            noticeLauchScheme();
        }

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        mIntent = intent;
        if (!mIsInit) {
            mIntent = activity.getIntent();
        } else {
            noticeLauchScheme();
        }
    }

    public void noticeLauchScheme() {

        // Only intents with a scheme are reported. The data URI string goes to Lua under gtype
        // "handleOpenUrl", and any exception is swallowed.
        if (mIntent.getScheme() != null) {
            String url = mIntent.getData().toString();
            try {
                JSONObject json = new JSONObject();
                json.put("gtype", "handleOpenUrl");
                json.put("data", url);
                String ret = json.toString();
                GameNativeBridge.callLuaNotify(ret, true);
            } catch (Exception e) {
            }
        }
    }

    public void startNotificationBatteryLevel() {
        // At most one receiver is registered at a time.
        if (mBatteryReceiver == null) {
            mBatteryReceiver = new BatteryChangingBroadcastReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mActivity.registerReceiver(mBatteryReceiver,filter);
        }
    }

    public void stopNotificationBatteryLevel() {
        // Nulling the field lets a later start call register again.
        if (mBatteryReceiver != null) {
            mActivity.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    public void startNetNotify() {
        // All three actions go to one receiver, which rereads the connection status for any of
        // them.
        if (mNetReceiver ==  null) {
            mNetReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// 监听wifi的打开与关闭，与wifi的连接无关
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// 监听wifi的连接状态即是否连上了一个有效无线路由
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mNetReceiver, filter);
        }
    }

    public void stopNetNotify() {
        if (mNetReceiver != null) {
            mActivity.unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Both receivers are unregistered from the activity that registered them; each stop call
        // does nothing if its receiver was never started.
        stopNotificationBatteryLevel();
        stopNetNotify();
    }

    /**
     * time is a delay in milliseconds, so startSystemTimer(7, 1000, 42) notifies function 42 after
     * about one second. Reusing a pending num replaces its function. The first queued message to
     * fire then uses the new function, and the later one finds no entry and does nothing.
     */
    public void startSystemTimer(int num , int time, int fun) {
        this.mTimeoutMsgIds.put(num, fun);
        this.mHandler.sendEmptyMessageDelayed(num, time);
    }

    public void stopSystemTimer(int num) {
        // Only timers still in the map are cancelled. Removing both the entry and the queued
        // messages keeps a stopped timer from firing.
        if (this.mTimeoutMsgIds.containsKey(num)) {
            this.mTimeoutMsgIds.remove(num);
            mHandler.removeMessages(num);
        }
    }

    public void callSystemShare(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String content = json.optString("title");
            String imgPath = json.optString("imagePath");
            String urlStr = json.optString("url");
            String to = json.optString("to");

            // A non-empty title wins over imagePath, and optString returns an empty string for
            // missing keys.
            if (content != null && !content.equals("")) {
                shareText(content, to);
            } else if (imgPath != null && !imgPath.equals("")) {
                shareImage(imgPath, to);
            } else if (urlStr != null && !urlStr.equals("")) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void shareText(String content, String to) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setType("text/plain");
        if (to != null && !to.equals("")) {
            // to is a package name that limits the share intent to that app.
            shareIntent.setPackage(to);
        }
        mActivity.startActivity(shareIntent);
    }

    private void shareImage(String imgPath, String to) {
        File imageFile = new File(imgPath);
        Context context = mActivity;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // From API 24 a FileProvider content URI is used, with the package name plus
        // ".fileprovider" as authority and read permission granted. Older versions pass a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".fileprovider";
            Log.d(TAG, "authority = " + authority);
            Uri contentUri = FileProvider.getUriForFile(context, authority, imageFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            Uri contentUri = Uri.fromFile(imageFile);
            Log.d(TAG, "Build.VERSION.SDK_INT < 24, contentUri = " + contentUri.toString());
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }
        if (to != null && !to.equals("")) {
            shareIntent.setPackage(to);
        }
        shareIntent.setType("image/*");
        mActivity.startActivity(shareIntent);
    }

    public void init() {

        // Marks the plugin ready and reports any intent kept from onCreate or onNewIntent.
        mIsInit = true;
        if (mIntent != null) {
            noticeLauchScheme();
        }
    }



}
