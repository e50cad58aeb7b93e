/*
 * Rebuilds an APK from the installed package plus a bspatch file on a background thread, then
 * reports a code to Lua. Execute stores the patch path, the output path and the Lua callback id,
 * then starts the thread. run checks that the installed APK and the patch exist, calls
 * PatchUpdateUtil.bspathUpdate and checks that the output file was written. It passes "1" for
 * success or "0" for error to PatchUpdateBridge.callLuaNotify.
 */
package org.brinomex.cocoslib.patchupdate;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class ApkMerge implements Runnable {

	private String desApkPath;
	private int mcallback;
	private int result;

	private String patchPath;
	private static final int kResultSuccess = 1;
	private static final int kResultError = 0;

	public void Execute(String patchPath, String ndesApkPath , int nCallback) {
		
		 this.patchPath = patchPath;
		 this.desApkPath = ndesApkPath;
		 this.mcallback = nCallback;

		// The fields are assigned before start(), so the new thread sees them.
		new Thread(this).start();

	}

	@Override
	public void run() {

		this.result = kResultSuccess;
		Boolean success = true;

		Context context = Cocos2dxActivityWrapper.getContext()
				.getApplicationContext();

		// The app's own installed APK is the old file the patch is applied to.
		String originApkPath = context.getPackageResourcePath();

		if (new File(originApkPath).exists() == false) {
			result = kResultError;
		}
		else
		{

		Log.v("apkMerge-patchPath:", patchPath);

		if (new File(patchPath).exists() == false) {
			result = kResultError;
		}
		else{
		int iUpdate = 0;
		if (result == kResultSuccess) {
			try {
				iUpdate = PatchUpdateUtil.bspathUpdate(originApkPath,
						desApkPath, patchPath);
			} catch (Exception e) {
				e.printStackTrace();
				// When an exception is thrown, the error reaches Lua through strResult "0" while
				// the success flag stays true.
				success = true;
				String strResult = String.valueOf(kResultError);
				PatchUpdateBridge.callLuaNotify(mcallback,
						strResult, success, true);
				return;
			}

		} 

		// A native return of 0 means success; any other value, including -1 when the library
		// failed to load, becomes kResultError.
		result = iUpdate == 0 ? kResultSuccess : kResultError;
		Log.v("ApkMerge", "result:" + result);
		if (result == kResultSuccess) {

			File apkFile = new File(desApkPath);
			if (apkFile.exists() == false) {

				result = kResultError;
			}
		}
		}
}

		String strResult = String.valueOf(result);
		PatchUpdateBridge.callLuaNotify(mcallback,
				strResult, success, true);

		return;
	}

}
