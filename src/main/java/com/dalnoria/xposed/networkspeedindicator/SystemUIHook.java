/*
 * Inside SystemUI only, hooks the status-bar Clock's onAttachedToWindow. After that method runs,
 * the hook builds one TrafficView per clock, matching the clock's text size and colour. The view
 * gets a PositionCallback whose three moves reinsert it around the clock. The first placement is
 * posted, so refreshPosition picks a place once the clock's parent has finished attaching.
 */
package com.dalnoria.xposed.networkspeedindicator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoria.xposed.networkspeedindicator.widget.TrafficView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import tw.fatminmin.xposed.networkspeedindicator.widget.PositionCallback;

/**
 * The module's entry, named in assets/xposed_init: in SystemUI it puts a TrafficView beside the
 * status-bar clock.
 */
public class SystemUIHook implements IXposedHookLoadPackage {
	private static final String SYSTEMUI = "com.android.systemui";
	private static final String CLOCK = "com.android.systemui.statusbar.policy.Clock";

	// A clock attaches again each time its window does, and gets its TrafficView only the first
	// time.
	private static final Set<View> CLOCKS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	@Override
	public void handleLoadPackage(LoadPackageParam lpparam) throws Throwable {
		// Leaving here before hooking matters: another app's class loader has no Clock class, so
		// the lookup would fail.
		if (!SYSTEMUI.equals(lpparam.packageName)) {
			return;
		}
		XposedHelpers.findAndHookMethod(CLOCK, lpparam.classLoader, "onAttachedToWindow", new XC_MethodHook() {
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				final TextView clock = (TextView) param.thisObject;
				// The set has weak keys, so a clock that SystemUI drops is not held here.
				if (!CLOCKS.add(clock)) {
					return;
				}
				final TrafficView trafficView = new TrafficView(clock.getContext());
				trafficView.clock = clock;
				trafficView.setTextSize(clock.getTextSize());
				trafficView.setTextColor(clock.getCurrentTextColor());
				trafficView.mPositionCallback = new PositionCallback() {
					@Override
					public void setLeft() {
						// Offset 0 takes the clock's index and pushes the clock one place right.
						place(trafficView, (ViewGroup) clock.getParent(), clock, 0);
					}

					@Override
					public void setRight() {
						// Offset 1 puts the view just after the clock.
						place(trafficView, (ViewGroup) clock.getParent(), clock, 1);
					}

					@Override
					public void setAbsoluteLeft() {
						// A null anchor means index 0 of the grandparent, ahead of the clock's
						// whole group.
						place(trafficView, (ViewGroup) clock.getParent().getParent(), null, 0);
					}
				};
				// Posted, as the clock's parent is still attaching its children and must not get a
				// new one meanwhile.
				clock.post(new Runnable() {
					@Override
					public void run() {
						trafficView.refreshPosition();
					}
				});
			}
		});
	}

	/**
	 * Moves the view into parent, offset places after anchor, or first when there is no anchor.
	 */
	private static void place(View view, ViewGroup parent, View anchor, int offset) {
		// The view is removed first so that it can move between places; addView throws for a child
		// that already has a parent.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// The index is read after the removal. Moving from before the clock to after it: the clock
		// drops from index 1 to 0, and 0 + 1 gives 1.
		parent.addView(view, anchor == null ? 0 : parent.indexOfChild(anchor) + offset);
	}
}
