/*
 * Stand-in for the Xposed framework's API, which no registry serves: it keeps the hooks and its
 * log. The framework runs a hooked method's hooks itself; here the stand-in of a hooked class
 * calls callAfterHooks at the method's end.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
	private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

	public static void log(String text) {
		Log.i("Xposed", text);
	}

	/**
	 * Returns nothing, where Xposed's returns an Unhook, and skips its check that the member is a
	 * concrete method or constructor.
	 */
	public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
		HOOKS.computeIfAbsent(hookMethod, method -> new CopyOnWriteArrayList<>()).add(callback);
	}

	/**
	 * Not the framework's API: runs the hooks put on hookMethod after it ran on thisObject. A hook
	 * that throws is logged, and the others still run, as in the framework.
	 */
	public static void callAfterHooks(Member hookMethod, Object thisObject) {
		for (XC_MethodHook hook : HOOKS.getOrDefault(hookMethod, Collections.emptyList())) {
			final XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
			param.thisObject = thisObject;
			try {
				hook.afterHookedMethod(param);
			} catch (Throwable t) {
				log(Log.getStackTraceString(t));
			}
		}
	}
}
