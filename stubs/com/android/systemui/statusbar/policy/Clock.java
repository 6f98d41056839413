/*
 * Stand-in for SystemUI's status-bar clock, SystemUI being a host program that no registry serves:
 * a plain TextView whose onAttachedToWindow runs the after-hooks that the Xposed stand-in keeps.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

/**
 * Unlike SystemUI's Clock, this one never sets the time as its text.
 */
public class Clock extends TextView {
	public Clock(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			XposedBridge.callAfterHooks(Clock.class.getDeclaredMethod("onAttachedToWindow"), this);
		} catch (NoSuchMethodException e) {
			throw new AssertionError(e);
		}
	}
}
