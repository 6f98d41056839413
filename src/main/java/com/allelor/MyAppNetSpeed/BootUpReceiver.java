/*
 * Starts the floating overlay service whenever this receiver gets a broadcast, without checking
 * which action the intent carries.
 */
package com.allelor.MyAppNetSpeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Intent intent2 = new Intent(context, FloatingWindowService.class);
		context.startService(intent2);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

}
