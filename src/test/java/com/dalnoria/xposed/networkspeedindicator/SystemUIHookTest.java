package com.dalnoria.xposed.networkspeedindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.policy.Clock;
import com.dalnoria.xposed.networkspeedindicator.widget.TrafficView;

import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SystemUIHookTest {
	private static void load(String packageName, ClassLoader classLoader) throws Throwable {
		LoadPackageParam lpparam = new LoadPackageParam();
		lpparam.packageName = packageName;
		lpparam.classLoader = classLoader;
		new SystemUIHook().handleLoadPackage(lpparam);
	}

	/** Loads the module into SystemUI, which then shows a clock in a status-bar row. */
	private static Clock showClock() throws Throwable {
		load("com.android.systemui", SystemUIHookTest.class.getClassLoader());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = new LinearLayout(activity);
		LinearLayout clockParent = new LinearLayout(activity);
		Clock clock = new Clock(activity);
		// This gives row a child ahead of clockParent, so absolute left must insert before it.
		row.addView(new LinearLayout(activity));
		row.addView(clockParent);
		clockParent.addView(clock);
		activity.setContentView(row);
		// Idling runs the posted placement; the count of 2 is the clock plus its TrafficView.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, clockParent.getChildCount());
		return clock;
	}

	private static ViewGroup parent(View view) {
		return (ViewGroup) view.getParent();
	}

	private static void secondPasses(int rxBytes) {
		ShadowTrafficStats.setTotalRxBytes(rxBytes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void speedShowsBesideClockWhileScreenOnAndAttached() throws Throwable {
		ShadowTrafficStats.setTotalRxBytes(1000);
		Clock clock = showClock();
		// The first place is left of the clock, at index 0 of the clock's parent.
		TrafficView view = (TrafficView) parent(clock).getChildAt(0);
		assertSame(clock, view.clock);
		assertEquals(clock.getTextSize(), view.getTextSize(), 0f);
		// No second has passed yet, so no earlier total exists to subtract from.
		assertEquals("?K/S", view.getText().toString());
		// The 1000 bytes set before the view existed act as the base, so this second sees 2048
		// bytes, which is 2.0K/S.
		secondPasses(1000 + 2048);
		assertEquals("2.0K/S", view.getText().toString());
		// 2097152 bytes is 2 × 1048576, shown as 2.00M/S.
		secondPasses(1000 + 2048 + 2097152);
		assertEquals("2.00M/S", view.getText().toString());

		clock.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		secondPasses(10000000);
		// While the screen is off the text stays put, though the total jumped.
		assertEquals("2.00M/S", view.getText().toString());
		clock.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		secondPasses(10000000);
		secondPasses(10000000 + 512000);
		// The first second after screen-on sees no new bytes; the next sees 512000, and 512000 /
		// 1024 = 500.0K/S.
		assertEquals("500.0K/S", view.getText().toString());

		parent(view).removeView(view);
		secondPasses(20000000);
		// Once detached from its parent, the view stops updating.
		assertEquals("500.0K/S", view.getText().toString());
	}

	/**
	 * The test passes if handleLoadPackage returns without throwing.
	 */
	@Test
	public void otherPackagesAreNotHooked() throws Throwable {
		// Another app's class loader has no SystemUI clock, so hooking it there would throw.
		load("com.android.settings", new ClassLoader(null) {
		});
	}

	@Test
	public void tapCyclesPlacesAndIsRemembered() throws Throwable {
		Clock clock = showClock();
		TrafficView view = (TrafficView) parent(clock).getChildAt(0);
		// The first tap moves the view from left to right: the clock goes to index 0 and the view
		// to 1.
		view.performClick();
		assertSame(view, parent(clock).getChildAt(1));
		assertEquals("切换位置为：Right", ShadowToast.getTextOfLatestToast());
		// showClock hooks a second time, but both hooks share the static CLOCKS set, so the new
		// clock gets one view, already on the right.
		Clock next = showClock();
		assertTrue(parent(next).getChildAt(1) instanceof TrafficView);

		view.performClick();
		// The second tap moves it to absolute left, first in the row above clockParent.
		assertSame(view, parent(parent(clock)).getChildAt(0));
		view.performClick();
		// The third tap brings it back to the left of the clock, closing the cycle.
		assertSame(view, parent(clock).getChildAt(0));
	}
}
