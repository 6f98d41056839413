/*
 * Stand-in for the Xposed framework's API, which no registry serves: the module's entry gets
 * handleLoadPackage for each app that the framework loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
