/*
 * Wraps the native bspatch and bsdiff functions of the "patchupdate" library. The static block
 * tries to load the library once when the class loads and records whether that worked. Each
 * wrapper returns -1 without calling native code when the library is not loaded.
 */
package org.brinomex.cocoslib.patchupdate;

public class PatchUpdateUtil {

	private static boolean loadLibrary = false;


	static {
		try {
			// Catching UnsatisfiedLinkError keeps a missing library from failing class
			// initialisation; it only sets the flag to false.
			System.loadLibrary("patchupdate");
			loadLibrary = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
			loadLibrary = false;
		}
	}

	public static int bspathUpdate(String oldApkPath, String desApkPath,
			String patchPath) {
		int result = -1;
		if (loadLibrary) {
			result = bspatch(oldApkPath, desApkPath, patchPath);
		}
		return result;
	}


	public static int bsdiffUpdate(String oldApkPath, String desApkPath,
								   String patchPath) {
		int result = -1;
		if (loadLibrary) {
			result = bsdiff(oldApkPath, desApkPath, patchPath);
		}
		return result;
	}

	public native static int bspatch(String oldApkPath, String desApkPath,
			String patchPath);

	public native static int bsdiff(String oldApkPath, String desApkPath,
									String patchPath);



}
