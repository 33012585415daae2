/*
 * Wraps the bound billing service. startSetup binds it and keeps the interface in mService only
 * when billing v3 is supported, and every later call fetches it through service(), which throws
 * while it is unset. Inventory queries and consumes run on a single HandlerThread and post their
 * listeners back through a main-looper Handler. launchPurchaseFlow stores the request code and
 * listener that handleActivityResult later takes, and dispose unbinds, clears this state and quits
 * the worker, so the helper can't be used again afterwards.
 */
package com.renlalia.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Buys in-app products through the Play Store's in-app billing service, version 3. Each purchase's
 * data is checked against its signature with the game's public key (RSA, SHA1withRSA); a purchase
 * that fails the check is neither owned nor delivered. Async work runs on a worker thread and its
 * listener is called on the main thread.
 */
public class IabHelper {
    // the store's response codes that the helper itself tells apart, then the helper's own
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes come from this class itself: a RemoteException, a malformed answer or a
     * failed signature check.
     */
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;

    /**
     * Every service call carries version 3 and the "inapp" type, so only in-app products are
     * queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * A single looper, so async queries and consumes run one at a time in the order they were
     * posted.
     */
    private final Handler mWorker;
    private boolean mDebug;
    private ServiceConnection mConnection;
    /**
     * Written by the service connection on the main thread and read by service() on any thread;
     * null means not set up, or disconnected.
     */
    private volatile IInAppBillingService mService;
    /**
     * The pending purchase flow: a result is accepted only for this request code while a listener
     * is still set, and the listener is cleared so each result is taken once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
        HandlerThread worker = new HandlerThread("IabHelper");
        worker.start();
        mWorker = new Handler(worker.getLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /**
     * Binds the store's billing service; the listener hears whether it supports billing v3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // setPackage restricts the bind to that one package's billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_UNAVAILABLE;
                try {
                    if (service != null) response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                // Only a supported service is kept; otherwise mService stays null and later calls
                // throw IllegalStateException.
                if (response == OK) mService = service;
                listener.onIabSetupFinished(new IabResult(response, response == OK ? "Setup successful." : "In-app billing v3 is not supported."));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // On success the listener is called later, from onServiceConnected; when no service
        // resolves or bindService returns false, it is called before startSetup returns.
        if (services != null && !services.isEmpty() && mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            mConnection = connection;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
        // Quitting the looper drops work still queued, and those listeners never run.
        mWorker.getLooper().quit();
    }

    /**
     * The owned products with their details, on the worker thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service is fetched on the calling thread, so a call before setup throws at once
        // rather than on the worker.
        final IInAppBillingService service = service();
        mWorker.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result = query(service, inventory, true, null);
            mMain.post(() -> listener.onQueryInventoryFinished(result, inventory));
        });
    }

    /**
     * Queries on the calling thread; null when the store's answer is an error.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inventory = new Inventory();
        // This call blocks the calling thread; unlike the async form, the IabResult is dropped and
        // only null marks a failure.
        return query(service(), inventory, querySkuDetails, moreSkus).isSuccess() ? inventory : null;
    }

    /**
     * Opens the store's buy screen for the request code; its result comes back through
     * handleActivityResult. A buy the store refuses is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws RemoteException, IntentSender.SendIntentException {
        Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, INAPP, extraData);
        int response = response(buy);
        if (response != OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + " (response " + response + ")."), null);
            return;
        }
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // The request code and listener are stored only after the buy screen starts; if starting
        // it throws, nothing is pending and the exception goes to the caller.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
    }

    /**
     * Takes the buy screen's result; false when it isn't the result of a pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A result for another request code, or one that arrives after the listener was taken,
        // returns false so the caller can handle it itself.
        if (requestCode != mRequestCode || listener == null) return false;
        // Cleared before the listener runs, so the listener may start a new purchase flow.
        mPurchaseListener = null;
        // A missing intent counts as empty: response() then gives OK, so the outcome rests on
        // resultCode. For example, RESULT_CANCELED becomes USER_CANCELED, while RESULT_OK with no
        // data becomes BAD_RESPONSE.
        if (data == null) data = new Intent();
        int response = response(data.getExtras());
        // Only an OK code is turned into a cancel; a real error code from the store is kept as it
        // is.
        if (resultCode != Activity.RESULT_OK && response == OK) response = USER_CANCELED;
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // The checks run from the store's code, to the presence of data, to the signature, so a
        // Purchase is built only from JSON that passed verification.
        if (response == USER_CANCELED) {
            result = new IabResult(response, "Purchase canceled by the user.");
        } else if (response != OK) {
            result = new IabResult(response, "Purchase failed (response " + response + ").");
        } else if (json == null || signature == null) {
            result = new IabResult(BAD_RESPONSE, "The store's answer holds no purchase.");
        } else if (!verify(json, signature)) {
            result = new IabResult(VERIFICATION_FAILED, "Purchase refused: its signature does not match.");
        } else {
            try {
                purchase = new Purchase(json, signature);
                result = new IabResult(OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = service();
        mWorker.post(() -> {
            IabResult result;
            try {
                // mToken is the purchase token the store needs in order to consume the product.
                int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                result = new IabResult(response, (response == OK ? "Consumed " : "Unable to consume ") + purchase.getSku() + ".");
            } catch (RemoteException e) {
                result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            final IabResult done = result;
            mMain.post(() -> listener.onConsumeFinished(purchase, done));
        });
    }

    private IabResult query(IInAppBillingService service, Inventory inventory, boolean querySkuDetails, List<String> moreSkus) {
        String pkg = mContext.getPackageName();
        try {
            ArrayList<String> skus = new ArrayList<String>();
            String token = null;
            // Owned products come in pages: the loop follows INAPP_CONTINUATION_TOKEN, and a
            // missing or empty token ends it, for example after the first page.
            do {
                Bundle owned = service.getPurchases(API_VERSION, pkg, INAPP, token);
                int response = response(owned);
                if (response != OK) return new IabResult(response, "Unable to query owned products.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists pair up by index, so differing lengths make the whole answer
                // unusable.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    return new IabResult(BAD_RESPONSE, "Bad answer to the owned products query.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A purchase whose signature fails is skipped without failing the query: it is
                    // left out of the inventory and out of the ids whose details are looked up.
                    if (!verify(data.get(i), signatures.get(i))) continue;
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    inventory.addPurchase(purchase);
                    skus.add(purchase.getSku());
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
            if (!querySkuDetails) return new IabResult(OK, "Inventory refreshed.");
            // Extra ids are added once each, after the owned ones, so no product is asked for
            // twice.
            if (moreSkus != null) for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
            // the service takes at most 20 product ids a call
            for (int i = 0; i < skus.size(); i += 20) {
                Bundle request = new Bundle();
                // For example, 45 ids go out as 0 to 19, 20 to 39 and 40 to 44; the copy is needed
                // because putStringArrayList takes an ArrayList and subList is a plain List.
                request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
                Bundle answer = service.getSkuDetails(API_VERSION, pkg, INAPP, request);
                int response = response(answer);
                // A failed batch ends the query; details from earlier batches stay in the
                // inventory, but the result is an error.
                if (response != OK) return new IabResult(response, "Unable to query product details.");
                ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
                if (details == null) return new IabResult(BAD_RESPONSE, "Bad answer to the product details query.");
                for (String json : details) inventory.addSkuDetails(new SkuDetails(json));
            }
            return new IabResult(OK, "Inventory refreshed.");
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
        } catch (JSONException e) {
            return new IabResult(BAD_RESPONSE, "Bad JSON in the store's answer.");
        }
    }

    private boolean verify(String data, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            // The key is rebuilt from the Base64 X.509 form in mPublicKey on every check.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            // The signature is checked over the UTF-8 bytes of the JSON string exactly as
            // received.
            check.update(data.getBytes("UTF-8"));
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
        } catch (Exception e) {
            // a key or signature that can't be read fails the check as well
        }
        if (mDebug) Log.d("IabHelper", "Signature check failed, purchase refused: " + data);
        return false;
    }

    private IInAppBillingService service() {
        // Read once into a local, so a disconnect between the null check and the return can't hand
        // back null.
        IInAppBillingService service = mService;
        if (service == null) throw new IllegalStateException("In-app billing is not set up.");
        return service;
    }

    private static int response(Bundle bundle) {
        // A missing bundle or a missing code counts as OK, and callers then look for the data they
        // expect, which catches an empty answer.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return OK;
        // A code of any other type, such as a string, becomes BAD_RESPONSE; Integer and Long both
        // come through intValue.
        return code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
    }
}
