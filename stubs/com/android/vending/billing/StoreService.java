// Stand-in for the store's billing service (Google Play billing is a billing service, not rebuilt
// here). A run binds it in the store's place. It answers SKU details from the items it is given,
// and every buy unpaid (the user cancelled) unless a test's own call has set a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String[]> purchases = new HashMap<String, String[]>();
    private static final Set<String> owned = new HashSet<String>();
    public static final Set<String> consumed = new HashSet<String>();

    public static void addItem(String sku, String title, String price) throws JSONException {
        items.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price));
    }

    /** A test's own call: the next buy of this SKU is paid with this purchase and signature. */
    public static void setPurchase(String sku, String purchaseData, String signature) {
        purchases.put(sku, new String[] {purchaseData, signature});
    }

    private static String lastBuy;

    /** What the store's buy screen returns for the last buy intent it gave. */
    public static Intent buyResult() throws JSONException {
        String[] purchase = purchases.remove(lastBuy);
        Intent result = new Intent();
        if (purchase == null) {
            return result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        owned.add(new JSONObject(purchase[0]).optString("purchaseToken"));
        return result.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (items.containsKey(sku)) {
                    details.add(items.get(sku).toString());
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // The Play store answers a buy for an SKU already owned or unknown with an error code;
            // this stub always answers OK and keeps only the latest SKU for buyResult.
            lastBuy = sku;
            Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(StoreService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            if (!owned.remove(purchaseToken)) {
                return RESULT_ITEM_NOT_OWNED;
            }
            consumed.add(purchaseToken);
            return RESULT_OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
