/*
 * Copies text to the system clipboard and reads it back into Lua, touching the clipboard only on
 * the UI thread and calling Lua only on the GL thread. getPasteboardText reads on the UI thread
 * and hands the text to sendCallBack, which invokes the Lua function once and then releases its
 * handle. Below Honeycomb the older android.text.ClipboardManager is used, and otherwise ClipData
 * on android.content.ClipboardManager.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.os.Build;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class ClipboardManagerFunction {

    /**
     * Does nothing when there is no activity. The clip is plain text with an empty label, and it
     * replaces the current primary clip.
     */
    public static void apply(final String content) {
        final Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null == ctx) return;

        ctx.runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(content);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("", content);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    public static void sendCallBack(final int callBack, final String text) {
        // A null text or a zero handle skips the call. The handle is released only when the Lua
        // function has actually been invoked.
        if (null == text || callBack == 0) return;

        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBack, text);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(callBack);
            }
        });
    }

    /**
     * Reads on the UI thread, then passes the text to sendCallBack, which moves it to the GL
     * thread. Without an activity, the callback is never called.
     */
    public static void getPasteboardText(final int callBack) {
        final Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null == ctx) return;

        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // On the old API, hasText guards getText, so an empty clipboard gives ""
                    // rather than a null dereference.
                    String content = clipboard.hasText() ? clipboard.getText().toString() : "";
                    if (content != null)
                        sendCallBack(callBack, content);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // With no primary clip, or a first item without text (a URI or an intent), an
                    // empty string is sent. Only the first clip item is read.
                    String content = "";
                    if (clipboard.hasPrimaryClip() == true) {
                        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                        if (text != null)
                            content = text.toString();
                    }
                    if (content != null)
                        sendCallBack(callBack, content);
                }
            }
        });
    }
}
