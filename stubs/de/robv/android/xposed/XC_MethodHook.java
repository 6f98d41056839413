/*
 * Stand-in for the Xposed framework's API, which no registry serves: a hook that runs after the
 * method that it is put on.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {
	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/**
	 * Only thisObject here; Xposed's also carries method, args and result.
	 */
	public static final class MethodHookParam {
		public Object thisObject;
	}
}
