/*
 * A TextView for the status bar that shows the device's total network throughput per second, or a
 * CPU thermal-zone temperature when traffic is low. While the view is attached, a Handler runs
 * refresh once a second; each run samples the combined received and transmitted byte counters,
 * shows the change since the last sample and stores the new sample. Screen-on and screen-off
 * broadcasts restart or stop that loop, and attaching or detaching registers or unregisters the
 * receiver. Clicking cycles a stored position Left, Right, AbsoluteLeft, then back to Left, and
 * asks the PositionCallback, when one is set, to move the view.
 */
package com.dalnoria.xposed.networkspeedindicator.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoria.xposed.networkspeedindicator.Log;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileInputStream;

import tw.fatminmin.xposed.networkspeedindicator.widget.PositionCallback;

public class TrafficView extends TextView {

	private static final String TAG = TrafficView.class.getSimpleName();
	/**
	 * Delay in milliseconds between samples; because each tick covers about one second, the byte
	 * difference is shown directly as a per-second rate.
	 */
	private static final int UPDATE_INTERVAL = 1000;

	/**
	 * A tick with fewer bytes than this shows the temperature instead, if a temperature file was
	 * found.
	 */
	private static final long MIN_BYTES = 100;

	/**
	 * True only between attach and detach, so a tick that is still queued after detach does
	 * nothing.
	 */
	private boolean mAttached;

	/**
	 * May stay null; the click handler and refreshPosition check for null before calling it.
	 */
	public PositionCallback mPositionCallback = null;
	private long mLastTotalBytes;
	private Position mCurrPostion = Position.Left;

    public View clock = null;

