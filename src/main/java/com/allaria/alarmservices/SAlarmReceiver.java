package com.allaria.alarmservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SAlarmReceiver extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	// Triggered by the Alarm periodically (starts the service to run task)
	@Override
	public void onReceive(Context context, Intent intent) {

		// Tạo 1 intent
		ComponentName comp = new ComponentName(context.getPackageName(),SSchedulingService.class.getName());
		Intent service = new Intent(context, SSchedulingService.class);
		
		if (intent.getBooleanExtra("updateSchedule", false)) {
			service.putExtra("updateSchedule", true);
		} else {
			service.putExtra("id", intent.getIntExtra("id", 0));
		}

		System.out.println("salarm onreceive: id=" + intent.getIntExtra("id", 0));
		
		//startWakefulService returns ComponentName of the service
        //gửi srecvice vào service người xử lý
		startWakefulService(context, (service.setComponent(comp)));
	}

	// Set tạo notification
	public void setAlarm(Context context, String JAString) throws JSONException {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (JAString != null && JAString.length() > 0) {
			prefs.edit().putString("notischedule", JAString).commit();
		} else {
			JAString = prefs.getString("notischedule", "");
		}

		if (JAString.length() < 1) {
			prefs.edit().putInt(AdObject.AdCount, 0).commit();
			return;
		}

		System.out.println("set alarm input string: " + JAString);

		JSONArray jarr = new JSONArray(JAString);
		System.out.println("set alarm ok: " + jarr);
		prefs.edit().putInt(AdObject.AdCount, jarr.length()).commit();

		if (jarr.length() < 1) {
			return;
		}

		for (int i = 0; i < jarr.length(); i++) {
			JSONObject obj = jarr.getJSONObject(i);

			int id = obj.getInt(AdObject.Id);
			int type = obj.getInt(AdObject.AdsType);
            //lấy time ứng với từng Id
			String time = obj.getString(AdObject.AdsTime);
			String img = obj.getString(AdObject.AdsImg);
			
			//nếu có img thí dùng khuôn đúc AdsImg
			if(type == 3) {
				String cachedPath = "/appdata/" + context.getPackageName().replace('.','_') + "/cachedimg/";
				try (InputStream in = new BufferedInputStream(new URL(img).openStream())) {
				    ByteArrayOutputStream out = new ByteArrayOutputStream();
				    byte[] buf = new byte[1024];
				    for (;;) {
				        int n = in.read(buf);
				        if (-1 == n) {
				            break;
				        }
				        out.write(buf, 0, n);
				    }
				    out.close();
				    byte[] response = out.toByteArray();
				    
				    File dir = Environment.getExternalStorageDirectory();
				    if(dir.exists()){
				        File sdir=new File(dir.getAbsolutePath()+cachedPath);
				        if(!sdir.exists()){
				            sdir.mkdirs();
				        }
				        File file=new File(sdir, "adimg"+id+".jpg");
				        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
				            bos.write(response);
						    bos.flush();
						    System.out.println("cached image complete!");
				            
				        } catch (FileNotFoundException e) {
				            e.printStackTrace();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				    }
				} catch (MalformedURLException mue) {
				    mue.printStackTrace();
				} catch (IOException ioe) {
				    ioe.printStackTrace();
				}
			}

			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(AdObject.sdf1.parse(time));
			} catch (ParseException e) {
				try {
					calendar.setTime(AdObject.sdf2.parse(time));
				} catch (ParseException e1) {
					try {
						calendar.setTime(AdObject.sdf3.parse(time));
					} catch (ParseException e2) {
						e2.printStackTrace();
					}
				}
			}

			// one-shot events whose time has already passed are skipped
			if (calendar.before(Calendar.getInstance()) && type != 4) {
				System.out.println("salarm the event was happen!");
				continue;
			}

			// Tạo 1 intent
			Intent intent = new Intent(context, SAlarmReceiver.class);
			// gán id của từng notification
			intent.putExtra("id", id);
			System.out.println("salarm setalarm: id=" + id);

			// Create a PendingIntent to be triggered when the alarm goes off
			alarmIntent = PendingIntent.getBroadcast(context, id, intent, 0);
			// type 4 repeats daily, other types fire once
			if (type == 4) {
				alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
			}
			
		}

		// Enable {@code SBootReceiver} to automatically restart the alarm
		// when the device is rebooted.
		ComponentName receiver = new ComponentName(context, SBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public void setUpdateScheduleTime(Context context) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		// Thêm 2s
		calendar.add(Calendar.SECOND, 2);

		// Tạo 1 intent
		Intent intent = new Intent(context, SAlarmReceiver.class);
		intent.putExtra("updateSchedule", true);

		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// click cap nhat ngay lần đầu
		onReceive(context, intent);
		// lập lịch gọi thường xuyên
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24 * AlarmManager.INTERVAL_HOUR / 60, alarmIntent);

		// Enable {@code SBootReceiver} to automatically restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context, SBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public void cancelAlarm(Context context) throws JSONException {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String jarrs = prefs.getString("notischedule", "");

		JSONArray jarr = new JSONArray(jarrs);
		if (jarr.length() < 1)
			return;

		for (int i = 0; i < jarr.length(); i++) {
			JSONObject obj = jarr.getJSONObject(i);

			int id = obj.getInt(AdObject.Id);
			int type = obj.getInt(AdObject.AdsType);
			
			// Tạo 1 intent
			Intent intent = new Intent(context, SAlarmReceiver.class);
			intent.putExtra("id", id);
			
			alarmIntent = PendingIntent.getBroadcast(context, id, intent, 0);
			
			if (type == 4) {
				alarmMgr.cancel(alarmIntent);
			}
		}

		// Disable {@code SBootReceiver}
		ComponentName receiver = new ComponentName(context, SBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
