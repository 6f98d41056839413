/*
 * Robolectric tests of MainActivity's three controls. The floating switch follows whether
 * ActivityManager lists FloatingWindowService, and it starts or stops the service. The MIUI switch
 * mirrors status_bar_show_network_speed as 1 or 0. The interval spinner preselects and writes
 * status_bar_network_speed_interval. start builds a fresh activity and drains the main looper, so
 * that posted setup has run before the checks.
 */
package com.dalnoria.xposed.networkspeedindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;

import com.allelor.MyAppNetSpeed.FloatingWindowService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SPEED = "status_bar_show_network_speed";
	private static final String INTERVAL = "status_bar_network_speed_interval";
	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private int setting(String name) {
		// A default of -1 tells an unset setting apart from a written 0.
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	@Test
	public void floatingSwitchFollowsAndDrivesTheService() {
		Switch floating = start().findViewById(R.id.switch1);
		// By default no running service is listed, so the switch starts off.
		assertFalse(floating.isChecked());
		floating.setChecked(true);
		assertEquals(FloatingWindowService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, FloatingWindowService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// Only a newly started activity reads the running list again, so the test builds another.
		floating = start().findViewById(R.id.switch1);
		assertTrue(floating.isChecked());
		// Unchecking it while the service is listed sends stopService.
		floating.setChecked(false);
		assertEquals(FloatingWindowService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void miuiSwitchReadsAndWritesTheSetting() {
		Settings.System.putInt(app.getContentResolver(), SPEED, 1);
		Switch miui = start().findViewById(R.id.miui_netspeed_switch);
		assertTrue(miui.isChecked());
		miui.setChecked(false);
		assertEquals(0, setting(SPEED));
		miui.setChecked(true);
		assertEquals(1, setting(SPEED));
	}

	@Test
	public void intervalSpinnerPreselectsStoredValueAndWritesChoice() {
		Spinner spinner = start().findViewById(R.id.miui_interval_spinner);
		// With the setting unset, 4000 is the preselected entry.
		assertEquals("4000", spinner.getSelectedItem());

		Settings.System.putInt(app.getContentResolver(), INTERVAL, 2000);
		spinner = start().findViewById(R.id.miui_interval_spinner);
		assertEquals("2000", spinner.getSelectedItem());
		// Position 4 holds 5000; the selection listener runs, and writes, only once the looper
		// idles.
		spinner.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, setting(INTERVAL));
	}

	@Test
	public void failedIntervalWriteIsToasted() {
		Spinner spinner = start().findViewById(R.id.miui_interval_spinner);
		// The settings provider refuses the write.
		app.getContentResolver().registerContentObserver(Settings.System.getUriFor(INTERVAL), false,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange, Uri uri) {
						throw new SecurityException("refused");
					}
				});
		// The selection triggers a write, and the observer throws inside that write.
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The toast shows the exception's toString: the class name, a colon, then the message.
		assertEquals("java.lang.SecurityException: refused", ShadowToast.getTextOfLatestToast());
	}
}
