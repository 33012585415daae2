package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), which is not rebuilt: a plain
 * store in the app's process. It knows the products it is given, owns nothing and takes no
 * payment: its buy screen answers RESULT_CANCELED (response 1, user canceled). Only a test's own
 * call to givePurchase puts a purchase in it. install is the phone's part: it makes the store the
 * service that the billing intent binds under Robolectric.
 */
public class StandInBillingStore extends IInAppBillingService.Stub {
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    private final List<String[]> mPurchases = new ArrayList<String[]>(); // {data, signature, token}
    private Application mApp;

    public StandInBillingStore addProduct(String sku, String title, String price, String currency) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", price).put("price_currency_code", currency).toString());
        return this;
    }

    public StandInBillingStore install(Application app) {
        mApp = app;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
        return this;
    }

    /**
     * A purchase with the signature the test gives; the store signs nothing itself.
     */
    public void givePurchase(String sku, String signature) throws JSONException {
        String token = "stand-in-token-" + mPurchases.size();
        String data = new JSONObject().put("orderId", "stand-in-order-" + mPurchases.size()).put("packageName", mApp.getPackageName())
                .put("productId", sku).put("purchaseState", 0).put("purchaseToken", token).toString();
        mPurchases.add(new String[] {data, signature, token});
    }

    /**
     * The buy screen that the last buy opened: no payment is taken, so it answers the game activity
     * canceled.
     */
    public void answerBuy(Activity game) {
        int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
        shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions and every API version but 3 get response 3 here, while the Play Store also
        // answered 0 for subscriptions where supported.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An owned product is not refused here; the Play Store answered 7 (already owned) to a buy
        // for an owned item.
        if (!mProducts.containsKey(sku)) return answer(4); // item unavailable
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mPurchases) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = answer(0);
        // The type is ignored, and there is no INAPP_PURCHASE_ITEM_LIST or continuation token,
        // both of which the Play Store's answer carried.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : mPurchases) {
            if (purchase[2].equals(purchaseToken)) {
                mPurchases.remove(purchase);
                return 0;
            }
        }
        return 8; // item not owned
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }
}