	private View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != mPositionCallback) {
				switch (mCurrPostion) {
				case Right:
					mCurrPostion = Position.AbsoluteLeft;
					break;
				case AbsoluteLeft:
					mCurrPostion = Position.Left;
					break;
				default:
					mCurrPostion = Position.Right;
					break;
				}
				refreshPosition();
				// Saved after moving, so the next constructed view loads the new position.
				SP.savePosition(v.getContext(), mCurrPostion);
				Toast.makeText(v.getContext(),
						"切换位置为：" + mCurrPostion.toString(),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(v.getContext(), "貌似暂不支持此机型更改位置",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * view, and refresh calls setText from that thread.
	 */
	private Handler mHandler = new Handler();

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAttached) {
				refresh();
			}
		}
	};

	private final ScreenBroadcastReceiver mScreenReceiver;

	public TrafficView(Context context) {
		super(context);

		// Converts 2dp to pixels with rounding: at density 3.0, 2 * 3.0 + 0.5 = 6.5, which
		// truncates to 6 pixels.
		int padding = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
		setPadding(padding, 0, padding, 0);

		// Enum.valueOf throws if the stored text is not one of the three constant names.
		mCurrPostion = SP.loadPosition(context);
		setText("?K/S");

		mScreenReceiver = new ScreenBroadcastReceiver();

		setOnClickListener(clickListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		// Resets the baseline so the first tick counts only traffic since attach.
		mLastTotalBytes = Utils.getTotalBytes();
		start();
		registerReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
		stop();
		unregisterReceiver();
	}

	private void start() {
		// Looks for the temperature file again if it was not found before.
		Utils.checkTempFile();
		Log.i(TAG, "start~~~");
        XposedBridge.log(TAG+" start~~~");
		runRunable();
	}

	private void stop() {
		Log.i(TAG, "stop~~~");
        XposedBridge.log(TAG+" stop~~~");
		mHandler.removeCallbacks(refreshRunnable);
	}

	private void runRunable() {
		// Removing first keeps at most one tick pending, so start being called on both attach and
		// screen-on does not double the refresh rate.
		mHandler.removeCallbacks(refreshRunnable);
		mHandler.postDelayed(refreshRunnable, UPDATE_INTERVAL);
	}

	private void refresh() {
		final long curTotalBytes = Utils.getTotalBytes();
		// Each tick queues the next one here, so the loop continues only while refresh keeps
		// running.
		runRunable();
		// 本次发送/接收流量
		final long distance = curTotalBytes - mLastTotalBytes;
		mLastTotalBytes = curTotalBytes;
		// 如果小于最小字节数，有温度文件时改为显示温度
		if (distance < MIN_BYTES) {
			if (Utils.hasTempFile()) {
				setText(Utils.getTempFromFile());
			} else {
				// With no temperature file, low traffic is still shown with two decimals, for
				// example 50 bytes as "0.05K/S".
				setText(String.format("%.2fK/S", ((float)distance / 1024)));
			}
		} else {
            if(distance < 1000000){
			    setText(String.format("%.1fK/S", (float) distance / 1024 ));
            }else {
                setText(String.format("%.2fM/S", (float) distance / 1048576 ));
            }
		}
	}

	/**
	 * 以像素为单位设置文本大小
	 */
	@Override
	public void setTextSize(float size) {
		// Treats the single-argument size as pixels instead of scaled pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		Log.i(TAG,"setTextSize->"+size);
	}

	public static class Utils {

		/**
		 * Null means no temperature file was found. It is set in the static initializer and
		 * checked again by each start.
		 */
		private static File TEMP_FILE = null;

		static {
			checkTempFile();
		}

		public static long getTotalBytes() {
			return TrafficStats.getTotalRxBytes()
					+ TrafficStats.getTotalTxBytes();
		}

		public static boolean hasTempFile() {
			return TEMP_FILE != null;
		}

		public static void checkTempFile() {
			try {
				// The file is searched for only while the field is null, so once found it is kept.
				if (null == TEMP_FILE) {
					TEMP_FILE = new File(
							"/sys/devices/virtual/thermal/thermal_zone0/temp");
					if (!TEMP_FILE.exists()) {
						TEMP_FILE = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static String getTempFromFile() {
			if (!hasTempFile()) {
				return "";
			}
			// 只读取前两个字节
			byte[] buffer = new byte[3];
			FileInputStream fis;
			try {
				fis = new FileInputStream(TEMP_FILE);
				// Reads at most two bytes, so a file starting with "45" shows "45℃". On an empty
				// file read returns -1, the String constructor throws, and the catch returns "?℃".
				int read = fis.read(buffer, 0, 2);
				fis.close();
				// Removes the newline that follows a single-digit value, so "7\n" shows as "7℃".
				return new String(buffer, 0, read).replace("\n", "") + '℃';
			} catch (Exception e) {
				return "?℃";
			}
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "onReceive->" + action);
            XposedBridge.log(TAG+" onReceive->"+action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// As on attach, the first tick counts only traffic since the screen came on.
				mLastTotalBytes = Utils.getTotalBytes();
				start();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				stop();
			}
		}
	};

	/**
	 * 当前视图的位置
	 */
	public enum Position {
		AbsoluteLeft,// 最左边
		Left, // 左边
		Right // 右边
	}

	/**
	 * 设置
	 */
	public static class SP {
		/**
		 * Names the preferences file used through whichever context is passed in.
		 */
		private static final String PKG_NAME = "com.dalnoria.xposed.networkspeedindicator";
		private static final String KEY_POSITION = "KEY_POSITION";

		public static void savePosition(Context context, Position position) {
			// commit writes synchronously before returning.
			context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit()
					.putString(KEY_POSITION, position.name()).commit();
		}

		public static Position loadPosition(Context context) {
			// Falls back to Left when no position has been saved.
			return Position.valueOf(context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
					.getString(KEY_POSITION, Position.Left.name()));
		}
	}

	/**
	 * 刷新显示位置
	 */
	public final void refreshPosition() {
		if (null != mPositionCallback) {
			switch (mCurrPostion) {
			case Right:
				mPositionCallback.setRight();
				break;
			case AbsoluteLeft:
				mPositionCallback.setAbsoluteLeft();
				break;
			default:
				mPositionCallback.setLeft();
				break;
			}
		}
	}

	/**
	 * Throws if the receiver is not registered; detach relies on attach having registered it.
	 */
	public void unregisterReceiver() {
		getContext().unregisterReceiver(mScreenReceiver);
	}

	private void registerReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		getContext().registerReceiver(mScreenReceiver, filter);
	}

}
