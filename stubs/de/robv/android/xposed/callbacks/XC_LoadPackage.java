/*
 * Stand-in for the Xposed framework's API, which no registry serves: what the framework tells a
 * module of the app that it loads.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
	/**
	 * Xposed's version also carries processName, appInfo and isFirstApplication.
	 */
	public static class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
