/*
 * Wraps the Play Billing client for in-app products: it connects, loads and caches product
 * details, launches purchases, reports owned purchases and consumes them, sending each result to
 * GooglePayBridge as a string. initialize registers the object so lifecycle callbacks can supply
 * the activity. Setup must finish with a supported result before loadProductList, makePurchase,
 * restorePurchases or consume do anything. A product must be in the detail cache, filled by a
 * successful load or by addProducts, before makePurchase can launch a flow. One retry counter
 * serves both connection and product-query retries.
 */
package org.brinomex.cocoslib.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

/**
 * Acts as its own purchase listener and connection listener, so purchase results and connection
 * events all arrive in the methods of this one object.
 */
public class GooglePayPlugin extends LifecycleObserverAdapter implements IPlugin, PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = GooglePayPlugin.class.getSimpleName();

    private String pluginId;

    private Activity mActivity;

    private BillingClient billingClient;

    /**
     * Each check uses a post-decrement. Starting from 4, failures seen at 4, 3, 2 and 1 each
     * retry, and the failure seen at 0 gives up. That is five attempts in all. setup and
     * loadProductList both reset this counter to 4.
     */
    private int retryTimes=4;
    /**
     * Becomes true once setup has ended, whether it succeeded or not; isSupported tells which.
     */
    private boolean isSetupComplete=false;
    private boolean isSetuping=false;
    private boolean isSupported=false;
    private boolean isLoadingProductList=false;
    /**
     * Keeps the last requested SKUs so the query listener can resend the same request on retry.
     */
    private List<String> skuList=null;
    /**
     * Maps each SKU to its details. makePurchase can only buy products found here, and dispose
     * keeps the map unless asked to clear it.
     */
    private Map<String, SkuDetails> skuDetailMap=new HashMap<String, SkuDetails>();
    /**
     * Set when a billing flow is launched and cleared in onPurchasesUpdated, so a second
     * makePurchase is ignored while one is pending.
     */
    private boolean isPurchasing=false;

    @Override
    public void initialize() {
        // Without this registration onCreate never runs, mActivity stays null, and setup has no
        // context to build the client with.
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String pluginId) {
        this.pluginId=pluginId;
    }

    /**
     * The stored activity is the context for building the client and the host for the purchase
     * screen.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        this.mActivity = activity ;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        this.mActivity = activity ;
    }

    public boolean isSetupComplete(){
        return isSetupComplete;
    }

    public boolean isSupported(){
        return isSupported;
    }

    /**
     * Calling again after a finished setup only repeats the stored result. Calling while the
     * client exists but is not ready restarts the connection, unless isSetuping is set.
     */
    public void setup() {
        if (billingClient != null) {
            if (!isSetupComplete) {
                if(!isSetuping) {
                    this.retryTimes = 4;
                    billingClient.startConnection(this);
                }
            }else{
                // Reports the cached result without reconnecting.
                GooglePayBridge.callLuaSteupCompleteCallbackMethod(isSupported);
            }
        } else {
            isSetuping=true;
            retryTimes = 4;
            // Pending purchases are enabled here, so handleOnePurchases can receive purchases
            // whose state is not PURCHASED.
            billingClient = BillingClient.newBuilder(mActivity)
                            .setListener(this)
                            .enablePendingPurchases()
                            .build();
            billingClient.startConnection(this);
        }
    }

    /**
     * Clearing the client means the next setup builds a new one. Passing false keeps cached
     * products, so a purchase can go ahead after re-setup without reloading.
     */
    public void dispose(boolean alsoClearMemCachedProducts) {
        this.isSetupComplete = false;
        this.isLoadingProductList = false;
        this.isPurchasing = false;
        this.isSetuping=false;
        this.isSupported=false;
        this.skuList=null;
        if(alsoClearMemCachedProducts){
            this.skuDetailMap.clear();
        }
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    public void cleanCachedProducts() {
        if(skuDetailMap!=null) skuDetailMap.clear();
    }

    /**
     * Only OK marks billing as supported. Other codes retry until the counter runs out, then
     * report false but still set isSetupComplete, so setup does not reconnect on its own.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG,"onBillingSetupFinished code:"+billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            isSupported = true;
            isSetupComplete = true;
            this.isSetuping=false;
            retryTimes=4;
            Log.d(TAG,"onBillingSetupFinished ready!!");
            GooglePayBridge.callLuaSteupCompleteCallbackMethod(true);
        } else {
            if(retryTimes-->0){
                if(billingClient!=null)billingClient.startConnection(this);
            }else {
                isSupported = false;
                isSetupComplete = true;
                this.isSetuping=false;
                GooglePayBridge.callLuaSteupCompleteCallbackMethod(false);
            }
        }
    }

    /**
     * Reconnects on the same counter. Once the counter is spent, a disconnect sends no callback.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if(retryTimes-->0){
            Log.d(TAG,"onBillingServiceDisconnected retry:"+retryTimes);
            if(billingClient!=null)billingClient.startConnection(this);
        }
    }

    /**
     * Calls made before a supported setup, or while a query is still running, return without any
     * callback. Only INAPP products are queried.
     */
    public void loadProductList(String[] skus){
        if(!isSetupComplete) return;
        if(!isSupported) return;
        if(!isLoadingProductList){
            isLoadingProductList=true;
            retryTimes=4;
            // Arrays.asList gives a fixed-size view backed by the caller's array, and the retry
            // path reuses it.
            skuList=Arrays.asList(skus);
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);
        }
    }

    /**
     * Expects a JSON array whose objects are each in the form SkuDetails can parse, keyed by their
     * sku. A parse error ends the loop, so entries before the bad one stay cached and entries
     * after it are skipped.
     */
    public void addProducts(String products){
        try {
            Log.d(TAG,"addProducts "+products);
            JSONArray productsArray = new JSONArray(products);
            for(int i=0;i<productsArray.length();i++){
                JSONObject productObject=productsArray.getJSONObject(i);
                SkuDetails skuDetails=new SkuDetails(productObject.toString());
                skuDetailMap.put(skuDetails.getSku(),skuDetails);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs for the first query and for every retry, since each retry passes this same listener.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener=new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            Log.d(TAG,"onSkuDetailsResponse code:"+billingResult.getResponseCode());
            // An error comes with a null list: it must still reach the retry branch below.
            if(list!=null) Log.d(TAG,"list size:"+list.size());
            // On OK the loading flag is cleared even if the list is null or empty. In that case no
            // callback is sent at all.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                isLoadingProductList=false;
                if(list!=null&&list.size()>0){
                    // Each product becomes an object with description, price, originalPrice, sku,
                    // title and type, and the whole array goes back as one string.
                    JSONArray skus=new JSONArray();
                    for (SkuDetails skuDetails : list) {
                        skuDetailMap.put(skuDetails.getSku(), skuDetails);
                        JSONObject obj=new JSONObject();
                        try {
                            obj.put("description",skuDetails.getDescription());
                            obj.put("price",skuDetails.getPrice());
                            obj.put("originalPrice",skuDetails.getOriginalPrice());
                            obj.put("sku",skuDetails.getSku());
                            obj.put("title",skuDetails.getTitle());
                            obj.put("type",skuDetails.getType());
                            skus.put(obj);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    String returnString=skus.toString();
                    Log.d(TAG,"query products return -> "+returnString);
                    GooglePayBridge.callLuaLoadProductsCompleteCallbackMethod(returnString);
                }
            }else{
                // Failed queries resend the saved skuList on the shared counter. After the last
                // attempt the caller gets the literal "fail" in place of a JSON array.
                if(retryTimes-->0){
                    Log.d(TAG,"querySkuDetailsAsync times:"+retryTimes);
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                    billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);//重新再试
                }else {
                    Log.e(TAG, "Failed to querySkuDetailsAsync : fail");
                    isLoadingProductList = false;
                    GooglePayBridge.callLuaLoadProductsCompleteCallbackMethod("fail");
                }
            }
        }
    };


    private String purchasingSku=null;
    /**
     * A productId missing from skuDetailMap makes this return quietly with no callback. The
     * account and profile ids go into the flow parameters and come back in each purchase's JSON.
     */
    public void makePurchase(String productId, String accountId, String profileId) {
        Log.d(TAG,"isSetupComplete:"+isSetupComplete);
        Log.d(TAG,"isSupported:"+isSupported);
        Log.d(TAG,"isPurchasing:"+isPurchasing);
        if(!isSetupComplete) return;
        if(!isSupported) return;
        if(!isPurchasing) {
            SkuDetails findDetails=skuDetailMap.get(productId);
            Log.d(TAG,"makePurchase findDetails:"+productId);
            if (findDetails != null) {
                Log.d(TAG,"makePurchase:"+findDetails.getSku());
                isPurchasing = true;
                purchasingSku=productId;
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(findDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .build();
                // The launch code is only logged. The purchase outcome arrives later through
                // onPurchasesUpdated.
                BillingResult billingResult=billingClient.launchBillingFlow(mActivity, billingFlowParams);
                Log.d(TAG,"makePurchase BillingResult:"+billingResult.getResponseCode());
            }
        }
    }

    /**
     * Results sent: a JSON object per purchase, "fail:null" when the list is empty,
     * "fail:canceled", or "fail:" followed by the numeric response code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Cleared first so that every outcome, including errors, lets the next makePurchase go
        // through.
        isPurchasing=false;
        Log.d(TAG,"onPurchasesUpdated BillingResult:"+billingResult.getDebugMessage());
        Log.d(TAG,"onPurchasesUpdated BillingResult:"+billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(list!=null&&list.size()>0) {
                for (Purchase purchase : list) {
                    handleOnePurchases(purchase);
                }
            }else{
                Log.d(TAG,"onPurchasesUpdated1 list: null");
                GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("fail"+":"+"null");
            }
        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("fail"+":"+"canceled");
        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            if(list!=null&&list.size()>0) {

                for (Purchase purchase : list) {
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("purchaseTime",purchase.getPurchaseTime());
                        obj.put("accountId",purchase.getAccountIdentifiers().getObfuscatedAccountId());
                        obj.put("profileId",purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        obj.put("orderId",purchase.getOrderId());
                        obj.put("originalJson",purchase.getOriginalJson());
                        obj.put("packageName",purchase.getPackageName());
                        obj.put("signature",purchase.getSignature());
                        // For getSkus() of ["x","y"], sku is "x" and skus is "x,y".
                        obj.put("sku",String.valueOf(purchase.getSkus().get(0)));
                        obj.put("skus",TextUtils.join(",",purchase.getSkus()));
                        obj.put("token",purchase.getPurchaseToken());
                        obj.put("purchaseState",purchase.getPurchaseState());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG,obj.toString());
                    GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(obj.toString());
                }
            }else{
                Log.d(TAG,"onPurchasesUpdated2 list: null");
                GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("fail"+":"+"null");
            }
        } else {
            GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("fail"+":"+billingResult.getResponseCode());
        }
    }

    /**
     * Only a PURCHASED purchase is sent as JSON. Any other state, such as pending, is sent as
     * "fail:" plus the state number. A JSONException still sends the fields set so far.
     */
    private void handleOnePurchases(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            JSONObject obj=new JSONObject();
            try {
                obj.put("purchaseTime",purchase.getPurchaseTime());
                obj.put("accountId",purchase.getAccountIdentifiers().getObfuscatedAccountId());
                obj.put("profileId",purchase.getAccountIdentifiers().getObfuscatedProfileId());
                obj.put("orderId",purchase.getOrderId());
                obj.put("originalJson",purchase.getOriginalJson());
                obj.put("packageName",purchase.getPackageName());
                obj.put("signature",purchase.getSignature());
                obj.put("sku",String.valueOf(purchase.getSkus().get(0)));
                obj.put("skus",TextUtils.join(",",purchase.getSkus()));
                obj.put("token",purchase.getPurchaseToken());
                obj.put("purchaseState",purchase.getPurchaseState());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG,obj.toString());
            GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(obj.toString());
        }else{
            Log.i(TAG,"purchase status is "+purchase.getPurchaseState());
            GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("fail"+":"+purchase.getPurchaseState());
        }
    }

    /**
     * Queries the INAPP purchases the user owns and passes each one through handleOnePurchases, so
     * the game gets the same callback as for a new purchase. A non-OK result sends nothing.
     */
    public void restorePurchases() {
        if(!isSetupComplete) return;
        if(!isSupported) return;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.d(TAG,"restorePurchases code:"+billingResult.getResponseCode());
                if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG,"size:"+list.size());
                    if(list!=null&&list.size()>0) {
                        for (Purchase purchase : list) {
                            handleOnePurchases(purchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * The token is the "token" value from a purchase's JSON. The reply is "success:" or "fail:"
     * followed by the token the library echoes back. Consuming an item lets the user buy it again.
     */
    public void consume(String token) {
        if(!isSetupComplete) return;
        if(!isSupported) return;
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG,"onConsumeResponse s:"+purchaseToken);
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                    GooglePayBridge.callLuaConsumeCompleteCallbackMethod("success"+":"+purchaseToken);
                }else{
                    GooglePayBridge.callLuaConsumeCompleteCallbackMethod("fail"+":"+purchaseToken);
                }
            }
        });
    }
}
