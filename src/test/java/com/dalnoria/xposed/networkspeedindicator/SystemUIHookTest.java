package com.dalnoria.xposed.networkspeedindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final LinearLayout row = new LinearLayout(activity);
	private final LinearLayout clockParent = new LinearLayout(activity);
	private final Clock clock = new Clock(activity);

	private static void load(String packageName, ClassLoader classLoader) throws Throwable {
		LoadPackageParam lpparam = new LoadPackageParam();
		lpparam.packageName = packageName;
		lpparam.classLoader = classLoader;
		new SystemUIHook().handleLoadPackage(lpparam);
	}

	/** Shows the clock in a status-bar row and returns the TrafficView put beside it. */
	private TrafficView showStatusBar() throws Throwable {
		load("com.android.systemui", getClass().getClassLoader());
		row.addView(new LinearLayout(activity));
		row.addView(clockParent);
		clockParent.addView(clock);
		activity.setContentView(row);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, clockParent.getChildCount());
		return (TrafficView) clockParent.getChildAt(0);
	}

	private static void secondPasses(int rxBytes) {
		ShadowTrafficStats.setTotalRxBytes(rxBytes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void speedShowsBesideClockUntilScreenOff() throws Throwable {
		ShadowTrafficStats.setTotalRxBytes(1000);
		TrafficView view = showStatusBar();
		assertSame(clock, view.clock);
		assertEquals(clock.getTextSize(), view.getTextSize(), 0f);
		assertEquals("?K/S", view.getText().toString());
		secondPasses(1000 + 2048);
		assertEquals("2.0K/S", view.getText().toString());
		secondPasses(1000 + 2048 + 2097152);
		assertEquals("2.00M/S", view.getText().toString());

		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		secondPasses(10000000);
		assertEquals("2.00M/S", view.getText().toString());
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		secondPasses(10000000);
		secondPasses(10000000 + 512000);
		assertEquals("500.0K/S", view.getText().toString());
	}

	@Test
	public void otherPackagesAreNotHooked() throws Throwable {
		// Another app's class loader has no SystemUI clock, so hooking it there would throw.
		load("com.android.settings", new ClassLoader(null) {
		});
	}

	@Test
	public void tapCyclesPlacesAndIsRemembered() throws Throwable {
		TrafficView view = showStatusBar();
		view.performClick();
		assertSame(view, clockParent.getChildAt(1));
		assertEquals("切换位置为：Right", ShadowToast.getTextOfLatestToast());
		assertEquals(TrafficView.Position.Right, TrafficView.SP.loadPosition(activity));
		view.performClick();
		assertSame(view, row.getChildAt(0));
		view.performClick();
		assertSame(view, clockParent.getChildAt(0));
		assertEquals(TrafficView.Position.Left, TrafficView.SP.loadPosition(activity));
	}
}
