/*
 * Wraps an IabHelper billing flow for Unity and reports purchase results and errors as JSON
 * strings, sent with UnitySendMessage to one game object's OnResult method. Setup must run first:
 * it builds the helper, starts its asynchronous setup and then queries owned purchases, and until
 * the helper exists each entry point reports error 998. A purchase starts in payForProduct and
 * finishes when the activity result reaches handleActivityResult, through the callback registered
 * in the constructor, and then the purchase listener. Consumption and product details run blocking
 * inventory queries over the product list given to Setup.
 */
package com.renlalia.iap;

import android.app.Activity;
import android.content.Intent;

import com.renlalia.iap.util.IabHelper;
import com.renlalia.iap.util.IabResult;
import com.renlalia.iap.util.Inventory;
import com.renlalia.iap.util.Purchase;
import com.renlalia.iap.util.SkuDetails;
import com.renlalia.main.CallbackEvent;
import com.renlalia.main.CallbackEventManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class googleIAP {

    /**
     * Eager singleton: building it at class load registers the lifecycle callback once, and that
     * callback always forwards to this shared instance.
     */
    private static final googleIAP mInstance = new googleIAP();

    /**
     * handleActivityResult passes on only results carrying this code; any other request code
     * returns false.
     */
    static final int RC_REQUEST = 90001; // arbitrary request code for the purchase flow

    /**
     * Name of the Unity object that gets every OnResult message; it stays null until Setup runs.
     */
    String mSendGameObject;
    /**
     * Product ids from Setup, used to look for owned purchases and passed as the extra ids in the
     * blocking queries.
     */
    String[] mProducts;

    Activity mMainActitvity;

    IabHelper mHelper;
    /**
     * Filled only by getPrudctDetail on its first successful query and then reused, never
     * refreshed.
     */
    Inventory mInventory;

    /**
     * Runs after setup succeeds and reports purchases the user already owns, so Unity can handle
     * ones still unconsumed.
     */
    IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) {
                ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
                return;
            }

            if (result.isFailure()) {
                ResultError(result.getResponse(), result.getMessage());
                return;
            }
            // Sends one success message per listed product that has a purchase; for products
            // {"a","b"} with only "b" owned, only "b" is reported, and a product with no purchase
            // sends nothing.
            if (mProducts != null) {
                int n = mProducts.length;
                for (int i = 0; i < n; i++) {
                    Purchase purchase = inventory.getPurchase(mProducts[i]);
                    if (purchase != null) {
                        JSONObject jvalue = new JSONObject();
                        try {
                            jvalue.put("result", InAppDefine.Success);
                            jvalue.put("txid", purchase.getOrderId());
                            jvalue.put("product",purchase.getSku());
                            jvalue.put("signature", purchase.getSignature());
                            jvalue.put("object", purchase.getOriginalJson());


                        } catch (JSONException e) {
                            // The message below is still sent, holding whichever fields were put
                            // before the exception.
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, jvalue.toString());
                    }
                }

            }
        }
    };
    // Listener that's called when we finish a purchase flow
    // events.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the result of launchPurchaseFlow; a failure is sent with the store's own
        // response code and message.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (mHelper == null) {
                ResultError(998, "구매 서버스 객체을 생성하지 못했습니다.");
                return;
            }

            if (result.isFailure()) {
                ResultError(result.getResponse(), result.getMessage());
                return;
            }

            // Success payload: result 1 plus order id, product id, signature and the raw purchase
            // JSON.
            JSONObject jvalue = new JSONObject();
            try {
                jvalue.put("result", InAppDefine.Success);
                jvalue.put("txid", purchase.getOrderId());
                jvalue.put("product",purchase.getSku());
                jvalue.put("signature", purchase.getSignature());
                jvalue.put("object", purchase.getOriginalJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, jvalue.toString());

        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports only failures; a successful consume sends no message to Unity.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (mHelper == null) {
                ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
                return;
            }

            if (result.isFailure()) {
                ResultError(result.getResponse(), result.getMessage());
                return;
            }

        }
    };
    public static googleIAP Instance()
    {
        return mInstance;
    }
    public googleIAP()
    {
    	// Each construction registers another callback, but every callback calls Instance(), so
    	// events always reach the singleton.
    	CallbackEventManager.Instance().register(new CallbackEvent() {
			
			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			}
			
			@Override
			public void onResume() {
			}
			
			@Override
			public void onPause() {
			}
			
			@Override
			public void onDestroy() {
				// Disposing on activity destroy leaves mHelper null, so later calls report 998
				// until Setup runs again.
				Instance().Dispose();				
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				Instance().handleActivityResult(requestCode, resultCode, data);				
			}
		});
    }
    /**
     * Must be called before any other method; Unity's current activity is captured here and later
     * hosts the purchase flow and the UI-thread work.
     */
    public void Setup(String sendGameObject, String[] products, String base64EncodedPublicKey, boolean enableDebug) {
        mMainActitvity = UnityPlayer.currentActivity;
        mSendGameObject = sendGameObject;
        mProducts = products;

        mHelper = new IabHelper(mMainActitvity, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(enableDebug);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Checks success before mHelper, so a failed setup reports the store's code rather
            // than 998.
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    ResultError(result.getResponse(), result.getMessage());
                    return;
                }

                if (mHelper == null) {
                    ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
                    return;
                }

                // The query result reaches mInventoryFinishedListener and is not kept in
                // mInventory.
                mHelper.queryInventoryAsync(mInventoryFinishedListener);
                

            }
        });
    }
    /**
     * The finally block clears mHelper even when dispose throws, so later calls see an
     * uninitialised helper.
     */
    public void Dispose() {
    	try
    	{
	        if (mHelper!= null) mHelper.dispose();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		mHelper = null;     	
    	}
    }
    public void payForProduct(String identifier, String payload) {

        // Without a helper, the error is reported and no purchase flow starts.
        if (mHelper == null) {
            ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
            return;
        }

        try {
            // The outcome arrives later through onActivityResult, handleActivityResult and
            // mPurchaseFinishedListener, not from this call.
            mHelper.launchPurchaseFlow(mMainActitvity, identifier, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (Exception e) {


            // Any exception while launching is reported as code 997, and no purchase listener call
            // follows.
            ResultError(997, "상품을 구매할 수 없습니다.");

            e.printStackTrace();
        }
        
    }
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // pass on the activity result to the helper for handling
        if (mHelper == null) return false;

        if (requestCode == RC_REQUEST) {
        	return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        
        return false;
    }
    /**
     * Builds the failure payload, e.g. result 0, errorCode 998 and the message, and sends it to
     * the same OnResult method as successes.
     */
    protected void ResultError(int result, String msg)
    {
        JSONObject jvalue = new JSONObject();
        try {
            jvalue.put("result", InAppDefine.Fail);
            jvalue.put("errorCode", result);
            jvalue.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, jvalue.toString());
    }
    /**
     * Returns true only once a consume is posted to the UI thread; the consume's own outcome
     * arrives later through mConsumeFinishedListener. It returns false when there is no helper,
     * the query fails or the product has no purchase.
     */
    public boolean consumeForPrudct(final  String identifier) {
        if (mHelper == null) {
            ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");

            return false;
        }

        Inventory ret = null;
        ArrayList<String> additionalSkuList = new ArrayList<String>(Arrays.asList(mProducts));

        try {
            // Blocking query that also fetches details for the listed products; an exception
            // leaves ret null, so the method returns false.
            ret = mHelper.queryInventory(true, additionalSkuList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) return false;

        final Purchase purchase = ret.getPurchase(identifier);
        if (purchase == null) return false;

        try {
            // consumeAsync is posted to the UI thread, so this method returns before the consume
            // runs.
            this.mMainActitvity.runOnUiThread(new Runnable () {
                public void run() {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }
    
    /**
     * Returns JSON rather than sending it, e.g. result 1 with id, title, price and currency, or
     * only result 0 when the inventory or product is missing.
     */
    public String getPrudctDetail(String  identifier)
    {
    	
    	// The inventory is queried once; a failed query leaves it null, so the next call tries
    	// again.
    	if (mInventory == null)
    	{
    		 ArrayList<String> additionalSkuList = new ArrayList<String>(Arrays.asList(mProducts));
        try {
            mInventory = mHelper.queryInventory(true, additionalSkuList);            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    	}
    	JSONObject jresult = new JSONObject();
    	try
    	{
	        if (mInventory == null)
	        	jresult.put("result", InAppDefine.Fail);
	        else
	        {
	        	SkuDetails sku = mInventory.getSkuDetails(identifier);
	        	if (sku == null)
	        		jresult.put("result", InAppDefine.Fail);
	        	else
	        	{
	        		jresult.put("result", InAppDefine.Success);
	        		jresult.put("id", sku.getSku());
	        		jresult.put("title", sku.getTitle());
	        		jresult.put("price", sku.getPrice());
	        		jresult.put("currency", sku.getCurrency());
	        		
	        	}
	        } 
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return jresult.toString();
    }
}
