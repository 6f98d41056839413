/*
 * Builds a settings screen with one switch that starts or stops FloatingWindowService, plus a
 * switch and a spinner that read and write two Settings.System integers for the status bar's
 * built-in network speed display. The service switch is initialised by scanning the running
 * services for the service's class name. The settings switch is initialised from the stored flag,
 * and the spinner from the stored interval. Each switch is checked before its listener is
 * attached, so setting its initial state never triggers a start, stop or settings write.
 */
package com.dalnoria.xposed.networkspeedindicator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.Toast;

import java.util.List;

import com.allelor.MyAppNetSpeed.FloatingWindowService;

public class MainActivity extends Activity implements View.OnClickListener {
	// 系统自带MIUI
	final  String MIUI_NETWORK_SPEED = "status_bar_show_network_speed";
	final String MIUI_NETWORK_SPEED_INTERVAL = "status_bar_network_speed_interval";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The cast only needs CompoundButton, so the layout may use any checkable widget for
		// switch1.
		CompoundButton mTBtn = (CompoundButton)findViewById(R.id.switch1);
		if(isServiceRunning(FloatingWindowService.class.getName()))
		{
			mTBtn.setChecked(true);
		}
		else
		{
			mTBtn.setChecked(false);
		}
		// Toggling on starts the service and toggling off stops it; repeated starts of an already
		// running service are handled by the platform and do not create a second instance.
		mTBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Intent intent = new Intent(MainActivity.this,
							FloatingWindowService.class);
					startService(intent);
				} else {
					Intent intent = new Intent(MainActivity.this,
							FloatingWindowService.class);
					stopService(intent);
				}
			}
		}
		);

		// 管理MIUI系统自带网速
		manageMiuiStatusBarNetworkSpeed();
	}
	private void manageMiuiStatusBarNetworkSpeed() {
		boolean miuiShow = false;
		// The default of -1 applies when the key is absent; only exactly 1 counts as on, so an
		// absent key, 0 or any other value shows the switch off.
		int i = Settings.System.getInt(getContentResolver(), MIUI_NETWORK_SPEED, -1);
		if(i == 1){
			miuiShow = true;
		}
		Switch miuiSwitch = (Switch)findViewById(R.id.miui_netspeed_switch);
		miuiSwitch.setChecked(miuiShow);
		miuiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Settings.System.putInt(getContentResolver(), MIUI_NETWORK_SPEED, 1);
				}else {
					Settings.System.putInt(getContentResolver(), MIUI_NETWORK_SPEED, 0);
				}
			}
		});

		// When no interval has been stored, 4000 is used for choosing the spinner entry.
		int interval = Settings.System.getInt(getContentResolver(), MIUI_NETWORK_SPEED_INTERVAL, 4000);
		Spinner spinner = (Spinner)findViewById(R.id.miui_interval_spinner);
		SpinnerAdapter adapter = spinner.getAdapter();
		String intervalString = String.valueOf(interval);
		// Items are matched as strings: an interval of 4000 becomes "4000", and equals succeeds
		// only if an adapter item is a String with that text. If nothing matches, the spinner
		// keeps its default selection.
		for(int idx = 0; idx < adapter.getCount(); idx ++){
			Object item = adapter.getItem(idx);
			if(intervalString.equals(item)){
				spinner.setSelection(idx, true);
				break;
			}
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try{
					// Each item is cast to String and parsed as an integer; a non-numeric item
					// throws, and the catch shows the error as a toast instead of writing the
					// setting.
					String intervalItem = (String) adapter.getItem(position);
					Settings.System.putInt(getContentResolver(), MIUI_NETWORK_SPEED_INTERVAL, Integer.valueOf(intervalItem));
				}catch (Exception e){
					e.printStackTrace();
					toast(e.toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * 判断服务是否启动，ServiceName为服务的类名
	 */
	private boolean isServiceRunning(String ServiceName) {
		// Integer.MAX_VALUE asks for every running service, and only the class name is compared,
		// so a service of that name in another package would also count.
		ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);

		for (int i = 0; i < runningService.size(); i++) {
			if (ServiceName.equals(
					runningService.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	private void toast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so the options menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

	}
}
