/*
 * Shared helper that applies cutout and fullscreen layouts to a window. On first use it picks one
 * INotchScreenSupport by API level, and on API 26 and 27 also by ROM vendor, and keeps that
 * choice. The methods that take a Context hide the activity's action bar, set system UI flags
 * common to all devices, and then pass the window to the chosen support for device-specific work.
 * The windowChange methods only reapply system UI flags and call no support method.
 */
package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class DisplayCutoutUtil {
    /**
     * Null until checkScreenSupportInit first runs; after that it is never replaced.
     */
    private INotchScreenSupport mNotchScreenSupport = null;
    private DisplayCutoutUtil()
    {

    }

    static private DisplayCutoutUtil instance = null;

    public static synchronized DisplayCutoutUtil getInstance() {
        if (instance == null) {
            instance = new DisplayCutoutUtil();
        }
        return instance;
    }

    /**
     * Delegates to the chosen support, so the answer depends on the device; the default support
     * reports no cutout and an empty list.
     */
    public boolean hasDisplayCutout(Window window)
    {
        checkScreenSupportInit();
        return mNotchScreenSupport.hasNotchInScreen(window);
    }

    public List<Rect> getDisplayCutoutSize(Window window)
    {
        checkScreenSupportInit();
        return mNotchScreenSupport.getNotchSize(window);
    }

    /**
     * The support is chosen even when window is null, because this runs before the early return.
     */
    public void extendStatusCutout(Window window, Context context) {
        checkScreenSupportInit();

        if (window == null) {
            return;
        }

        // AppCompatActivity is tested first because it is also an android.app.Activity, and its
        // bar is the one returned by getSupportActionBar.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // FLAG_FULLSCREEN hides the status bar, and the layout flags let content extend under the
        // status and navigation bar areas before the support extends it into the cutout.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mNotchScreenSupport.extendStatusCutout(window, context);
    }
    
    /**
     * Unlike the other methods, this one does not check window for null before passing it on.
     */
    public void blockDisplayCutout(Window window) {
    	checkScreenSupportInit();
      mNotchScreenSupport.setWindowLayoutBlockNotch(window);
    }

    /**
     * Adds the hide flags and IMMERSIVE_STICKY, so after a swipe the bars show briefly and then
     * hide again. It neither picks a support nor touches the action bar.
     */
    public void windowChangeFullscreen(Window window) {
        if (window == null) {
            return;
        }

        window.getDecorView().setSystemUiVisibility(

            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void fullscreen(Window window, Context context) {
        checkScreenSupportInit();
        if (window == null) {
            return;
        }

        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Without IMMERSIVE_STICKY, the system clears the hide-navigation flag on the first user
        // touch, so the bars can come back; windowChangeFullscreen sets the sticky variant.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        mNotchScreenSupport.fullscreen(window, context);

    }
    
    public void windowChangeExtendStatusCutout(Window window) {
    	checkScreenSupportInit();
      if (window == null) {
          return;
      }

      // The same layout flags as extendStatusCutout plus IMMERSIVE_STICKY, with no FLAG_FULLSCREEN
      // and no support call.
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }
    
    public void transparentStatusCutout(Window window, Context context) {
      checkScreenSupportInit();
      if (window == null) {
          return;
      }

      if (mNotchScreenSupport == null) {
    	  return;
      }
      if (context instanceof AppCompatActivity) {
          AppCompatActivity activity = (AppCompatActivity) context;
          ActionBar actionBar = activity.getSupportActionBar();
          if (actionBar != null) {
              actionBar.hide();
          }
      }
      else if (context instanceof android.app.Activity) {
          android.app.Activity activity = (android.app.Activity) context;
          android.app.ActionBar actionBar = activity.getActionBar();
          if (actionBar != null) {
        	  actionBar.hide();
          }
      }

      // Only layout flags are set, so the status bar stays visible with content drawn behind it;
      // the transparent color below lets that content show through.
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

      );
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

          // Some modules transparent cutout, but it is successful only when API >= 21.
          window.setStatusBarColor(Color.TRANSPARENT);
      }
      mNotchScreenSupport.transparentStatusCutout(window, context);
    }
    
    public void windowChangeTransparentStatusCutout(Window window) {
        checkScreenSupportInit();
        if (window == null) {
            return;
        }

        // Reapplies the two layout flags of transparentStatusCutout without changing the status
        // bar color or calling the support.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        );
      
    }

    /**
     * Below API 26 the no-op default is used. On API 26 and 27 the first vendor check that matches
     * wins, with PNotchScreenSupport as the fallback. From API 28 on, PNotchScreenSupport is
     * always used. For example, API 27 where isMiui is true gives MiNotchScreenSupport, while API
     * 28 on the same device gives PNotchScreenSupport.
     */
    private void checkScreenSupportInit() {
        if (mNotchScreenSupport != null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mNotchScreenSupport = new DefaultNotchScreenSupport();
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            RomUtils romUtils = RomUtils.getInstance();
            if (romUtils.isHuaWei()) {
                mNotchScreenSupport = new HwNotchScreenSupport();
            }
            else if (romUtils.isMiui()) {
                mNotchScreenSupport = new MiNotchScreenSupport();
            }
            else if (romUtils.isOppo()) {
                mNotchScreenSupport = new OppoNotchScreenSupport();
            }
            else if (romUtils.isVivo()) {
                mNotchScreenSupport = new VivoNotchScreenSupport();
            }
            else if (romUtils.isSmartisan()) {
                mNotchScreenSupport = new SmartisanNotchScreenSupport();
            }
            else {
                mNotchScreenSupport = new PNotchScreenSupport();
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mNotchScreenSupport = new PNotchScreenSupport();
        }
        else {
            mNotchScreenSupport = new DefaultNotchScreenSupport();
        }
    }
}
