package com.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.allaria.gamedoithuong.Game;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app billing for Game through the store's billing service. Answers go to native code through
 * nativeCallIn: 3 with the SKU details (a JSON array), 6 with the purchase data of a paid and
 * consumed item, 7 with the store's response code when the buy is not paid, and 11 when the
 * purchase's signature does not match iap_key.
 */
public class InAppHelper {
	private static final String TAG = "InAppHelper";
	private static final int API_VERSION = 3;
	private static final int REQUEST_BUY = 10001;

	public static final int REPLY_ITEMS = 3;
	public static final int REPLY_PAID = 6;
	public static final int REPLY_UNPAID = 7;
	public static final int REPLY_REFUSED = 11;

	/** SKU ids that native code asks for (callOut 4); buyItem takes an index into it. */
	public ArrayList<String> SKU_ITEM = new ArrayList<String>();
	/** The store's public key, base64 (callOut 7); every purchase is checked against it. */
	public String iap_key = "";

	private final Game game;
	private IInAppBillingService mService;
	private boolean mBound;

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public InAppHelper(Game game) {
		this.game = game;
	}

	/**
	 * mService stays null until onServiceConnected runs. Calls made before then fail into their
	 * catch blocks.
	 */
	public void onCreate() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mBound = game.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Native code always gets a reply. It is an empty array when the service is not connected, the
	 * query fails or the store answers a nonzero code.
	 */
	public void getListItem() {
		JSONArray items = new JSONArray();
		try {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", SKU_ITEM);
			Bundle details = mService.getSkuDetails(API_VERSION, game.getPackageName(), "inapp", query);
			if (details.getInt("RESPONSE_CODE") == 0) {
				for (String item : details.getStringArrayList("DETAILS_LIST")) {
					items.put(new JSONObject(item));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "SKU details failed", e);
		}
		game.nativeCallIn(REPLY_ITEMS, items.toString());
	}

	/**
	 * index must be within SKU_ITEM. An out of range index, like any other failure, is answered
	 * with REPLY_UNPAID and an empty code.
	 */
	public void buyItem(int index) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, game.getPackageName(),
					SKU_ITEM.get(index), "inapp", "");
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			if (buy.getInt("RESPONSE_CODE") != 0 || buyIntent == null) {
				game.nativeCallIn(REPLY_UNPAID, Integer.toString(buy.getInt("RESPONSE_CODE")));
				return;
			}
			// The store's answer comes back through onActivityResult with REQUEST_BUY.
			game.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "buy failed", e);
			game.nativeCallIn(REPLY_UNPAID, "");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_BUY) {
			return;
		}
		// With no data the code is taken as 1. A missing RESPONSE_CODE extra counts as 0, success.
		int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK || response != 0) {
			game.nativeCallIn(REPLY_UNPAID, Integer.toString(response));
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// Checked before consuming, so a purchase whose signature fails is never consumed.
		if (!verifyPurchase(iap_key, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			game.nativeCallIn(REPLY_REFUSED, "");
			return;
		}
		try {
			String token = new JSONObject(purchaseData).getString("purchaseToken");
			// Consuming lets the item be bought again. Only a consumed purchase is reported as
			// paid.
			response = mService.consumePurchase(API_VERSION, game.getPackageName(), token);
		} catch (Exception e) {
			Log.e(TAG, "consume failed", e);
			// Any nonzero code makes the purchase count as unpaid below.
			response = 6;
		}
		if (response == 0) {
			game.nativeCallIn(REPLY_PAID, purchaseData);
		} else {
			game.nativeCallIn(REPLY_UNPAID, Integer.toString(response));
		}
	}

	/** True only when the signature is the store key's SHA1withRSA signature of the data. */
	private static boolean verifyPurchase(String base64Key, String data, String signature) {
		try {
			// A malformed key, or a missing data or signature, ends in the catch and counts as not
			// verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "purchase check failed", e);
			return false;
		}
	}

	public void onDestroy() {
		// Unbinds only when bindService succeeded, because unbinding a connection that was never
		// bound throws.
		if (mBound) {
			game.unbindService(mServiceConn);
			mBound = false;
		}
	}
}
