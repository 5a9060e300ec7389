package com.allaria.alarmservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allaria.gamedoithuong.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSchedulingService extends IntentService {

	public static final String TAG = "Notification Scheduling";
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public SSchedulingService() {
		super("SchedulingService");
	}

	/**
	 * Respond to broadcast from {@code SAlarmReceiver}: refresh the schedule or show the due ad.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("SSchedulingService onHandleIntent: id=" + intent.getIntExtra("id", 0) + " updateSchedule=" + intent.getBooleanExtra("updateSchedule", false));

		// cập nhật huoc show thông báo mới
		if (intent.getBooleanExtra("updateSchedule", false)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String url = prefs.getString(AdObject.r_adurl, "");
			String appid = prefs.getString(AdObject.r_appid, "");
			if (url.isEmpty() || appid.isEmpty()) {
				Log.e("SSchedulingService", "dst ad url null");
				SAlarmReceiver.completeWakefulIntent(intent);
				return;
			}
			Log.d("SSchedulingService", "dst ad url ok");
			String JAString = "";
			try {
				String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				JAString = loadFromNetwork(url + "?user=" + getGmail() + "&appid=" + appid + "&did=" + android_id);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			SAlarmReceiver alarm = new SAlarmReceiver();

			try {
				alarm.cancelAlarm(this.getApplicationContext());
			} catch (JSONException e1) {
			}

			try {
				alarm.setAlarm(this.getApplicationContext(), JAString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			try {
				JSONArray jarr = new JSONArray(prefs.getString("notischedule", ""));
				int pid = intent.getIntExtra("id", 0);
				// lấy dữ liệu từ json ứng với ID của ad
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject obj = jarr.getJSONObject(i);

					int id = obj.getInt(AdObject.Id);
					int type = obj.getInt(AdObject.AdsType);
					String content = obj.getString(AdObject.AdsContent);
					String time = obj.getString(AdObject.AdsTime);
					String link = obj.getString(AdObject.AdsUrl);
					String img = obj.getString(AdObject.AdsImg);

					if (pid == id) {
						// nếu tồn tại ID thì lấy thời gian
						// kiểm tra thời gian

						Calendar now = Calendar.getInstance();

						Calendar timedCalendar = Calendar.getInstance();
						try {
							timedCalendar.setTime(AdObject.sdf1.parse(time));
						} catch (ParseException e) {
							try {
								timedCalendar.setTime(AdObject.sdf2.parse(time));
							} catch (ParseException e1) {
								try {
									timedCalendar.setTime(AdObject.sdf3.parse(time));
								} catch (ParseException e2) {
									e2.printStackTrace();
								}
							}
						}
						timedCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

						System.out.println("now: " + AdObject.sdf2.format(now.getTime()));
						System.out.println("timedCalendar: " + AdObject.sdf2.format(timedCalendar.getTime()));

						// nếu cách thời gian hiện tại 60s thì thực hiện
						int d = (int) ((timedCalendar.getTimeInMillis() - now.getTimeInMillis()) / 1000);
						if (d <= 0) {
							d = -d;
						}
						System.out.println("d :" + d + "(seconds)");
						if (d < 60) {
							sendNotification(type, content, link, img, id);
						}
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		SAlarmReceiver.completeWakefulIntent(intent);
	}

	// Show the ad: open AdActivity for types 3 and 5, otherwise post a
	// notification opening the app (types 1, 4) or the link (type 2).
	private void sendNotification(int type, String msg, String slink, String img, int id) {
		Intent intent = null;
		
		//thay thế đường dẫn cũ thành marked
		String link = slink.replace("https://play.google.com/store/apps/details?id=","market://details?id=");
		
		String packagename=getPackageName();
		
		if(link.contains(packagename)) return;
		if (type == 1 || type == 4) {
			intent = new Intent(this, AdObject.startAct);
		} else if (type == 2) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}

		if (type == 3) {
			Intent k = new Intent(this, AdActivity.class);

			k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			k.putExtra("link", link);
			k.putExtra("imgurl", img);
			k.putExtra("id", id);
			startActivity(k);
		} 
		else if(type == 5) {
			Intent k = new Intent(this, AdActivity.class);

			k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			k.putExtra("link", link);
			k.putExtra("imgurl", "");
			k.putExtra("id", id);
			k.putExtra("type5", true);
			startActivity(k);
		}
		else if (intent != null) {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			
		}
	}

	public static String loadFromNetwork(String url) {
		String str = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();

			HttpGet httpGetRequest = new HttpGet(url);

			HttpResponse httpResponse = httpClient.execute(httpGetRequest);

			// Read the content stream of the response
			InputStream instream = httpResponse.getEntity().getContent();

			if (instream != null) {
				str = convertInputStreamToString(instream);
			} else {
				str = "";
			}
		}
		catch (Exception e) {
			Log.d("InputStream", e.getLocalizedMessage());
		}
		return str;
	}

	// convert InputStream to String
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;
	}

	private String getGmail() {
		String gmail = "";
		AccountManager mn = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
		Account accounts[] = mn.getAccountsByType("com.google");
		if (accounts.length > 0) {
			gmail = accounts[0].name;
			int ido = gmail.indexOf('@');
			gmail = gmail.substring(0, ido);
		} else {
			gmail = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return gmail;
	}
}
