/*
 * Gives Lua an entry point for building a patched APK. It registers itself as a lifecycle
 * observer, keeps the activity from onCreate and hands each genApk call to a new ApkMerge.
 */
package org.brinomex.cocoslib.patchupdate;

import android.app.Activity;
import android.os.Bundle;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class PatchUpdatePlugin extends LifecycleObserverAdapter implements	IPlugin {

	private static final String TAG = PatchUpdatePlugin.class.getSimpleName();
	private Activity mActivity;

	private String pluginId;

	public PatchUpdatePlugin() {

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
		mActivity = activity;

	}


	/**
	 * Starts the merge and returns 1 at once. The real outcome reaches the Lua callback id
	 * `callback` later.
	 */
	public int genApk(String patchPath,String desApkPath, int callback) {
	    // Each call gets its own ApkMerge and thread, so calls share no state.
	    ApkMerge apkMerge = new ApkMerge();
	    apkMerge.Execute(patchPath,desApkPath,callback);

	    return 1;
	}

}
