/*
 * Shows a draggable overlay that flips between current network throughput and CPU temperature.
 * onCreate inflates the view, adds it at the saved position and starts two self-rescheduling
 * handler loops. UPDATE_SPEED runs every second and turns the change in TrafficStats totals into a
 * speed; UPDATE_TEMP runs every five seconds and reads a thermal file. The speed loop flips to the
 * temperature panel below 500 bytes per second and back above it. A connectivity receiver updates
 * the network icon and stops or restarts the speed loop, and onDestroy saves the position, removes
 * the overlay and stops the loops and receiver.
 */
package com.allelor.MyAppNetSpeed;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoria.xposed.networkspeedindicator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FloatingWindowService extends Service {

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	private View view;
	private TextView speed_text;
	private TextView cputemp_text;
	private ImageView mImg;
	private FrameLayout mContainer;
	private LinearLayout mLayoutSpeed;
	private LinearLayout mLayoutCputemp;

	/**
	 * True once the view is in the window manager; refresh and removeView check it so addView runs
	 * once and removeView only acts on an attached view.
	 */
	private boolean viewAdded = false;
	/**
	 * Bytes received plus sent between the last two UPDATE_SPEED ticks, about one second apart, so
	 * it reads as bytes per second.
	 */
	long speed = 0;

	/**
	 * Running totals from getTotalBytes; tmp_old holds the previous tick's total, so each tick's
	 * difference is the traffic since then.
	 */
	long tmp_new;
	long tmp_old;

	private BroadcastReceiver mNetworkStateReceiver = null;
	/**
	 * True while the UPDATE_SPEED loop is scheduled; setNetImage checks it before calling
	 * firstStartHandler, which posts without removing pending messages.
	 */
	private boolean handlering = true;

	/**
	 * Fallback thermal file that getTempFromFile reads when the /sys/class path fails.
	 */
	File tempFile = new File(
			"/sys/devices/virtual/thermal/thermal_zone0/temp");

	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;

	/**
	 * Pivot of the flip animation, set in applyRotation and reused by the second half, which is
	 * posted after the first half ends.
	 */
	private float centerX = 0.0f;
	private float centerY;

	private SensorEventListener eventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			log(Arrays.toString(event.values));
		}

	};

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = this.getSharedPreferences("MAIN_SETTINGS",
				MODE_PRIVATE);
		mEditor = mSettings.edit();
		view = LayoutInflater.from(this).inflate(R.layout.floating_view, null);

		speed_text = (TextView) view
				.findViewById(R.id.tv_flow_suspension_window_text);
		cputemp_text = (TextView) view
				.findViewById(R.id.tv_flow_suspension_window_text_temp);
		mImg = (ImageView) view
				.findViewById(R.id.iv_flow_suspension_window_logo);
		Typeface fontFace = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		speed_text.setTypeface(fontFace);
		cputemp_text.setTypeface(fontFace);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A system-level overlay sized to its content; it is not focusable and not touch-modal, so
		// keys and touches outside it reach whatever lies beneath.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSPARENT);
		// Top-left gravity makes layoutParams.x and y offsets from the screen's top-left corner,
		// which the drag code and the saved location rely on.
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		view.setOnTouchListener(new View.OnTouchListener() {
			// Offset of the finger inside the view, recorded at ACTION_DOWN.
			float[] temp = new float[] { 0f, 0f };

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: //
					temp[0] = event.getX();
					temp[1] = event.getY();
					break;
				case MotionEvent.ACTION_MOVE: //
					// Keeps the grabbed point under the finger: grabbing at (20,10) and moving to
					// raw (300,500) places the window at (280,490).
					refreshView((int) (event.getRawX() - temp[0]),
							(int) (event.getRawY() - temp[1]));
					break;
				case MotionEvent.ACTION_UP:
					// The location is persisted only when the drag ends, not on every move.
					saveLocation();
				}
				return true;
			}
		});

		// Seeds both totals so the first speed tick measures from service creation rather than
		// from zero.
		tmp_new = tmp_old = getTotalBytes();
		mContainer = (FrameLayout) view.findViewById(R.id.layout_switch);
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		mLayoutSpeed = (LinearLayout) view.findViewById(R.id.layout_speed);
		mLayoutCputemp = (LinearLayout) view.findViewById(R.id.layout_cpu);
		// First call adds the overlay, at the saved position or at the top-left corner if none was
		// saved.
		refreshView(mSettings.getInt("layout_x", 0),
				mSettings.getInt("layout_y", 0));
		// The speed loop starts before setNetImage, which stops it at once if neither mobile nor
		// Wi-Fi is up.
		firstStartHandler();
		setNetImage();
		// The temperature loop runs whatever the connectivity and is stopped only in onDestroy.
		mHandler.sendEmptyMessage(UPDATE_TEMP);
		mNetworkStateReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
	}

	protected static final int UPDATE_SPEED = 0x00;
	protected static final int UPDATE_TEMP = 0x01;
	protected static final int ANIM_TO_SPEED = 0x02;
	protected static final int ANIM_TO_TEMP = 0x03;
	/**
	 * A Handler built without a looper binds to the creating thread's looper, so both loops and
	 * all view updates run on the main thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_SPEED:
				// Rescheduling first keeps the one-second cadence whichever branch runs below.
				mHandler.sendEmptyMessageDelayed(UPDATE_SPEED, 1000);
				tmp_new = getTotalBytes();
				speed = tmp_new - tmp_old;

				// Below 500 bytes per second it flips to the temperature panel, but only if that
				// panel is hidden; the speed text keeps its last value.
				if (speed < 500) {
					if (mLayoutCputemp.getVisibility() == View.GONE)
						applyRotation(0, 90, 0);
				} else {
					if (mLayoutSpeed.getVisibility() == View.GONE)
						applyRotation(0, 90, 1);
					// Units switch at a decimal million but divide by binary multiples: 2048 shows
					// 2.0K/S, 999999 shows 976.6K/S and 1500000 shows 1.43M/S.
					if (speed < 1000000)
						speed_text.setText((String.format("%.1fK/S",
								(float) speed / 1024)));
					else
						speed_text.setText((String.format("%.2fM/S",
								(float) speed / (1024 * 1024))));
				}
				// Advancing the baseline on every tick, in either branch, keeps the next
				// difference at one second of traffic.
				tmp_old = tmp_new;
				break;

			case UPDATE_TEMP:
				mHandler.sendEmptyMessageDelayed(UPDATE_TEMP, 5000);
				// If both paths fail this reads "CPU N/A℃".
				cputemp_text.setText("CPU " + getTempFromFile(tempFile) + "℃");
				break;
			}
		};
	};

	/**
	 * Marks the loop active, shows the speed panel without animation and posts an immediate tick;
	 * since each tick reposts itself, calling this while the loop runs would start a second loop.
	 */
	public void firstStartHandler() {
		handlering = true;
		mLayoutCputemp.setVisibility(View.GONE);
		mLayoutSpeed.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(UPDATE_SPEED);
	}

	/**
	 * Device-wide receive plus transmit totals; only differences between calls are used.
	 */
	public long getTotalBytes() {
		return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	}

	/**
	 * Tries the /sys/class path first and parses the whole line. On any failure it falls back to
	 * the given file and keeps only its first two bytes. Returns "N/A" if both fail. The first
	 * path's millidegrees are scaled to degrees.
	 */
	private String getTempFromFile(File tempFile) {
		String temp = "N/A";
		byte[] bytes = new byte[3];
		try {
			// RandomAccessFile是用来访问那些保存数据记录的文件的
			RandomAccessFile accessFile = new RandomAccessFile(
					"/sys/class/thermal/thermal_zone0/temp", "r");
			String line = accessFile.readLine();
			accessFile.close();
			int origin = Integer.parseInt(line);
			// Integer division truncates, so 45999 millidegrees gives "45".
			temp = origin / 1000 + "";
		} catch (Exception e) {
			log("accessFile->" + e.toString());
			try {
				if (tempFile.exists()) {
					FileInputStream inputStream = new FileInputStream(
							tempFile);
					// Only two bytes are read, so "45123\n" gives "45"; an empty file makes read
					// return -1, the String constructor throws and the inner catch leaves "N/A".
					int read = inputStream.read(bytes, 0, 2);
					inputStream.close();
					temp = new String(bytes, 0, read).replace("\n", "");
				}
			} catch (Exception e1) {
				log("paramFile->" + e1.toString());
			}
		}
		return temp;
	}

	private void log(String msg) {
		Log.e(FloatingWindowService.class.getSimpleName(), msg);
	}

	/**
	 * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy; each change
	 * reruns setNetImage.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setNetImage();
		}
	}

	/**
	 * Sets the icon for the connected network type and restarts the speed loop if it had stopped;
	 * with no connection it stops the loop and shows the temperature panel directly, without the
	 * flip.
	 */
	public void setNetImage() {
		ConnectivityManager connect = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is checked first, so its icon wins when both are up.
		NetworkInfo mobileInfo = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
			mImg.setImageDrawable(getResources().getDrawable(
					R.drawable.desktop_flow_gprs));
			if (!handlering)
				firstStartHandler();
		} else if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
			mImg.setImageDrawable(getResources().getDrawable(
					R.drawable.desktop_flow_wifi));
			if (!handlering)
				firstStartHandler();
		} else {
			// The handlering check means repeated disconnect broadcasts do nothing after the
			// first.
			if (handlering) {
				handlering = false;
				mLayoutCputemp.setVisibility(View.VISIBLE);
				mLayoutSpeed.setVisibility(View.GONE);
				mHandler.removeMessages(UPDATE_SPEED);
			}
		}
	}

	/**
	 * Flips the container in two 300 ms halves: the first turns accelerating, then the panels are
	 * swapped and a second animation turns from -90 to 0 decelerating. viewId 0 shows the
	 * temperature panel and 1 the speed panel.
	 */
	private void applyRotation(float start, float end, final int viewId) {
		// Find the center of the container
		centerX = mContainer.getWidth() / 2.0f;
		centerY = mContainer.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 0, false);
		rotation.setDuration(300);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Posting defers the swap and the second half until after the first animation's
				// end callback returns.
				mContainer.post(new Runnable() {
					public void run() {
						if (viewId == 0) {
							mLayoutCputemp.setVisibility(View.VISIBLE);
							mLayoutSpeed.setVisibility(View.GONE);
						} else if (viewId == 1) {
							mLayoutCputemp.setVisibility(View.GONE);
							mLayoutSpeed.setVisibility(View.VISIBLE);
						}

						Rotate3dAnimation rotatiomAnimation = new Rotate3dAnimation(
								-90, 0, centerX, centerY, 0, false);
						rotatiomAnimation.setDuration(300);
						rotatiomAnimation
								.setInterpolator(new DecelerateInterpolator());
						mContainer.startAnimation(rotatiomAnimation);
					}
				});
			}
			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		mContainer.startAnimation(rotation);
	}

	public void refreshView(int x, int y) {
		layoutParams.x = x;
		layoutParams.y = y;
		refresh();
	}

	/**
	 * addView may run only once while attached; later moves go through updateViewLayout.
	 */
	private void refresh() {

		if (viewAdded) {
			windowManager.updateViewLayout(view, layoutParams);
		} else {
			windowManager.addView(view, layoutParams);
			viewAdded = true;
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public void removeView() {
		if (viewAdded) {
			windowManager.removeView(view);
			viewAdded = false;
		}
	}

	/**
	 * Stores the window's top-left offset under the keys onCreate reads back; commit writes
	 * synchronously.
	 */
	public void saveLocation() {
		mEditor.putInt("layout_x", layoutParams.x);
		mEditor.putInt("layout_y", layoutParams.y);
		mEditor.commit();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public void onDestroy() {
		super.onDestroy();
		saveLocation();
		removeView();
		// Removing both message types stops the self-rescheduling loops, so they no longer update
		// the detached views.
		mHandler.removeMessages(UPDATE_SPEED);
		mHandler.removeMessages(UPDATE_TEMP);
		unregisterReceiver(mNetworkStateReceiver);
	}
}
