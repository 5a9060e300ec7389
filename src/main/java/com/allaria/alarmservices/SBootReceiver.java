package com.allaria.alarmservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Enabled by SAlarmReceiver: restarts the ad schedule after the device boots.
public class SBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the boot broadcast restarts the schedule. Any other action reaching this receiver
		// is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new SAlarmReceiver().setUpdateScheduleTime(context);
		}
	}
}
