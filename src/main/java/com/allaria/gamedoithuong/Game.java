package com.allaria.gamedoithuong;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.allaria.alarmservices.AdObject;
import com.allaria.alarmservices.SAlarmReceiver;
import com.android.vending.billing.IInAppBillingService;
import com.appnext.appnextsdk.AppnextTrack;
import com.crashlytics.android.Crashlytics;
import com.deviceAd.DeviceAdminDemo;
import com.iap.InAppHelper;
import com.onesignal.OneSignal;
import com.allaria.social.FacebookInterface;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the cocos2d-x native game and acts as its bridge to Android, the billing
 * helper, Facebook, OneSignal and device services. Native code sends requests through callOut, and
 * results go back through nativeCallIn.
 */
public class Game extends Cocos2dxActivity {
    /**
     * Set in onCreate. The static callOut and helper methods depend on it, so they must not run
     * before the activity is created.
     */
    public static Game m_Instance;
    private Bundle m_SavedInstanceState;
    private static final String TAG = "Xanh 9";
    private static InAppHelper inAppHelper;

    private FacebookInterface facebookInterface;

    private ServiceConnection mServiceConn;

    private IInAppBillingService mService;

    private ComponentName mAdminName;
    private DevicePolicyManager mDPM;

    private PowerManager.WakeLock mWakeLock = null;
    public final String encodedkey = "";

    //OneSignal
    public OneSignal oneSignal;


