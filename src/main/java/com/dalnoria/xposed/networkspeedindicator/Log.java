/*
 * Passes info messages straight through to android.util.Log.
 */
package com.dalnoria.xposed.networkspeedindicator;

/**
 * The module's log, written to Android's.
 */
public final class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
