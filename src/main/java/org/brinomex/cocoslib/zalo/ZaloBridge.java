/*
 * Connects Lua scripts in a Cocos2d-x game to a ZaloPlugin registered in the activity's plugin
 * manager, with every member static. Lua stores integer function handles through the setters. Each
 * setter releases the handle it held before storing the new one. Each request method looks up the
 * plugin, does nothing when it is absent, and otherwise posts the plugin call to the UI thread
 * with a 50 ms delay. Results go back through callLuaCallback, which waits for the activity to be
 * resumed and then runs the Lua function on the GL thread with a string argument.
 */
package org.brinomex.cocoslib.zalo;

import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;

public class ZaloBridge {
    private static final String TAG = ZaloBridge.class.getSimpleName();

    /**
     * Each field holds a Lua function handle from Cocos2dxLuaJavaBridge. The value -1 means no
     * function is registered; the setters and callLuaCallback both test for it.
     */
    public static int loginResultCallback = -1;
    public static int initResultCallback = -1;
    public static int shareMessageResultCallback = -1;
    public static int getProfileResultCallback = -1;
    public static int shareFeedResultCallback = -1;

    /**
     * This second group follows the same -1 rule as the fields above.
     */
    public static int postToWallResultCallback = -1;
    public static int sendMsgToFriendResultCallback = -1;
    public static int getFriendListUsedAppResultCallback = -1;
    public static int getFriendListInvitableResultCallback = -1;
    public static int inviteFriendUseAppResultCallback = -1;



    /**
     * Returns the first plugin of class ZaloPlugin, or null when there is no activity context or
     * no such plugin. A message is logged only in the second case. Callers treat null as a reason
     * to drop the request without any callback.
     */
    private static ZaloPlugin getZaloPlugin(){
        if (Cocos2dxActivityWrapper.getContext() != null) {
            List<IPlugin> zaloPluginList = Cocos2dxActivityWrapper.getContext().getPluginManager().findPluginByClass(ZaloPlugin.class);
            if (zaloPluginList != null && zaloPluginList.size() > 0) {
                return (ZaloPlugin) zaloPluginList.get(0);
            } else {
                Log.d(TAG, "ZaloPlugin not found");
            }
        }
        return null;
    }