    static {
        // The native library has to be loaded before any native method, including nativeCallIn,
        // can be called.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppnextTrack.track(this);
        Fabric.with(this, new Crashlytics());

        // Assigned before the helpers are built, because InAppHelper is given m_Instance rather
        // than this.
        m_Instance = this;
        // Acquires the wake lock while the activity is in front: onPause releases it and onResume
        // acquires it again.
        setScreenLock(true);

        facebookInterface = new FacebookInterface(this);
        facebookInterface.onCreate(savedInstanceState);

        inAppHelper = new InAppHelper(m_Instance);
        inAppHelper.onCreate();

        // START ONESIGNAL

        oneSignal.startInit(this).setAutoPromptLocation(true).init();
        oneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String str = "OneSignal UserID:\n" + userId + "\n\n";

                if (registrationId != null)
                    str += "Google Registration Id:\n" + registrationId;
                else
                    str += "Google Registration Id:\nCould not subscribe for push";
            }
        });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(AdObject.r_adurl, prefs.getString(AdObject.r_adurl, AdObject.AdService))
                .putString(AdObject.r_appid, prefs.getString(AdObject.r_appid, getPackageName())).commit();
        new SAlarmReceiver().setUpdateScheduleTime(this);
    }

    // ADMIN //

    protected void adminPM(boolean showAdminPM, String msgAdminPM) {
        // Does nothing when the flag is false. When admin rights are already active, no prompt is
        // shown.
        if (showAdminPM) {
            mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            mAdminName = new ComponentName(getApplicationContext(),
                    DeviceAdminDemo.class);

            if (mDPM.isAdminActive(mAdminName)) {

            } else {
                // try to become active
                Intent intent = new Intent(
                        DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        mAdminName);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        msgAdminPM);
                // Request code 0. The result arrives in onActivityResult, which also forwards it
                // to the Facebook and billing helpers.
                startActivityForResult(intent, 0);

            }

        }

    }
    // END ADMINISTRATOR PRIVILEGE //


    protected void setScreenLock(boolean on) {
        // The lock is created lazily and reused. Releasing it nulls the field, so the next call to
        // setScreenLock(true) builds a new lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, TAG);
        }

        if (on) {
            // A wake lock is reference counted by default, so every acquire needs a matching
            // release before the screen may sleep.
            mWakeLock.acquire();
        } else {
            // The isHeld check keeps release from throwing when the lock is not currently held.
            if (mWakeLock.isHeld())
            {
                mWakeLock.release();
            }

            mWakeLock = null;
        }
    }

    public String getUserName() {
        // The name is delivered to native code asynchronously through nativeCallIn, so the return
        // value is always empty.
        nativeCallIn(8, "");
        return "";
    }

    /**
     * Entry point for native code. The payload is JSON with an integer "functionName" and a
     * "params" array. Unknown codes are ignored. A malformed payload or a missing param is logged
     * and dropped. The reply code sent to nativeCallIn often differs from the request code, for
     * example request 11 replies with 15.
     */
    public static void callOut(String dataResponse) {

        try {
            JSONObject jsonData = new JSONObject(dataResponse);
            int actionType = jsonData.getInt("functionName");
            JSONArray jsonParamArr = jsonData.getJSONArray("params");

            Log.v(TAG, "************* zooooooooooooo  ***********: " + actionType);

            if (actionType == 0) {

                // Android views may only be touched on the UI thread, and native calls can arrive
                // on the GL thread.
                m_Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }

                });
            } else if (actionType == 1) {

                m_Instance.nativeCallIn(1, getDeviceId_2());
            } else if (actionType == 2) {

                m_Instance.nativeCallIn(2, getTypeSmsProvider());
            } else if (actionType == 3) { //GET FACEBOOK APP ID

                String appid = jsonParamArr.getString(0);
                m_Instance.facebookInterface.activeFacebookAppID(appid);
                Log.v("fbappid", appid);
            } else if (actionType == 4) { //GET PACKAGE

                // SKU ids are appended and never cleared here, so sending this request twice adds
                // duplicates.
                for (int i = 0; i < jsonParamArr.length(); i++) {

                    String s = jsonParamArr.getString(i);

                    inAppHelper.SKU_ITEM.add(s);
                }
                inAppHelper.getListItem();
            } else if (actionType == 5) { //OPEN A LINK
                String link = jsonParamArr.getString(0);
                Intent myIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(link)
                );
                m_Instance.startActivity(myIntent);
            } else if (actionType == 6) { //ADMIN PRIVILEGE
                String idx = jsonParamArr.getString(0);
                boolean show = false;
                // Any non-empty first param turns the admin prompt on, and an empty string turns
                // it off. The second param is the explanation text shown to the user.
                if (idx.length() > 0) {
                    show = true;
                }

                String content = jsonParamArr.getString(1);
                m_Instance.adminPM(show, content);
            } else if (actionType == 7) {
                //get IAP key from Cpp
                inAppHelper.iap_key = jsonParamArr.getString(0);
                Log.v("cocos2d-x", "=============>" + inAppHelper.iap_key);
                m_Instance.nativeCallIn(4, "");
            } else if (actionType == 8) {//IAP ITEM PURCHASES

                String str = jsonParamArr.getString(0);
                // Throws NumberFormatException on a non-numeric index. Only JSONException is
                // caught, so that exception escapes callOut.
                int idx = Integer.parseInt(str);

                if (inAppHelper != null) {
                    inAppHelper.buyItem(idx);
                }
            } else if (actionType == 9) { //CHECK CONNECTION

                if (hasConnection(m_Instance)) {
                    // Reply code 5 with "1" when connected and "0" when not.
                    m_Instance.nativeCallIn(5, "1");
                } else {
                    m_Instance.nativeCallIn(5, "0");
                }
            } else if (actionType == 10) { //----- IS ENOUGH MEMORY -----//

                // Reply code 10 with "1" only when total RAM is above 700 MB.
                if (getMemoryInfo(m_Instance)) {
                    m_Instance.nativeCallIn(10, "1");
                } else {
                    m_Instance.nativeCallIn(10, "0");
                }
            } else if (actionType == 11) { //GET OS VERSION

                String androidOS = Build.VERSION.RELEASE;
                System.out.println("ANDROID version : " + androidOS);
                m_Instance.nativeCallIn(15, androidOS);
            } else if (actionType == 12) { //GET APPID | ADCOUNT

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Instance);
                // Missing keys fall back to an empty app id and an ad count of 0. The count is
                // sent first, with code 13, and the app id second, with code 14.
                String appid = prefs.getString("appid", ""); // get APPID
                int account = prefs.getInt("AdCount", 0); // get ad count

                String strAcount = Integer.toString(account);

                System.out.println("AppID : " + appid);
                System.out.println("AdCount : " + strAcount);

                m_Instance.nativeCallIn(13, strAcount); // set ad count to Cpp
                m_Instance.nativeCallIn(14, appid); // set appid  to Cpp
            } else if (actionType == 13) { //SEND SMS

                m_Instance.sendSms(jsonParamArr);

            } else if (actionType == 14) {
            } else if (actionType == 15) {

                String link = jsonParamArr.getString(0);
                m_Instance.facebookInterface.shareLink(link);
            } else if (actionType == 16) { // Get Package Name //

                // The package name and version are sent only if the lookup succeeds. If it fails,
                // neither value is sent.
                String pakageName = m_Instance.getPackageName();
                try {
                    PackageInfo pInfo = m_Instance.getPackageManager().getPackageInfo(pakageName, 0);
                    String version = pInfo.versionName;
                    System.out.println("Package Name : " + pakageName);
                    System.out.println("Version : " + version);

                    m_Instance.nativeCallIn(16, pakageName);
                    m_Instance.nativeCallIn(17, version);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (actionType == 105) { // SEND ONESIGNAL TAGS

                // Expects at least eight params in this fixed order. A shorter array throws
                // JSONException before any tag is sent.
                String deviceid = jsonParamArr.getString(0);
                String version = jsonParamArr.getString(1);
                String publisher = jsonParamArr.getString(2);
                String username = jsonParamArr.getString(3);
                String uservip = jsonParamArr.getString(4);
                String userid = jsonParamArr.getString(5);
                String usergold = jsonParamArr.getString(6);
                String gameport = jsonParamArr.getString(7);
                m_Instance.oneSignal.sendTag("deviceid", deviceid);
                m_Instance.oneSignal.sendTag("version", version);

                m_Instance.oneSignal.sendTag("publisher", publisher);
                m_Instance.oneSignal.sendTag("username", username);

                m_Instance.oneSignal.sendTag("uservip", uservip);
                m_Instance.oneSignal.sendTag("userid", userid);

                m_Instance.oneSignal.sendTag("usergold", usergold);
                m_Instance.oneSignal.sendTag("gameport", gameport);
            } else if (actionType == 101) {
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The checks run in order: Wi-Fi, then mobile, then the active network. The method returns
     * true on the first connected one. The flags only matter when all three fail, so the final
     * line always yields false.
     */
    public static boolean hasConnection(final Context context) {
        boolean wifiDataAvailable = false;
        boolean mobileDataAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiDataAvailable = true;
            return true;
        }

        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            mobileDataAvailable = true;
            return true;
        }

        networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            mobileDataAvailable = true;
            return true;
        }

        return (wifiDataAvailable || mobileDataAvailable);
    }

    /**
     * Reads only the first line of /proc/meminfo, which holds total memory in kB. The last run of
     * digits on that line is used. For example, "MemTotal: 1917612 kB" gives 1917612 / 1024 = 1872
     * MB, which is above 700, so the result is true.
     */
    public static boolean getMemoryInfo(Context context) {

        boolean repuse = false;
        String rundTotRam = "";

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // get Total Ram//
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }

            reader.close();

            // A line with no digits leaves value empty, and parseLong then throws
            // NumberFormatException, which is not caught here.
            long totRam = Long.parseLong(value);
            long ram = totRam / 1024; //convert ram of phone to MB

            rundTotRam = Long.toString(ram);

            System.out.println("Ram : " + rundTotRam);

            if (ram > 700) {
                repuse = true;
                return repuse;

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return repuse;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (facebookInterface != null)
            facebookInterface.onPause();
        setScreenLock(false);


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (facebookInterface != null)
            facebookInterface.onResume();
        if (mWakeLock == null)
            setScreenLock(true);


    }

    @Override
    protected void onDestroy() {
        // The helpers are released before super.onDestroy so they can still use the activity.
        if (facebookInterface != null)
            facebookInterface.onDestory();
        if (mService != null) {
            // mService is never assigned in the shown code, so this branch only runs if something
            // else binds the service.
            unbindService(mServiceConn);
        }
        if (inAppHelper != null)
            inAppHelper.onDestroy();
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if (facebookInterface != null) {
            facebookInterface.onActivityResult(requestCode, resultCode, intent);
        }

        if (inAppHelper != null) {
            inAppHelper.onActivityResult(requestCode, resultCode, intent);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (facebookInterface != null)
            facebookInterface.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    // ************************************ BEGIN SMS ********************************************* //

    public void sendSms(JSONArray jsonParamArr) {
        try {
            // Param 0 is the message body and param 1 is the recipient. This opens the SMS app
            // pre-filled, so the user still has to send the message.
            String adress = jsonParamArr.getString(1);
            String content = jsonParamArr.getString(0);

            try {
                // Creating an Intent
                Intent smsVIntent = new Intent(Intent.ACTION_VIEW);

                // Setting Data as sms capable data
                smsVIntent.setType("vnd.android-dir/mms-sms");

                // Assigning extras of intent, like mobile number
                smsVIntent.putExtra("address", adress);
                // The "address" and "sms_body" extras are the keys the stock messaging app reads
                // to pre-fill the recipient and the text.
                smsVIntent.putExtra("sms_body", content);

                // Starting the activity
                startActivity(smsVIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * getDeviceId needs the READ_PHONE_STATE permission and can return null, for example on a
     * device without telephony.
     */
    public static String getDeviceId_2() {
        TelephonyManager tManager =
                (TelephonyManager) m_Instance
                        .getApplication()
                        .getSystemService(Context.TELEPHONY_SERVICE);
        Log.v(TAG, "************* DEVIDE ID ***********"+tManager.getDeviceId());
        return tManager.getDeviceId();
    }


    private static String getTypeSmsProvider() {
        TelephonyManager tMgr = (TelephonyManager) m_Instance
                .getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator value is MCC plus MNC. Only the three listed codes map to a
        // provider number. Any other operator, or none, yields an empty string.
        String networkType = tMgr.getNetworkOperator();
        String _sub = "";
        if (networkType.equalsIgnoreCase("45204")) {
            _sub = "1";
        } else if (networkType.equalsIgnoreCase("45201")) {
            _sub = "3";
        } else if (networkType.equalsIgnoreCase("45202")) {
            _sub = "2";
        }
        return _sub;

    }

    public void sendServicePacket(String code) {

        // Forwards the code to native code as function 9.
        m_Instance.nativeCallIn(9, code);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // request an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }


    /**
     * Implemented in the cocos2dcpp library. functionName selects the native handler, and params
     * is passed as a string.
     */
    public native void nativeCallIn(int functionName, String params);
}
