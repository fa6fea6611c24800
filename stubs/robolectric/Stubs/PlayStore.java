// Stand-in for the Play Store's billing service, under Robolectric (where there is no Play Store):
// BillingClient.newBuilder(...).build() gives this client. It connects at once, lists the products
// that whoever runs it puts in its catalogue, holds no purchases and no history of its own, and
// answers unpaid: a purchase or price-change flow ends as cancelled by the user, unless a test's own
// call hands it the purchase that the next flow gives back. Consume and acknowledge answer for the
// purchases that it holds.
package Stubs;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

public class PlayStore extends BillingClient {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> held = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product in the catalogue, as the store's JSON gives it (productId, type, price, ...). */
    public static void addProduct(String json) throws JSONException {
        SkuDetails details = new SkuDetails(json);
        catalogue.put(details.getSku(), details);
    }

    /** A test's own call: the next purchase flow is paid and gives this purchase back. */
    public static void payNextFlowWith(Purchase purchase) {
        nextPurchase = purchase;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> held(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : held) {
            SkuDetails details = catalogue.get(purchase.getSkus().get(0));
            if (details != null && details.getType().equals(type)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    private static Purchase heldWithToken(String token) {
        for (Purchase purchase : held) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // The callback runs inside this call, on the caller's thread, whereas the library's client
        // binds to the Play Store service and calls back later.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.CLOSED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Answers OK for every feature, whereas the library's client answers per feature and can
        // give FEATURE_NOT_SUPPORTED.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            // The listener is called before launchBillingFlow returns and no purchase screen
            // appears, whereas the library's client shows one and reports after the user acts.
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            held.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener changeListener) {
        changeListener.onPriceChangeConfirmationResult(result(BillingResponseCode.USER_CANCELED));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), held(type));
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held(type));
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        try {
            for (Purchase purchase : held(type)) {
                history.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), history);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = heldWithToken(params.getPurchaseToken());
        held.remove(purchase);
        consumeListener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = heldWithToken(params.getPurchaseToken());
        if (purchase == null) {
            ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
            return;
        }
        try {
            held.set(held.indexOf(purchase), new Purchase(
                    new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /** The library's builder, made to build this client. */
    @Implements(BillingClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder real;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return real;
        }

        @Implementation
        protected BillingClient.Builder enablePendingPurchases() {
            // Ignored. build() below checks neither this nor a missing listener, whereas the
            // library's build() throws IllegalArgumentException when either is missing.
            return real;
        }

        @Implementation
        protected BillingClient build() {
            return new PlayStore(listener);
        }

        @Resetter
        public static void reset() {
            catalogue.clear();
            held.clear();
            nextPurchase = null;
        }
    }
}
