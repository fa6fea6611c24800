/*
 * Runs IABillingManager against the PlayStore class inside Robolectric and checks the order and
 * content of its listener callbacks. setUp builds a fresh activity, adds two in-app products and
 * two subscriptions, and creates the manager with an empty public key and both SKU lists;
 * construction alone records the first two calls. The listener turns each callback into a short
 * string in calls, so every test compares a recorded sequence. loadDetails queries details and
 * then clears calls, so a test sees only its own steps.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Runtime.MMFRuntime;
import Stubs.PlayStore;
import Util.Security;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Shared by the listener and the tests. JUnit builds a new instance for each test, so it
     * always starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private MMFRuntime runtime;
    private IABillingManager manager;

    /**
     * Each string keeps the fields the tests compare: code, product type and the caller's id. A
     * null purchase list counts as 0.
     */
    private final IABillingManager.BillingUpdatesListener listener = new IABillingManager.BillingUpdatesListener() {
        public void OnClientSetupFinished(int code) { calls.add("setup " + code); }
        public void OnPurchaseUpdateFinished(List<Purchase> purchases, int code, String type, int id) {
            calls.add("purchases " + (purchases == null ? 0 : purchases.size()) + " " + code + " " + type + " " + id);
        }
        public void OnQuerySkuDetailsFinished(int code) { calls.add("details " + code); }
        public void OnQueryHistoryFinished(int code) { calls.add("history " + code); }
        public void OnConsumeFinished(String token, int code, String type, int id) { calls.add("consumed " + token); }
        public void OnBillingError(int code, String error, int id) { calls.add("error " + code + " " + id); }
        public void OnProductUpdates(List<Purchase> purchases, int code, String type, int id) { calls.add("updates"); }
        public void OnQueryPurchasesFinished(int code) { calls.add("owned " + code); }
        public void OnAcknowledgeFinished(String token, int code, String type, int id) { calls.add("acknowledged " + token); }
        public void OnSubsPriceChangeFinished(int code, int id) { calls.add("price change " + code + " " + id); }
    };

    @Before
    public void setUp() throws Exception {
        runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        PlayStore.addProduct("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.00\"}");
        PlayStore.addProduct("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$2.00\"}");
        PlayStore.addProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$3.00\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P14D\"}");
        PlayStore.addProduct("{\"productId\":\"pro\",\"type\":\"subs\",\"price\":\"$5.00\",\"subscriptionPeriod\":\"P1Y\"}");
        // The app's public key is not here: no purchase can verify.
        manager = new IABillingManager(runtime, "", listener);
        // '/' separates SKUs within one string.
        manager.setListSku(BillingClient.SkuType.INAPP, "gold/gems");
        manager.setListSubsSku("vip/pro");
    }

    private void loadDetails() {
        manager.querySkuDetails();
        calls.clear();
    }

    @Test
    public void constructionConnectsAndQueriesOwnedPurchases() {
        // Owned purchases are reported before setup is reported finished, both with code 0.
        assertEquals(Arrays.asList("owned 0", "setup 0"), calls);
        assertTrue(manager.isReady());
        manager.destroy();
        assertFalse(manager.isReady());
    }

    @Test
    public void skuDetailsListSubscriptionsFirst() {
        // Spaces around the list are accepted. Details come back with subscriptions first, each
        // group in list order: vip, pro, gems, then gold at $1.00.
        manager.setListInAppSku(" gems/gold ");
        manager.querySkuDetails();
        // Details is the third call, after the two recorded by construction.
        assertEquals("details 0", calls.get(2));
        assertEquals(4, manager.getInventorySize());
        assertEquals("vip", manager.getSkuDetails(0).getSku());
        assertEquals("pro", manager.getSkuDetails(1).getSku());
        assertEquals("gems", manager.getSkuDetails(2).getSku());
        assertEquals("$1.00", manager.getSkuDetails(3).getPrice());
        // An index past the end gives null rather than an exception.
        assertNull(manager.getSkuDetails(4));
    }

    @Test
    public void productsThatAreNotFoundAreABillingError() {
        manager.setListInAppSku("silver");
        manager.querySkuDetails();
        // An unknown product is reported as a billing error with code 0 and id -1, and the manager
        // is not left busy.
        assertEquals(Arrays.asList("owned 0", "setup 0", "error 0 -1"), calls);
        assertFalse(manager.isBusy());
    }

    @Test
    public void aCancelledPurchaseIsReportedWithItsError() {
        loadDetails();
        manager.setObfuscateIds("account", "profile");
        // The store answers this flow as cancelled: first an error with USER_CANCELLED, then an
        // empty purchases update with code 1, type inapp and the caller's id 7.
        manager.initiatePurchaseFlow(runtime, "gold", 7);
        assertEquals(Arrays.asList("error " + IABillingManager.USER_CANCELLED + " 7", "purchases 0 1 inapp 7"), calls);
        // A product missing from the loaded details starts no flow and calls no callback, so calls
        // stays at two.
        manager.initiatePurchaseFlow(runtime, "silver", 8);
        assertEquals(2, calls.size());
    }

    @Test
    public void storeCodesMapToTheManagersErrorCodes() {
        // Pairs of store response code and the code OnBillingError should carry. Some codes are
        // mapped to the manager's own, ITEM_ALREADY_OWNED and 17 pass through unchanged, and the
        // unlisted 42 falls back to ERROR_BASE.
        int[][] codes = {
            {BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, IABillingManager.REMOTE_EXCEPTION},
            {BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, IABillingManager.SEND_INTENT_FAILED},
            {BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE},
            {BillingClient.BillingResponseCode.ERROR, IABillingManager.UNKNOWN_PURCHASE_RESPONSE},
            {BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED},
            {17, 17},
            {42, IABillingManager.ERROR_BASE},
        };
        for (int[] code : codes) {
            calls.clear();
            // A null purchase list with each code, and the error's id is expected to be 0.
            manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code[0]).build(), null);
            assertEquals("error " + code[1] + " 0", calls.get(0));
        }
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotKept() throws Exception {
        loadDetails();
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"vip\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":true}";
        // payNextFlowWith makes the next flow succeed with this purchase and a signature that
        // cannot verify.
        PlayStore.payNextFlowWith(new Purchase(json, "c2lnbmF0dXJl"));
        manager.initiatePurchaseFlow(runtime, "vip", 9);
        // The update still reaches the listener with one purchase, code 0 and type subs, but the
        // manager keeps none of it.
        assertEquals(Arrays.asList("purchases 1 0 subs 9"), calls);
        assertEquals(0, manager.getPurchaseSize());
        assertFalse(manager.hasPurchased("vip"));
        assertFalse(Security.verifyPurchase("not a key", json, "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase("", json, "c2lnbmF0dXJl"));
        // The purchase is in the store's history all the same; the jobs that need it in the manager do nothing.
        manager.queryHistoryPurchases();
        // History comes from the store, not from the kept purchases, so it counts 1.
        assertEquals(1, manager.getPurchaseHistorySize());
        manager.initiateConsumeFlow("vip", 1);
        manager.initiateAcknowledgeFlow("vip", 2);
        manager.initiateUpDowngradeFlow(runtime, "vip", "pro", 1, 3);
        manager.checkSubscriptions();
        // Only the history callback was added. Consume, acknowledge, up- or downgrade and the
        // subscription check call nothing without a kept purchase.
        assertEquals(Arrays.asList("purchases 1 0 subs 9", "history 0"), calls);
        assertFalse(manager.hasAcknowledged("vip") || manager.hasConsumed("vip") || manager.isPeriodGrace("vip") || manager.isPeriodEnding("vip", 30));
        assertEquals("", manager.getSubscriptionExpireEndingTime("vip"));
        assertNull(manager.getPurchaseDetails(0));
    }

    @Test
    public void aPriceChangeIsAnsweredAsCancelled() {
        loadDetails();
        manager.initiateUpdatePrice(runtime, "vip", 4);
        // The price change is answered as USER_CANCELED, with the caller's id 4.
        assertEquals(Arrays.asList("price change " + BillingClient.BillingResponseCode.USER_CANCELED + " 4"), calls);
    }
}
