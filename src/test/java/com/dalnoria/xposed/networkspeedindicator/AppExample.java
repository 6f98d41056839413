package com.dalnoria.xposed.networkspeedindicator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.systemui.statusbar.policy.Clock;
import com.allelor.MyAppNetSpeed.FloatingWindowService;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app and the module as their hosts would, and prints what each shows. Left out of the
 * plain test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	@Test
	public void run() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		// Android boots: BOOT_COMPLETED goes to the app, and the system creates the service that it
		// asks for and lists it as running.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records startService, so the service is built from the recorded intent.
		Intent started = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as on a first start.
		Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = started.getComponent();
		// Listing the service as running is what lets MainActivity show its floating switch as on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// The launcher starts the main screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		// Xposed loads the entry named in assets/xposed_init into SystemUI, which shows its clock.
		String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
		LoadPackageParam lpparam = new LoadPackageParam();
		lpparam.packageName = "com.android.systemui";
		lpparam.classLoader = getClass().getClassLoader();
		((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance()).handleLoadPackage(lpparam);
		Activity systemUi = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = new LinearLayout(systemUi);
		LinearLayout clockParent = new LinearLayout(systemUi);
		Clock clock = new Clock(systemUi);
		clock.setText("12:00");
		clockParent.addView(clock);
		row.addView(clockParent);
		// Setting the content attaches the clock and runs the hook; the TrafficView joins a posted
		// step that the idling below runs.
		systemUi.setContentView(row);

		// Three seconds pass, with 300000 bytes of traffic in each.
		for (int second = 1; second <= 3; second++) {
			// The totals are cumulative (300000, 600000, 900000), so each second sees 300000
			// bytes, about 293 K (300000 / 1024 ≈ 292.97).
			ShadowTrafficStats.setTotalRxBytes(second * 300000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}

		System.out.println("Main screen: floating window " + on(main, R.id.switch1) + ", MIUI status-bar speed "
				+ on(main, R.id.miui_netspeed_switch) + ", interval "
				+ ((Spinner) main.findViewById(R.id.miui_interval_spinner)).getSelectedItem() + " ms");
		View floating = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews().get(0);
		System.out.println("Floating window: " + text(floating, R.id.tv_flow_suspension_window_text) + ", "
				+ text(floating, R.id.tv_flow_suspension_window_text_temp));
		StringBuilder statusBar = new StringBuilder();
		// If the saved place is absolute left, the speed view sits in row instead, and only the
		// clock's text is printed.
		for (int i = 0; i < clockParent.getChildCount(); i++) {
			statusBar.append(' ').append(((TextView) clockParent.getChildAt(i)).getText());
		}
		System.out.println("Status bar:" + statusBar);
	}

	/**
	 * Reports a switch as on or off.
	 */
	private static String on(Activity activity, int id) {
		return ((Switch) activity.findViewById(id)).isChecked() ? "on" : "off";
	}

	/**
	 * Gives a TextView's text inside the given view.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