    /**
     * Releases the currently held Lua function before overwriting it, so the Lua side does not
     * keep a reference that is no longer reachable. For example, registering handle 7 and then 9
     * releases 7 and stores 9. Passing -1 releases the current handle and leaves the slot empty.
     */
    public static void setLoginCallback(int callback) {
        Log.d(TAG, "setLoginCallback " + callback);
        if(loginResultCallback != -1) {
            Log.d(TAG, "release lua function " + loginResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
            loginResultCallback = -1;
        }

        loginResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule as setLoginCallback, for the init handle.
     */
    public static void setInitCallback(int callback) {
        Log.d(TAG, "setInitCallback " + callback);
        if(initResultCallback != -1) {
            Log.d(TAG, "release lua function " + initResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(initResultCallback);
            initResultCallback = -1;
        }

        initResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule, for the share-message handle.
     */
    public static void setShareMessageCallback(int callback) {
        Log.d(TAG, "setShareMessageCallback " + callback);
        if(shareMessageResultCallback != -1) {
            Log.d(TAG, "release lua function " + shareMessageResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shareMessageResultCallback);
            shareMessageResultCallback = -1;
        }

        shareMessageResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule, for the profile handle.
     */
    public static void setGetProfileCallback(int callback) {
        Log.d(TAG, "setGetProfileCallback " + callback);
        if(getProfileResultCallback != -1) {
            Log.d(TAG, "release lua function " + getProfileResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getProfileResultCallback);
            getProfileResultCallback = -1;
        }

        getProfileResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule, for the share-feed handle.
     */
    public static void setShareFeedCallback(int callback) {
        Log.d(TAG, "setShareFeedCallback " + callback);
        if(shareFeedResultCallback != -1) {
            Log.d(TAG, "release lua function " + shareFeedResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shareFeedResultCallback);
            shareFeedResultCallback = -1;
        }

        shareFeedResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule, for the post-to-wall handle.
     */
    public static void setPostToWallCallback(int callback) {
        Log.d(TAG, "setPostToWallCallback " + callback);
        if(postToWallResultCallback != -1) {
            Log.d(TAG, "release lua function " + postToWallResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(postToWallResultCallback);
            postToWallResultCallback = -1;
        }

        postToWallResultCallback = callback;
    }

    /**
     * Follows the same release-then-store rule, for the send-message handle.
     */
    public static void setSendMsgToFriendCallback(int callback) {
        Log.d(TAG, "setSendMsgToFriendCallback " + callback);
        if(sendMsgToFriendResultCallback != -1) {
            Log.d(TAG, "release lua function " + sendMsgToFriendResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sendMsgToFriendResultCallback);
            sendMsgToFriendResultCallback = -1;
        }

        sendMsgToFriendResultCallback = callback;
    }


    /**
     * Follows the same release-then-store rule, for the friends-using-app list handle.
     */
    public static void setGetFriendListUsedAppCallback(int callback) {
        Log.d(TAG, "setGetFriendListUsedAppCallback " + callback);
        if(getFriendListUsedAppResultCallback != -1) {
            Log.d(TAG, "release lua function " + getFriendListUsedAppResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getFriendListUsedAppResultCallback);
            getFriendListUsedAppResultCallback = -1;
        }

        getFriendListUsedAppResultCallback = callback;
    }
    /**
     * Follows the same release-then-store rule, for the invitable-friends list handle.
     */
    public static void setGetFriendListInvitableCallback(int callback) {
        Log.d(TAG, "setGetFriendListInvitableCallback " + callback);
        if(getFriendListInvitableResultCallback != -1) {
            Log.d(TAG, "release lua function " + getFriendListInvitableResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getFriendListInvitableResultCallback);
            getFriendListInvitableResultCallback = -1;
        }

        getFriendListInvitableResultCallback = callback;
    }
    /**
     * Follows the same release-then-store rule, for the invite handle.
     */
    public static void setInviteFriendUseAppCallback(int callback) {
        Log.d(TAG, "setInitCallback " + callback);
        if(inviteFriendUseAppResultCallback != -1) {
            Log.d(TAG, "release lua function " + inviteFriendUseAppResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(inviteFriendUseAppResultCallback);
            inviteFriendUseAppResultCallback = -1;
        }

        inviteFriendUseAppResultCallback = callback;
    }

    /**
     * Returns before the login starts, because the plugin call runs on the UI thread 50 ms later.
     * No result comes back from this method. The plugin is looked up now and captured, so the
     * runnable uses that same instance.
     */
    public static void login(final boolean reLogin) {
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        // The other request methods below all use this same lookup-then-post pattern with a 50 ms
        // delay.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin login begin");
                plugin.login(reLogin);
                Log.d(TAG, "plugin login end");
            }
        }, 50);

    }

    /**
     * Follows the same pattern as login: nothing happens without a plugin, and otherwise the call
     * is deferred to the UI thread.
     */
    public static void logout() {
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin logout begin");
                plugin.logout();
                Log.d(TAG, "plugin logout end");
            }
        }, 50);
    }

    /**
     * Passes friendIds and message to the plugin unchanged, so any list format inside friendIds is
     * left for the plugin to parse.
     */
    public static void inviteFriendUseApp(final String friendIds, final String message){

        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin inviteFriendUseApp begin");
                plugin.inviteFriendUseApp(friendIds, message);
                Log.d(TAG, "plugin inviteFriendUseApp end");
            }
        }, 50);

    }

