/*
 * Robolectric tests of FloatingWindowService's overlay. They cover its saved position, its network
 * icon, its speed text, the flip to CPU temperature, dragging, and the start at boot. The helpers
 * fake connectivity and traffic. traffic keeps a running receive total and advances the clock one
 * second, so the service's per-second update sees that second's bytes. setUp leaves Wi-Fi up,
 * mobile down and all counters at zero.
 */
package com.allelor.MyAppNetSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoria.xposed.networkspeedindicator.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the cumulative receive total; JUnit makes a new instance per test, so each test
	 * starts it at 0.
	 */
	private int total;

	@Before
	public void setUp() {
		setNetworks(false, true);
		traffic(0);
	}

	private void setNetworks(boolean mobile, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
	}

	private static NetworkInfo network(int type, boolean up) {
		// The network info is connected or disconnected in both detailed and plain state,
		// according to up.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Adds bytes to the device's totals, then lets a second pass. */
	private void traffic(int bytes) {
		total += bytes;
		ShadowTrafficStats.setTotalRxBytes(total);
		ShadowTrafficStats.setTotalTxBytes(0);
		// A call with 0 bytes only sets the counters, so setUp can zero them before any service
		// exists.
		if (bytes > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private View overlay() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The first view held by the window manager is taken as the service's overlay.
		return wm.getViews().get(0);
	}

	private static WindowManager.LayoutParams params(View view) {
		return (WindowManager.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void showsSpeedAtSavedPlaceAndFlipsToTemperature() {
		app.getSharedPreferences("MAIN_SETTINGS", Context.MODE_PRIVATE).edit()
				.putInt("layout_x", 30).putInt("layout_y", 40).commit();
		// A Wi-Fi-only device has no mobile network info.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Creating the service is enough to add the overlay; no start command is sent.
		Robolectric.buildService(FloatingWindowService.class).create();
		View view = overlay();
		assertEquals(30, params(view).x);
		assertEquals(40, params(view).y);
		ImageView icon = view.findViewById(R.id.iv_flow_suspension_window_logo);
		// Wi-Fi is up from setUp, so the icon is the Wi-Fi one.
		assertEquals(R.drawable.desktop_flow_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

		TextView speed = view.findViewById(R.id.tv_flow_suspension_window_text);
		// 2048 bytes in one second: 2048 / 1024 = 2.0, shown as 2.0K/S.
		traffic(2048);
		assertEquals("2.0K/S", speed.getText().toString());
		// 1500000 / 1048576 ≈ 1.4305, so past a megabyte the speed shows in M with two decimals.
		traffic(1500000);
		assertEquals("1.43M/S", speed.getText().toString());

		traffic(100);
		// After two more seconds the window has switched from the speed layout to the temperature
		// layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_cpu).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.layout_speed).getVisibility());
		String temp = ((TextView) view.findViewById(R.id.tv_flow_suspension_window_text_temp)).getText().toString();
		// The temperature text is either N/A or one to three digits.
		assertTrue(temp, temp.matches("CPU (N/A|\\d{1,3})℃"));
	}

	@Test
	public void withoutNetworkShowsTemperatureUntilOneComesBack() {
		Robolectric.buildService(FloatingWindowService.class).create();
		View view = overlay();
		TextView speed = view.findViewById(R.id.tv_flow_suspension_window_text);
		setNetworks(false, false);
		// Once told that no network is up, the service clears the speed text and shows
		// temperature, even though bytes still arrive.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		traffic(4096);
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_cpu).getVisibility());
		assertEquals("", speed.getText().toString());

		setNetworks(true, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast before the next second's traffic is counted.
		shadowOf(Looper.getMainLooper()).idle();
		traffic(4096);
		// Only this second's 4096 bytes count, not the offline ones before them, giving 4096 /
		// 1024 = 4.0K/S.
		assertEquals("4.0K/S", speed.getText().toString());
		ImageView icon = view.findViewById(R.id.iv_flow_suspension_window_logo);
		// Only mobile is up, so the icon is the mobile one.
		assertEquals(R.drawable.desktop_flow_gprs, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dragMovesWindowAndPlaceIsRestored() {
		ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class).create();
		View view = overlay();
		long now = SystemClock.uptimeMillis();
		// The pointer goes down at (5, 5) and moves to (100, 200), a shift of 95 and 195, which
		// the window follows.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(95, params(view).x);
		assertEquals(195, params(view).y);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
		// After release, the new x is stored under layout_x in MAIN_SETTINGS.
		assertEquals(95, app.getSharedPreferences("MAIN_SETTINGS", Context.MODE_PRIVATE).getInt("layout_x", 0));

		service.destroy();
		// A fresh service after destroy reads the saved place back.
		Robolectric.buildService(FloatingWindowService.class).create();
		assertEquals(95, params(overlay()).x);
		assertEquals(195, params(overlay()).y);
	}

	@Test
	public void bootStartsTheService() {
		// The boot broadcast reaches the app's receiver, which starts the service once the looper
		// idles.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FloatingWindowService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
