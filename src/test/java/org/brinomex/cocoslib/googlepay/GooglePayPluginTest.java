/*
 * Drives GooglePayPlugin against the real Play Billing client, which under Robolectric cannot
 * reach the billing service. As a result, setup, product queries, purchases and consumes fail in
 * known ways. The tests call onBillingSetupFinished and onPurchasesUpdated directly to play the
 * service's part. Each outcome reaches Lua through one of four GooglePayBridge callbacks, which
 * are reset to -1 and registered again before each test. A purchase only starts a billing flow
 * once product details are known, for example after addProducts.
 */
package org.brinomex.cocoslib.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GooglePayPluginTest extends AppTestBase {
    /**
     * Lua function ids for setup, product load, purchase and consume results.
     */
    private static final int SETUP = 11, LOAD = 12, PURCHASE = 13, CONSUME = 14;
    private GooglePayPlugin plugin;

    @Before
    public void setUp() {
        // Clearing the callbacks to -1 first means the registrations below start with no earlier
        // callbacks in place.
        GooglePayBridge.setupCompleteCallback = -1;
        GooglePayBridge.loadProductsCompleteCallback = -1;
        GooglePayBridge.purchaseCompleteCallback = -1;
        GooglePayBridge.consumeCompleteCallback = -1;
        GooglePayBridge.setSetupCompleteCallback(SETUP);
        GooglePayBridge.setLoadProductsCompleteCallback(LOAD);
        GooglePayBridge.setPurchaseCompleteCallback(PURCHASE);
        GooglePayBridge.setConsumeCompleteCallback(CONSUME);
        plugin = (GooglePayPlugin) activity.getPluginManager().getPlugin("GooglePay");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The real client answers BILLING_UNAVAILABLE; then setup is reported OK as the service would. */
    private void setupOk() {
        plugin.setup();
        idle();
        // The client first reports BILLING_UNAVAILABLE, which sends "false". This OK then sends
        // "true", so lua(SETUP) holds both.
        plugin.onBillingSetupFinished(result(BillingResponseCode.OK));
        idle();
    }

    /**
     * Builds a Purchase from its JSON form. As the checks in purchaseUpdatesReachLua show, JSON
     * state 0 reads back as PurchaseState.PURCHASED and 4 as PENDING.
     */
    private static Purchase purchase(String token, int state) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.0001").put("packageName", "com.torlerel.zzmjvn")
                .put("productId", "gold_100").put("purchaseTime", 1700000000000L).put("purchaseState", state)
                .put("purchaseToken", token).put("obfuscatedAccountId", "acc").put("obfuscatedProfileId", "prof")
                .toString(), "sig");
    }

    /**
     * Two in-app products in the JSON form that addProducts takes, so purchases can start without
     * a product query.
     */
    private static final String PRODUCTS = "[{\"productId\":\"gold_100\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gold\",\"description\":\"100 gold\"},"
            + "{\"productId\":\"gold_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"Gold+\",\"description\":\"500 gold\"}]";

    @Test
    public void setupEndsUnsupportedAfterFourRetries() {
        ShadowLog.clear();
        // One attempt plus four retries gives five BILLING_UNAVAILABLE log lines, followed by a
        // single "false" to Lua.
        plugin.setup();
        idle();
        assertEquals(Collections.singletonList("false"), lua(SETUP));
        int attempts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePayPlugin")) {
            attempts += item.msg.equals("onBillingSetupFinished code:" + BillingResponseCode.BILLING_UNAVAILABLE) ? 1 : 0;
        }
        assertEquals(5, attempts);
        assertTrue(plugin.isSetupComplete());
        assertFalse(plugin.isSupported());
        // Unsupported: a product query does nothing; a new setup replays the answer.
        plugin.loadProductList(new String[]{"gold_100"});
        plugin.setup();
        idle();
        assertEquals(Arrays.asList("false", "false"), lua(SETUP));
        assertTrue(lua(LOAD).isEmpty());

        // A new Lua function replaces the old one, which is released.
        GooglePayBridge.setSetupCompleteCallback(SETUP + 10);
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(SETUP));
        // A late OK makes setup succeed and reaches the newly registered function.
        plugin.onBillingSetupFinished(result(BillingResponseCode.OK));
        idle();
        assertEquals(Collections.singletonList("true"), lua(SETUP + 10));
        // A lost service is reconnected with the same retries, on the client that has none.
        plugin.onBillingServiceDisconnected();
        idle();
        // The reconnect fails as before: "false" follows the earlier "true", and isSupported turns
        // false again.
        assertEquals(Arrays.asList("true", "false"), lua(SETUP + 10));
        assertFalse(plugin.isSupported());
    }

    @Test
    public void failedProductQueryEndsInFailAndLetsTheNextOneRun() {
        setupOk();
        assertEquals(Arrays.asList("false", "true"), lua(SETUP));
        // The disconnected client fails each query. Each failure sends "fail" and lets the next
        // query run, so two queries give two answers.
        plugin.loadProductList(new String[]{"gold_100"});
        idle();
        plugin.loadProductList(new String[]{"gold_100"});
        idle();
        assertEquals(Arrays.asList("fail", "fail"), lua(LOAD));
    }

    @Test
    public void addedProductsArePurchasableThroughTheRealBillingFlow() {
        setupOk();
        // While no product is known, the purchase sends nothing to Lua.
        plugin.makePurchase("gold_100", "acc", "prof");
        idle();
        assertTrue(lua(PURCHASE).isEmpty());
        plugin.addProducts(PRODUCTS);
        plugin.makePurchase("gold_100", "acc", "prof");
        idle();
        // The disconnected client answers the flow through onPurchasesUpdated.
        assertEquals(Collections.singletonList("fail:" + BillingResponseCode.SERVICE_DISCONNECTED), lua(PURCHASE));
        // gold_500 from the same list also starts a flow, which fails the same way, making two
        // answers in all.
        plugin.makePurchase("gold_500", "acc", "prof");
        idle();
        assertEquals(2, lua(PURCHASE).size());
    }

    @Test
    public void purchaseUpdatesReachLua() throws Exception {
        setupOk();
        // Each call maps to one Lua message. A purchased item becomes JSON with sku and token, a
        // cancel becomes fail:canceled, and a pending purchase becomes fail plus its state.
        // ITEM_ALREADY_OWNED still sends the purchase. OK with no list gives fail:null, and any
        // other code gives fail plus that code.
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("tok-1", 0)));
        plugin.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("tok-2", 4)));
        plugin.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), Collections.singletonList(purchase("tok-3", 4)));
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        plugin.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        idle();
        List<String> got = lua(PURCHASE);
        assertEquals(6, got.size());
        JSONObject bought = new JSONObject(got.get(0));
        assertEquals("GPA.0001", bought.getString("orderId"));
        assertEquals("gold_100", bought.getString("sku"));
        assertEquals("tok-1", bought.getString("token"));
        assertEquals(Purchase.PurchaseState.PURCHASED, bought.getInt("purchaseState"));
        assertEquals("acc", bought.getString("accountId"));
        assertEquals("fail:canceled", got.get(1));
        assertEquals("fail:" + Purchase.PurchaseState.PENDING, got.get(2));
        assertEquals("tok-3", new JSONObject(got.get(3)).getString("token"));
        assertEquals("fail:null", got.get(4));
        assertEquals("fail:" + BillingResponseCode.ERROR, got.get(5));
    }

    @Test
    public void consumeAndRestoreOnTheDisconnectedClient() {
        plugin.setup();
        // A consume before setup has finished sends nothing.
        plugin.consume("tok-1");
        idle();
        assertTrue(lua(CONSUME).isEmpty());
        plugin.onBillingSetupFinished(result(BillingResponseCode.OK));
        // Once setup reports OK, the disconnected client fails the consume and Lua gets fail: plus
        // the token.
        plugin.consume("tok-1");
        idle();
        assertEquals(Collections.singletonList("fail:tok-1"), lua(CONSUME));
        // A restore on the disconnected client sends no purchase update.
        plugin.restorePurchases();
        idle();
        assertTrue(lua(PURCHASE).isEmpty());
    }

    @Test
    public void disposeClearsCachedProductsOnlyWhenAsked() {
        plugin.addProducts(PRODUCTS);
        // dispose(false) keeps the added products, so after a new setup the purchase starts a flow
        // and answers once.
        plugin.dispose(false);
        setupOk();
        plugin.makePurchase("gold_100", "acc", "prof");
        idle();
        assertEquals(1, lua(PURCHASE).size());
        // dispose(true) clears the products, so this purchase sends nothing and the count stays at
        // one.
        plugin.dispose(true);
        setupOk();
        plugin.makePurchase("gold_100", "acc", "prof");
        idle();
        assertEquals(1, lua(PURCHASE).size());
    }
}