    /**
     * position and count are forwarded as given. fields is a comma-separated list that is split
     * later, on the UI thread.
     */
    public static void getFriendListInvitable(final int position, final int count, final String fields) {
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin getFriendListInvitable begin");

                // Splitting happens inside the runnable. A null fields value therefore throws on
                // the UI thread, not in the caller. For example, "id,name,picture" becomes three
                // entries, and an empty string becomes one empty entry.
                String[] datas = fields.split(",");
               plugin.getFriendListInvitable(position, count, datas);
                Log.d(TAG, "plugin getFriendListInvitable end");
            }
        }, 50);

    }

    /**
     * Forwards link and msg to the plugin on the UI thread after the usual 50 ms delay.
     */
    public static void postToWall(final String link, final String msg){

        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin postToWall begin");
                plugin.postToWall(link, msg);
                Log.d(TAG, "plugin postToWall end");
            }
        }, 50);
    }

    /**
     * The argument order here is friendId, msg, link, and it matches the order passed to the
     * plugin.
     */
    public static void sendMsgToFriend(final String friendId, final String msg, final String link){

        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin sendMsgToFriend begin");
                plugin.sendMsgToFriend(friendId, msg, link);
                Log.d(TAG, "plugin sendMsgToFriend end");
            }
        }, 50);

    }

    /**
     * Splits fields on commas the same way as getFriendListInvitable, then requests the page
     * starting at position with up to count entries.
     */
    public static void getFriendListUsedApp(final int position, final int count, final String fields){

        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin getFriendListUsedApp begin");
                // String.split drops trailing empty entries, so "id,name," yields two fields.
                String[] datas = fields.split(",");
                plugin.getFriendListUsedApp(position, count, datas);
                Log.d(TAG, "plugin getFriendListUsedApp end");
            }
        }, 50);


    }

    /**
     * The profile fields come from the same comma-separated string format as the friend-list
     * calls.
     */
    public static void getProfile(final String fields){
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin getProfile begin");
                String[] datas = fields.split(",");
                plugin.getProfile(datas);
                Log.d(TAG, "plugin getProfile end");
            }
        }, 50);

    }

    /**
     * Forwards all five strings to the plugin unchanged and in the same order.
     */
    public static void shareMessage(final String msg, final String link, final String linkTitle, final String linkSource, final String linkThumb){
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin shareMessage begin");
                plugin.shareMessage(msg, link, linkTitle, linkSource, linkThumb);
                Log.d(TAG, "plugin shareMessage end");
            }
        }, 50);
    }

    /**
     * Takes the same five arguments as shareMessage but calls plugin.shareFeed.
     */
    public static void shareFeed(final String msg, final String link, final String linkTitle, final String linkSource, final String linkThumb){
        final ZaloPlugin plugin = getZaloPlugin();
        if(plugin == null) return;

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "plugin shareMessage begin");
                plugin.shareFeed(msg, link, linkTitle, linkSource, linkThumb);
                Log.d(TAG, "plugin shareMessage end");
            }
        }, 50);
    }

    /**
     * Delivers result to the Lua function identified by callback. A handle of -1 means nothing is
     * registered, so nothing is scheduled. In both branches the call waits for the activity to be
     * resumed and then moves to the GL thread to call Lua. With delay set, it also waits 50 ms
     * more on the GL thread.
     */
    static void callLuaCallback(final int callback, final String result, boolean delay) {
        if(callback == -1) {
            return;
        }
        // The thread id is logged so the calling thread can be compared with the GL thread that
        // later runs the Lua function.
        Log.d(TAG, "callLuaCallback " + Thread.currentThread().getId());
        if(delay) {
            // Only the delayed branch checks for an activity context. When the context is null,
            // that branch schedules nothing.
            if (Cocos2dxActivityWrapper.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        // This adds 50 ms after resume before Lua runs, on top of the wait for the
                        // resumed state.
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "call lua function callLuaCallback delay " + callback + " " + result);
                                // Uses the callback and result values captured when
                                // callLuaCallback was called. A setter that runs later does not
                                // change which handle this pending call uses.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);

                            }
                        }, 50);
                    }
                });
            }
        }else {
            // The immediate branch schedules without checking for an activity context.
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    // Lua is called on the GL thread as soon as the resumed activity runs this
                    // runnable, with no extra delay.
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function callLuaCallback " + callback + " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                        }
                    });
                }
            });
        }
    }

}
