/*
 * Wraps the Play Billing client for one activity: it connects on construction, loads owned
 * purchases, product details and purchase history into in-memory caches, and launches purchase,
 * consume, acknowledge, upgrade and price-change flows. Their outcomes go to a single
 * BillingUpdatesListener. Most service calls pass through executeServiceRequest, which runs the
 * request at once when connected or reconnects first and runs it on success. Two-type queries are
 * chained through a Runnable continuation, so the second type starts only inside the first one's
 * callback, and the final callback clears the isDoing busy flag and notifies the listener. The SKU
 * lists and public key are static and shared by every instance, while lastID and lastType tag
 * asynchronous purchase results, and the state helpers read only the cached lists.
 */
package Extensions;

import Util.Security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
@SuppressWarnings("SpellCheckingInspection")
public class IABillingManager implements PurchasesUpdatedListener {
    //region General declarations
    private static final String TAG = "BillingManager";

    // Default value of mBillingClientResponseCode until BillingManager was not yet initialized
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private Context mContext;

    /**
     * Activity passed to the constructor; getContext derives the application context from it,
     * while the purchase and upgrade flows take the activity to launch from as a parameter
     * instead.
     */
    private final Activity mActivity;


    //region Billing status/error codes
    public static final int ERROR_BASE = -10000;
    /**
     * Error codes sit below ERROR_BASE so they cannot collide with the library's response codes,
     * which are small integers; for example USER_CANCELLED is -10000 - 5 = -10005. logErrorType
     * sends some of these through OnBillingError.
     */
    public static final int REMOTE_EXCEPTION = ERROR_BASE - 1;
    public static final int BAD_RESPONSE = ERROR_BASE - 2;
    public static final int VERIFICATION_FAILED = ERROR_BASE - 3;
    public static final int SEND_INTENT_FAILED = ERROR_BASE - 4;
    public static final int USER_CANCELLED = ERROR_BASE - 5;
    public static final int UNKNOWN_PURCHASE_RESPONSE = ERROR_BASE - 6;
    public static final int MISSING_TOKEN = ERROR_BASE - 7;
    public static final int UNKNOWN_ERROR = ERROR_BASE - 8;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = ERROR_BASE - 9;
    public static final int INVALID_CONSUMPTION = ERROR_BASE - 10;
    public static final int SUBSCRIPTION_UPDATE_NOT_AVAILABLE = ERROR_BASE - 11;
    //endregion

    private static String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * ID of the most recent purchase, consume, acknowledge, upgrade or price-change request.
     * onPurchasesUpdated receives no per-request context, so it reports whatever value this field
     * holds when the library answers, which is the latest request's ID.
     */
    private int lastID;
    /**
     * SKU type of the latest operation, passed with purchase results; set when a purchase flow
     * actually launches, and fixed to SUBS by the upgrade and price-change paths.
     */
    private String lastType;
    /**
     * Static, so a list set through any instance is seen by all instances. It stays null until the
     * first non-empty set call, and querySkuDetails treats null and empty the same way.
     */
    private static List<String> IN_APP_SKU;
    /**
     * Subscription SKUs, shared statically like the in-app list and replaced, not merged, by each
     * set call.
     */
    private static List<String> SUBSCRIPTIONS_SKU;


    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    // Valid SKU list from details
    private LinkedHashMap<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();

    // Valid purchase list from details
    private List<Purchase> mPurchases = new ArrayList<>();

    // Valid history list from details
    private List<PurchaseHistoryRecord> mHistoryRecords = new ArrayList<>();

    // Reference to the BillingClient.
    private BillingClient mBillingClient;

    // The result code returned from the Google Play when the billing processes completed.
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    // Valid set of tokens to be consumed
    private Set<String> mTokensToBeConsumed;

    // Valid set of tokens to be acknowledged
    private Set<String> mTokensToBeAcknowledged;

    // True if billing service is connected, now just store the connect state.
    private boolean mIsServiceConnected;

    /**
     * Busy flag reported by isBusy; set when a query chain or flow starts and cleared by its final
     * callback, by onPurchasesUpdated, or by logErrorType, which resets it on every error it
     * reports.
     */
    private boolean isDoing;
    /**
     * Becomes true only after the first successful connection has started the initial purchase
     * query and notified the listener; until then isReady returns false even if the client itself
     * is connected.
     */
    private boolean isStarted;

    private String obfuscateAccountId;
    private String obfuscateProfileId;
    //endregion

    // Store user subscriptions
    class Subscription {
        String ProductId;
        String OrderId;
        String Token;
        /**
         * Purchase time in epoch milliseconds as reported by the purchase; both expiry values are
         * computed from it.
         */
        long nPurchaseTime;
        /**
         * Purchase time plus the SKU's free-trial period, stored as decimal epoch milliseconds;
         * isPeriodGrace parses it back with Long.valueOf.
         */
        String ExpireFreeTrialPeriod;
        /**
         * Purchase time plus one subscription period, in the same decimal epoch-millisecond form,
         * read by isPeriodEnding and getSubscriptionExpireEndingTime.
         */
        String ExpireSubscriptionPeriod;
    }

    /**
     * Rebuilt by checkSubscriptions and read by the grace, ending and expiry getters, so those
     * return false or an empty string until checkSubscriptions has run with both caches filled.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void OnClientSetupFinished(int ResultCode);

        /**
         * Called after each purchase-flow result with the purchase list exactly as the library
         * delivered it, the library response code, and the current lastType and lastID.
         */
        void OnPurchaseUpdateFinished(List<Purchase> purchases, int resultCode, String type, int id);

        void OnQuerySkuDetailsFinished(int resultCode);

        /**
         * Called only by the last step of a history chain, which is the SUBS step when
         * subscriptions are supported and otherwise is not reached.
         */
        void OnQueryHistoryFinished(int resultCode);

        /**
         * Called only when consumption succeeds; a failed consume goes to OnBillingError instead.
         */
        void OnConsumeFinished(String token, int resultCode, String type, int id);

        /**
         * Receives the code mapped by logErrorType, its message, and an ID that is the caller's ID
         * for purchases and consumes but -1 for queries and acknowledge failures.
         */
        void OnBillingError(int ErrorCode, String error, int id);

        void OnProductUpdates(List<com.android.billingclient.api.Purchase> purchase, int responseCode, String type, int id);

        /**
         * Called once per purchase refresh, after the INAPP step, with that step's response code.
         */
        void OnQueryPurchasesFinished(int resultCode);

        /**
         * Called for both successful and failed acknowledgements with the library's response code.
         */
        void OnAcknowledgeFinished(String token, int resultCode, String type, int id);

        /**
         * Called with the raw response code of every price-change confirmation, whatever its
         * value.
         */
        void OnSubsPriceChangeFinished(int resultCode, int id);
    }

    /**
     * Listener for the billing updates
     */
    final private BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Constructor for class
     *
     * @param activity The callers activity context
     */
    public IABillingManager(final Activity activity, final String Key,
                            final BillingUpdatesListener listener) {
        Log.d(TAG, "Creating Billing client.");
        isStarted = false;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        // Overwrites the static key, so the key given to the most recently constructed manager is
        // used for signature checks by every instance.
        BASE_64_ENCODED_PUBLIC_KEY = Key;
        mBillingUpdatesListener = listener;
        // Registers this object as the PurchasesUpdatedListener, so purchase-flow results arrive
        // in onPurchasesUpdated; the library requires pending purchases to be enabled before
        // build.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        Log.d(TAG, "Starting setup.");

        // Start a connection to Google Play.  After the connection is established,
        // onBillingSetupFinished method will be called and BillingClient.BillingResponseCode.OK passed in if successful.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Runs only after a successful connection. The purchase query is asynchronous, so
                // its results and OnQueryPurchasesFinished may arrive after OnClientSetupFinished
                // below.
                queryPurchaseDetails();
                Log.d(TAG, "Setup successful. Querying purchase.");
                // Reports 0, the value of BillingResponseCode.OK.
                mBillingUpdatesListener.OnClientSetupFinished(0);
                // Set last, so isReady turns true only once the setup callback has been delivered.
                isStarted = true;
            }
        });
    }

    /**
     * True only when the client exists, initial setup has completed and the client reports a live
     * connection; after destroy clears the client it returns false.
     */
    public boolean isReady() {
        if (mBillingClient != null && isStarted)
            return mBillingClient.isReady();
        else
            return false;
    }

    /**
     * Reports isDoing only while the client is connected; with no connection it returns false even
     * if a request is queued for a reconnect.
     */
    public boolean isBusy() {
        if (mBillingClient != null && mBillingClient.isReady())
            return isDoing;
        else
            return false;
    }

    /**
     * Trims the input and splits it on '/', returning a mutable list; for example " a/b " becomes
     * [a, b]. A string that is blank after trimming yields null.
     */
    private List<String> getListSku(String skus) {
        String item = skus.trim();
        if (item.length() > 0) {
            return new ArrayList<>(Arrays.asList(item.split("/")));
        }
        return null;
    }

    /**
     * Sets the product list of the given type, SKUs separated by '/'
     */
    public void setListSku(String type, String skus) {
        // A null or empty string, or a null type, leaves the current lists untouched rather than
        // clearing them.
        if (skus == null || skus.length() == 0 || type == null) {
            return;
        }

        // The type is compared with the SkuType constants; any other string matches neither branch
        // and changes nothing.
        if (type.contentEquals(BillingClient.SkuType.INAPP)) {
            if (IN_APP_SKU == null)
                IN_APP_SKU = new ArrayList<>();

            // Clearing first makes each call replace the previous list instead of appending to it.
            IN_APP_SKU.clear();
            IN_APP_SKU.addAll(getListSku(skus));
        }

        if (type.contentEquals(BillingClient.SkuType.SUBS)) {
            if (SUBSCRIPTIONS_SKU == null)
                SUBSCRIPTIONS_SKU = new ArrayList<>();

            SUBSCRIPTIONS_SKU.clear();
            SUBSCRIPTIONS_SKU.addAll(getListSku(skus));
        }
    }

    /**
     * Same effect as setListSku with the INAPP type, without the type check.
     */
    public void setListInAppSku(String skus) {
        if (skus == null || skus.length() == 0) {
            return;
        }

        if (IN_APP_SKU == null)
            IN_APP_SKU = new ArrayList<>();

        IN_APP_SKU.clear();
        IN_APP_SKU.addAll(getListSku(skus));
    }

    /**
     * Same effect as setListSku with the SUBS type.
     */
    public void setListSubsSku(String skus) {
        if (skus == null || skus.length() == 0) {
            return;
        }

        if (SUBSCRIPTIONS_SKU == null)
            SUBSCRIPTIONS_SKU = new ArrayList<>();

        SUBSCRIPTIONS_SKU.clear();
        SUBSCRIPTIONS_SKU.addAll(getListSku(skus));
    }

    public void setObfuscateAccountId(String id) {
        obfuscateAccountId = id;
    }

    public void setObfuscateProfileId(String id) {
        obfuscateProfileId = id;
    }

    /**
     * Sets both identifiers together; passing null for one leaves only the other on later purchase
     * flows.
     */
    public void setObfuscateIds(String accountId, String profileId) {
        obfuscateAccountId = accountId;
        obfuscateProfileId = profileId;
    }

    /**
     * Returns the field itself, so callers see later query results live and any change they make
     * affects the cache.
     */
    public Map<String, SkuDetails> getSkuDetailsList() {
        return mSkuDetails;
    }

    /**
     * Returns the live purchase list, which queryPurchaseDetails clears and refills.
     */
    public List<Purchase> getPurchaseDetailsList() {
        return mPurchases;
    }

    /**
     * Returns the live history list, which queryHistoryPurchases clears and refills.
     */
    public List<PurchaseHistoryRecord> getPurchaseHistoryList() {
        return mHistoryRecords;
    }

    /**
     * Value of lastID, the ID tagged onto the latest request.
     */
    public int getLastOperationID() {
        return lastID;
    }

    //region Purchase API

    /**
     * Start a purchase or subscription replace flow by SKU
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId, final int ID) {
        // Does nothing, with no callback, when the SKU is missing from the details cache, so
        // querySkuDetails must have completed first.
        if (mSkuDetails.containsKey(skuId)) {
            // Marked busy before launch; onPurchasesUpdated clears the flag when the flow
            // finishes.
            isDoing = true;
            lastID = ID;
            initiatePurchaseFlow(activity, mSkuDetails.get(skuId));
        }
    }

    /**
     * Any response other than OK counts as unsupported and is logged; the call is synchronous on
     * the client.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Start a purchase or subscription replace flow by SKUDetails
     */
    public void initiatePurchaseFlow(final Activity activity, final SkuDetails details) {
        // && binds tighter than ||, so in-app SKUs proceed directly while subscriptions also need
        // feature support; any other type launches nothing.
        if (BillingClient.SkuType.INAPP.equals(details.getType()) ||
                BillingClient.SkuType.SUBS.equals(details.getType()) && areSubscriptionsSupported()) {

            // Routed through executeServiceRequest so a dropped connection is re-established
            // before the flow launches.
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Launching in-app purchase flow.");
                    // Set inside the runnable, so lastType changes only when the flow is actually
                    // launched, possibly after a reconnect.
                    lastType = details.getType();

                    if (obfuscateAccountId != null && obfuscateProfileId != null) {
                        BillingFlowParams purchaseParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .setObfuscatedProfileId(obfuscateProfileId)
                                        .setObfuscatedAccountId(obfuscateAccountId)
                                        .build();
                        // The BillingResult returned here is not inspected; the outcome of the
                        // flow arrives later in onPurchasesUpdated.
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else if (obfuscateAccountId != null) {
                        BillingFlowParams purchaseParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .setObfuscatedAccountId(obfuscateAccountId)
                                        .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else if (obfuscateProfileId != null) {
                        BillingFlowParams purchaseParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .setObfuscatedProfileId(obfuscateProfileId)
                                        .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else {
                        BillingFlowParams purchaseParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    }


                }
            });
        }
    }

    /**
     * Callback about purchases updated from Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared first, so the busy state ends whatever the result.
        isDoing = false;
        Log.i(TAG, "onPurchasesUpdated() - starting check procedures ...");
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // On OK each purchase is verified and appended to mPurchases; the cache is not cleared
            // here, so earlier entries remain.
            for (Purchase purchase : purchases) {
                // verifies the signature and updates the local cache
                handleBillingPurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // A user cancel is also reported through OnBillingError, mapped to USER_CANCELLED with
            // the current lastID.
            logErrorType(result.getResponseCode(), lastID);

        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            // Every other code goes through the same mapping in logErrorType before the listener
            // gets the raw result below.
            logErrorType(result.getResponseCode(), lastID);
        }

        // Update the UI with purchases, no matter it failure or success.
        mBillingUpdatesListener.OnPurchaseUpdateFinished(purchases, result.getResponseCode(), lastType, lastID);
    }

    /**
     * Verifies the signature of a purchase and stores it locally
     *
     * @param purchases the purchase to handle
     */
    private void handleBillingPurchase(Purchase purchases) {
        // Purchases whose signature fails verification against the static key are logged and
        // dropped, so later consume, acknowledge and state checks do not see them.
        if (!verifyValidSignature(BASE_64_ENCODED_PUBLIC_KEY, purchases.getOriginalJson(),
                purchases.getSignature())) {
            // Don't do anything with this purchase.
            Log.i(TAG, "Got a purchase: " + purchases.getSkus().get(0) + "; but signature is bad. Skipping...");
            return;
        }
        // Only the first SKU of a purchase is logged here and matched by every lookup in this
        // class.
        Log.d(TAG, "Got a verified purchase: " + purchases.getSkus().get(0));
        mPurchases.add(purchases);
    }

    // Query purchases of subscriptions, then of in-app products
    public void queryPurchaseDetails() {
        // Cleared before querying so the cache holds only this refresh's results plus any
        // purchases verified while it runs.
        mPurchases.clear();
        isDoing = true;
        // SUBS runs first; its continuation starts INAPP, and only the INAPP callback clears
        // isDoing and notifies the listener, with the INAPP response code.
        queryPurchasesAsync(BillingClient.SkuType.SUBS, new Runnable() {
            @Override
            public void run() {
                queryPurchasesAsync(BillingClient.SkuType.INAPP, null);
            }
        });
    }

    // Query for query purchases
    private void queryPurchasesAsync(final String billingType,
                                     final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(billingType,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // A failed step caches nothing but still runs its continuation, so
                                // a failed SUBS query does not block the INAPP one.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " + billingResult.getResponseCode());
                                } else if (purchases != null && purchases.size() > 0) {
                                    for (Purchase purchase : purchases)
                                        handleBillingPurchase(purchase);

                                    Log.d(TAG, "storing purchase list locally");
                                }
                                // With a continuation the chain moves on silently; without one
                                // this is the last step and it reports completion.
                                if (executeWhenFinished != null) {
                                    executeWhenFinished.run();
                                } else {
                                    isDoing = false;
                                    Log.d(TAG, "Query purchases ended ...");
                                    mBillingUpdatesListener.OnQueryPurchasesFinished(billingResult.getResponseCode());
                                }
                            }
                        });
            }
        });
    }
    //endregion


    //region Sku API
    // Query details of all APP SKUs and subscription SKUs from billing
    public void querySkuDetails() {
        // With both lists non-empty, SUBS details are fetched first and INAPP in the continuation;
        // otherwise whichever single list is non-empty is queried alone, and with neither nothing
        // happens and isDoing is left as it was.
        if (SUBSCRIPTIONS_SKU != null && SUBSCRIPTIONS_SKU.size() > 0 &&
                IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
            // Cleared before any request, so details of SKUs no longer listed disappear.
            mSkuDetails.clear();
            isDoing = true;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(SUBSCRIPTIONS_SKU).setType(BillingClient.SkuType.SUBS);
            querySkuDetailsAsync(params, BillingClient.SkuType.SUBS, new Runnable() {
                @Override
                public void run() {
                    // Rechecked inside the callback because the static list may change while the
                    // SUBS query is in flight.
                    if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(IN_APP_SKU).setType(BillingClient.SkuType.INAPP);
                        querySkuDetailsAsync(params, BillingClient.SkuType.INAPP, null);
                    }
                }
            });
        } else {
            if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
                mSkuDetails.clear();
                isDoing = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(IN_APP_SKU).setType(BillingClient.SkuType.INAPP);
                querySkuDetailsAsync(params, BillingClient.SkuType.INAPP, null);
            } else if (SUBSCRIPTIONS_SKU != null && SUBSCRIPTIONS_SKU.size() > 0) {
                mSkuDetails.clear();
                isDoing = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(SUBSCRIPTIONS_SKU).setType(BillingClient.SkuType.SUBS);
                querySkuDetailsAsync(params, BillingClient.SkuType.SUBS, null);
            }
        }
    }

    // Query for query sku details
    private void querySkuDetailsAsync(final SkuDetailsParams.Builder params, final String billingType,
                                      final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The params are built only when the request runs, possibly after a reconnect.
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " + billingResult.getResponseCode());
                                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        // Keyed by SKU id. The LinkedHashMap keeps insertion
                                        // order, which getSkuDetails(index) relies on, so SUBS
                                        // entries come before INAPP ones when both types are
                                        // queried.
                                        mSkuDetails.put(skuDetails.getSku(), skuDetails);
                                    }
                                }
                                // The SUBS step of a chain hands over to INAPP without reporting,
                                // even when it returned nothing.
                                if (executeWhenFinished != null) {
                                    executeWhenFinished.run();
                                } else {
                                    // An empty or missing result on the last step goes to
                                    // logErrorType with ID -1, which also clears isDoing;
                                    // OnQuerySkuDetailsFinished is called only when details
                                    // arrived.
                                    if (skuDetailsList == null || skuDetailsList.size() == 0) {
                                        Log.d(TAG, "sku error: sku not found");
                                        logErrorType(billingResult.getResponseCode(), -1);
                                    } else {
                                        Log.d(TAG, "storing sku list locally");
                                        isDoing = false;
                                        mBillingUpdatesListener.OnQuerySkuDetailsFinished(billingResult.getResponseCode());
                                    }
                                }
                            }
                        });
            }
        });
    }
    //endregion

    //region Consumption/Auto-Renewing API
    /**
     * Check and send consume for the token
     */
    public void initiateConsumeFlow(final String skuId, final int ID) {
        // Needs both cached purchases and cached details; otherwise returns without any callback.
        if (mPurchases == null || mPurchases.size() == 0)
            return;

        if (mSkuDetails == null || mSkuDetails.size() <= 0)
            return;

        // The type is taken from the SKU's details, and every cached purchase whose first SKU
        // matches gets its own consume request.
        if (mSkuDetails.containsKey(skuId)) {
            String skuType = mSkuDetails.get(skuId).getType();
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).contentEquals(skuId)) {
                    consumeAsync(purchase.getPurchaseToken(), skuType, ID);
                }
            }
        }
    }

    // Consume an async token from side SKU
    private void consumeAsync(final String purchaseToken, final String SkuType, final int ID) {
        // If this token is already scheduled to be consumed, skip it and release it after 15 seconds
        if (mTokensToBeConsumed == null) {
            // Created lazily on the first consume.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            // A duplicate request is dropped and its token is released after the delay. The
            // no-argument Handler binds to the calling thread's Looper, so this call needs a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTokensToBeConsumed.remove(purchaseToken);
                }
            }, 1000 * 15);
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Recorded before the request so a second call for the same token is caught while this one
        // is in flight.
        mTokensToBeConsumed.add(purchaseToken);

        // lastID and lastType are updated here as well, so a purchase result arriving later is
        // tagged with this consume's ID and type.
        isDoing = true;
        lastID = ID;
        lastType = SkuType;
        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingresult, String purchaseToken) {
                isDoing = false;
                if (billingresult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The token is released only on success; after a failure it stays in the set,
                    // and a new consume of it is skipped until the delayed release from a
                    // duplicate call.
                    mTokensToBeConsumed.remove(purchaseToken);
                    mBillingUpdatesListener.OnConsumeFinished(purchaseToken, billingresult.getResponseCode(), SkuType, ID);
                } else {
                    // Failures go to OnBillingError with the caller's ID, and OnConsumeFinished is
                    // not called.
                    logErrorType(billingresult.getResponseCode(), ID);
                }
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }
    //endregion

    //region History API
    /**
     * Query the purchase history of in-app products, then of subscriptions
     */
    public void queryHistoryPurchases() {
        // Cleared first, then INAPP records followed by SUBS records are appended in that order.
        mHistoryRecords.clear();
        isDoing = true;
        queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new Runnable() {
            @Override
            public void run() {
                // SUBS history is requested only if the feature is supported.
                if (areSubscriptionsSupported())
                    queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, null);
            }
        });
    }

    // Query for query purchases history async
    private void queryPurchaseHistoryAsync(final String skuType,
                                           final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(
                        skuType,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
                                // A null list with an OK code is treated as a failure.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesHistoryList != null) {
                                    mHistoryRecords.addAll(purchasesHistoryList);
                                    if (executeWhenFinished != null) {
                                        // The continuation runs only after success, so an INAPP
                                        // failure stops the chain before SUBS.
                                        executeWhenFinished.run();
                                    }
                                } else {
                                    // On failure of the INAPP step only OnBillingError is sent; on
                                    // failure of the final step OnQueryHistoryFinished follows as
                                    // well.
                                    isDoing = false;
                                    Log.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                                    logErrorType(billingResult.getResponseCode(), -1);
                                }
                                // Only the last step of the chain notifies the listener, whether
                                // it succeeded or failed.
                                if (executeWhenFinished == null) {
                                    isDoing = false;
                                    mBillingUpdatesListener.OnQueryHistoryFinished(billingResult.getResponseCode());
                                }
                            }
                        }
                );
            }
        });
    }
    //endregion

    //region Acknowledge
    /**
     * Check and send acknowledge for the token
     */
    public void initiateAcknowledgeFlow(String skuId, int ID) {
        // Needs both caches; otherwise returns without any callback.
        if (mPurchases == null || mPurchases.size() <= 0 ||
                mSkuDetails == null || mSkuDetails.size() <= 0)
            return;

        // An unknown SKU is reported as code 100, which logErrorType maps to ERROR_BASE, sent with
        // ID -1 rather than the caller's ID.
        if (!mSkuDetails.containsKey(skuId)) {
            logErrorType(100, -1);
            return;
        }

        String skuType = mSkuDetails.get(skuId).getType();
        String token = null;
        boolean isAck = false;

        // Get token & status
        for (Purchase purchase : mPurchases) {
            // Only the first cached purchase whose first SKU matches is used for the token and
            // acknowledged state.
            if (purchase != null && purchase.getSkus().get(0).contentEquals(skuId)) {
                token = purchase.getPurchaseToken();
                isAck = purchase.isAcknowledged();
                break;
            }
        }

        // Already-acknowledged purchases are skipped with no callback.
        if (!isAck)
            acknowledgeAsync(token, skuType, ID);
    }

    // Acknowledge an async token from side SKU
    private void acknowledgeAsync(final String token, final String SkuType, final int ID) {
        // Unlike consume, a duplicate token is skipped with no delayed release, so it stays
        // blocked until the earlier acknowledgement succeeds.
        if (mTokensToBeAcknowledged == null) {
            mTokensToBeAcknowledged = new HashSet<>();
        } else if (mTokensToBeAcknowledged.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeAcknowledged.add(token);

        isDoing = true;
        lastID = ID;
        lastType = SkuType;

        final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Busy state ends when the library answers, whatever the result.
                isDoing = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mTokensToBeAcknowledged.remove(token);
                } else {
                    // A failure is reported with ID -1, and OnAcknowledgeFinished below follows
                    // with the caller's ID, so failures produce two callbacks.
                    logErrorType(billingResult.getResponseCode(), -1);
                }
                mBillingUpdatesListener.OnAcknowledgeFinished(token, billingResult.getResponseCode(), SkuType, ID);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(token)
                                .build();
                mBillingClient.acknowledgePurchase(params, listener);
            }
        });
    }
    //endregion

    //region SKU Price upgrade
    /**
     * Launch the price change confirmation flow for a subscription
     */
    public void initiateUpdatePrice(Activity activity, String skuId, final int ID) {
        // Needs the SKU in the details cache; otherwise nothing happens. The flow is launched
        // directly on the client rather than through executeServiceRequest, and isDoing is not
        // changed.
        if (mSkuDetails.size() > 0 && mSkuDetails.containsKey(skuId)) {
            lastID = ID;
            lastType = BillingClient.SkuType.SUBS;
            SkuDetails details = mSkuDetails.get(skuId);

            PriceChangeFlowParams parameter = PriceChangeFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();

            // Generating Price Change Confirmation listener
            final PriceChangeConfirmationListener listener = new PriceChangeConfirmationListener() {
                @Override
                public void onPriceChangeConfirmationResult(BillingResult billingresult) {

                    if (billingresult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    } else {
                    }
                    // Every result, OK or not, is forwarded with the caller's ID.
                    mBillingUpdatesListener.OnSubsPriceChangeFinished(billingresult.getResponseCode(), ID);
                }
            };

            mBillingClient.launchPriceChangeConfirmationFlow(activity, parameter, listener);
        }
    }
    //endregion

    //region Upgrade API

    /**
     * Update Subscription SKU member
     *
     * @param activity      caller activity
     * @param skuOldId      origin sku to upgrade from
     * @param skuNewId      new sku to upgrade to
     * @param proration     proration mode
     */
    public void initiateUpDowngradeFlow(final Activity activity, final String skuOldId,
                                        final String skuNewId, final int proration, final int ID) {
        // Needs the new SKU's details and a cached purchase of the old SKU; each matching
        // purchase's token starts its own replace flow.
        if (mSkuDetails.containsKey(skuNewId)) {
            lastID = ID;
            // Set here because the overload below does not set them, and the flow's result arrives
            // in onPurchasesUpdated tagged with these values.
            lastType = BillingClient.SkuType.SUBS;
            SkuDetails details = mSkuDetails.get(skuNewId);

            if (mPurchases != null && mPurchases.size() > 0) {
                for (Purchase purchase : mPurchases) {
                    if (purchase != null && purchase.getSkus().get(0).contentEquals(skuOldId)) {
                        initiateUpDowngradeFlow(activity, skuOldId, purchase.getPurchaseToken(), details, proration);
                    }
                }
            }
        }
    }

    public void initiateUpDowngradeFlow(final Activity activity, final String oldSku, final String purchaseToken,
                                        final SkuDetails details, final int proration) {
        // Gated on subscription support; the outcome arrives through onPurchasesUpdated with
        // whatever lastID and lastType currently hold.
        if (areSubscriptionsSupported()) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Launching in-app purchase flow.");
                    // The old purchase token identifies the subscription being replaced; proration
                    // is passed to the library as a ProrationMode int without checking.
                    BillingFlowParams.SubscriptionUpdateParams.Builder params =
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(purchaseToken)
                                    .setReplaceSkusProrationMode(proration);

                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSubscriptionUpdateParams(params.build())
                                    .setSkuDetails(details)
                                    .build();

                    mBillingClient.launchBillingFlow(activity, purchaseParams);
                }
            });
        }
    }
    //endregion

    //region Connection API
    /**
     * Start a connection to the billing service and run the given task once it succeeds
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call starts a new connection attempt on the same client, with its own listener and
        // on-success task.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // The task runs only on OK; with any other code it is dropped with no retry or
                // error callback, though the code is still stored.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Holds the latest setup response code, BILLING_MANAGER_NOT_INITIALIZED before the
                // first setup result.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; the next executeServiceRequest reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    // Execute service request
    private void executeServiceRequest(Runnable runnable) {
        // Relies on the locally tracked flag rather than the client's own state; when it is false
        // the request becomes the on-success task of a new connection, so it runs after a
        // successful setup or not at all.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    // Verify valid signature for the token
    private boolean verifyValidSignature(String base64Key, String signedData, String signature) {
        // Delegates to Security with the key from the constructor; the result decides whether
        // handleBillingPurchase caches a purchase.
        return Security.verifyPurchase(base64Key, signedData, signature);
    }

    // check subscriptions function
    public void checkSubscriptions() {
        // Needs both caches; otherwise the previous subscription list is kept unchanged.
        if (mSkuDetails != null && mSkuDetails.size() > 0
                && mPurchases != null && mPurchases.size() > 0) {
            if (mSubscriptions == null) {
                mSubscriptions = new ArrayList<>();
            } else {
                mSubscriptions.clear();
            }

            // The anonymous Runnable is run at once on the calling thread, so the rebuild finishes
            // before this method returns.
            new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, SkuDetails> item : mSkuDetails.entrySet()) {
                        SkuDetails skuDetails = item.getValue();

                        if (skuDetails.getType().contentEquals(BillingClient.SkuType.SUBS)) {
                            for (Purchase purchase : mPurchases) {

                                // A subscription is recorded for each purchased and acknowledged
                                // purchase whose first SKU matches a SUBS detail entry; pending or
                                // unacknowledged ones are left out.
                                if (purchase.getSkus().get(0).contentEquals(skuDetails.getSku())
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                        && purchase.isAcknowledged()) {
                                    Subscription subscription = new Subscription();
                                    subscription.ProductId = skuDetails.getSku();
                                    subscription.OrderId = purchase.getOrderId();
                                    subscription.Token = purchase.getPurchaseToken();
                                    subscription.nPurchaseTime = purchase.getPurchaseTime();
                                    // Example: purchase time T with free-trial period P7D gives T
                                    // plus 7 days, truncated to the hour by computeValidTime.
                                    subscription.ExpireFreeTrialPeriod = parseDuration(subscription.nPurchaseTime,
                                            skuDetails.getFreeTrialPeriod());
                                    subscription.ExpireSubscriptionPeriod = parseDuration(subscription.nPurchaseTime,
                                            skuDetails.getSubscriptionPeriod());
                                    mSubscriptions.add(subscription);
                                }
                            }
                        }
                    }
                }
            }.run();
        }
    }
    //endregion

    //region Error API
    private void logErrorType(int errorCode, int ID) {
        // Maps a library response code, or the local codes 17 and 100, to the code and message
        // sent through OnBillingError, and clears isDoing so any reported error also ends the busy
        // state.
        String error = "";
        int errorBar = 0;
        isDoing = false;
        switch (errorCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                errorBar = REMOTE_EXCEPTION;
                error = "Billing service disconnected.";
                Log.d(TAG, "Billing service disconnected.");
            }
            break;
            // An OK code also reaches the listener, with errorBar left at 0; querySkuDetailsAsync
            // can send it when an OK query returns no details.
            case BillingClient.BillingResponseCode.OK: {
                error = "Setup successful!";
                Log.d(TAG, "Setup successful!");
            }
            break;
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                errorBar = USER_CANCELLED;
                error = "User has cancelled Purchase!";
                Log.d(TAG, "User has cancelled Purchase!");
            }
            break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                errorBar = SEND_INTENT_FAILED;
                error = "Billing error, no Internet.";
                Log.d(TAG, "Billing error, no Internet.");
            }
            break;
            // BILLING_UNAVAILABLE and DEVELOPER_ERROR share one branch and are both reported as
            // BILLING_UNAVAILABLE.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                errorBar = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                error = "Billing unavailable. Make sure your Google Play app is setup correctly";
                Log.d(TAG, "Billing unavailable. Make sure your Google Play app is setup correctly");
            }
            break;
            // ITEM_UNAVAILABLE, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED and 17 pass through unchanged,
            // while the other cases map to offsets below ERROR_BASE or to ERROR_BASE itself.
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                errorBar = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                error = "Product is not available for purchase";
                Log.d(TAG, "Product is not available for purchase");
            }
            break;
            case BillingClient.BillingResponseCode.ERROR: {
                errorBar = UNKNOWN_PURCHASE_RESPONSE;
                error = "Fatal error during flow process action";
                Log.d(TAG, "Fatal error during flow process action");
            }
            break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                errorBar = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                error = "Failure to purchase since item is already owned";
                Log.d(TAG, "Failure to purchase since item is already owned");
            }
            break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                errorBar = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                error = "Failure to consume since item is not owned.";
                Log.d(TAG, "Failure to consume since item is not owned.");
            }
            break;
            case 17: {
                errorBar = 17;
                error = "No Purchase available or pending.";
                Log.d(TAG, "No Purchase available or pending.");
            }
            break;
            // Reported when the requested SKU is not in the loaded details
            case 100: {
                // Code 100 is sent by initiateAcknowledgeFlow when the requested SKU is not in the
                // details cache.
                errorBar = ERROR_BASE;
                error = "Read inventory or sku details first.";
                Log.d(TAG, "Read inventory or sku details first.");
            }
            break;
            // Any code not listed above, such as FEATURE_NOT_SUPPORTED or SERVICE_TIMEOUT, is
            // reported as ERROR_BASE with this generic message.
            default: {
                errorBar = ERROR_BASE;
                error = "Billing unavailable. Please check your device.";
                Log.d(TAG, "Billing unavailable. Please check your device.");
            }
            break;
        }

        mBillingUpdatesListener.OnBillingError(errorBar, error, ID);
    }
    //endregion

    public Context getContext() {
        // Derived from the activity on each call rather than from the stored mContext.
        return mActivity.getApplicationContext();
    }

    /**
     * Clean resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the reference dropped only when the client reports ready;
        // afterwards isReady and isBusy return false.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * True when any cached purchase of the product is in the PURCHASED state; pending purchases do
     * not count.
     */
    public boolean hasPurchased(String product) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(product)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any cached purchase of the product is in a state other than PURCHASED, for example
     * PENDING; the check looks only at the purchase state.
     */
    public boolean hasRefunded(String product) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(product)
                        && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for a purchased item that is no longer auto-renewing, checked on each cached purchase
     * of the product.
     */
    public boolean hasCanceled(String product) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(product)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAutoRenewing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the cache is non-empty and holds no purchase of the product; an empty cache
     * gives false, and a cached match gives false.
     */
    public boolean hasConsumed(String product) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(product)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when any cached purchase of the product has been acknowledged, whatever its purchase
     * state.
     */
    public boolean hasAcknowledged(String product) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(product)
                        && purchase.isAcknowledged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while a recorded subscription's free-trial end time is still in the future; requires
     * checkSubscriptions to have run first.
     */
    public boolean isPeriodGrace(String product) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(product)) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    if (Long.valueOf(subscription.ExpireFreeTrialPeriod) > currentTime) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when a recorded subscription ends before now plus the given number of days, which
     * includes one that has already ended.
     */
    public boolean isPeriodEnding(String product, long days) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(product)) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    currentTime += days * 24L * 60L * 60L * 1000L;// Days in milliseconds
                    // Example: days = 3 adds 3 × 86,400,000 = 259,200,000 ms to now, so a period
                    // ending within the next three days returns true.
                    if (Long.valueOf(subscription.ExpireSubscriptionPeriod) <= currentTime) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the end time string of the first matching subscription, or an empty string when none
     * is recorded.
     */
    public String getSubscriptionExpireEndingTime(String product) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(product)) {
                    return subscription.ExpireSubscriptionPeriod;
                }
            }
        }
        return "";
    }

    /**
     * Same lookup as above for the free-trial end time.
     */
    public String getSubscriptionExpireFreeTrialTime(String product) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(product)) {
                    return subscription.ExpireFreeTrialPeriod;
                }
            }
        }
        return "";
    }

    /**
     * Index of the first cached purchase whose first SKU equals the product; 0 when no purchase
     * matches.
     */
    public int getIndexfromIDs(String ProductId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(ProductId)) {
                    return mPurchases.indexOf(purchase);
                }
            }
        }
        return 0;
    }

    /**
     * Walks the LinkedHashMap in insertion order to the index-th entry; a negative or too-large
     * index gives null.
     */
    public SkuDetails getSkuDetails(int index) {
        if (mSkuDetails == null || index < 0 || index >= mSkuDetails.size())
            return null;

        int i = 0;
        for (Map.Entry<String, SkuDetails> entry : mSkuDetails.entrySet()) {
            if (index == i) {
                return entry.getValue();
            }
            i++;
        }
        return null;
    }

    /**
     * Count of cached SKU details, the upper bound for getSkuDetails indexes.
     */
    public int getInventorySize() {
        if (mSkuDetails != null)
            return mSkuDetails.size();
        return 0;
    }

    /**
     * Bounds-checked, linear walk to the index-th cached purchase; out-of-range indexes give null.
     */
    public Purchase getPurchaseDetails(int index) {
        if (mPurchases == null || index < 0 || index >= mPurchases.size())
            return null;

        int i = 0;
        for (Purchase entry : mPurchases) {
            if (index == i) {
                return entry;
            }
            i++;
        }
        return null;
    }

    /**
     * Count of cached purchases, the upper bound for getPurchaseDetails indexes.
     */
    public int getPurchaseSize() {
        if (mPurchases != null)
            return mPurchases.size();
        return 0;
    }

    /**
     * Bounds-checked, linear walk to the index-th history record; out-of-range indexes give null.
     */
    public PurchaseHistoryRecord getPurchaseHistoryDetails(int index) {
        if (mHistoryRecords == null || index < 0 || index >= mHistoryRecords.size())
            return null;

        int i = 0;
        for (PurchaseHistoryRecord item : mHistoryRecords) {
            if (index == i) {
                return item;
            }
            i++;
        }
        return null;
    }

    /**
     * Count of cached history records, the upper bound for getPurchaseHistoryDetails indexes.
     */
    public int getPurchaseHistorySize() {
        if (mHistoryRecords != null)
            return mHistoryRecords.size();
        return 0;
    }

    // Compute remaining time with period value -> long time
    private static final String REGEX = "^P((\\d)*Y)?((\\d)*M)?((\\d)*W)?((\\d)*D)?";

    /**
     * Adds the year, month, week and day parts of an ISO 8601 period to a start time and returns
     * the result as decimal epoch milliseconds. Example: P1M applied to 15 Jan 10:30 gives 15 Feb
     * 10:00 in the device's time zone, since each step truncates to the hour.
     */
    private String parseDuration(long currentTime, String duration) {
        long result = currentTime;

        // The pattern is anchored with ^, so find can succeed only once at the start; time parts
        // after a T are not matched and are ignored.
        final Matcher m = Pattern.compile(REGEX).matcher(duration);
        while (m.find()) {
            if (m.group(1) != null) {
                // Each part is applied in its own computeValidTime call, in year, month, week, day
                // order.
                result = computeValidTime(result, Integer.valueOf(m.group(2)), 0, 0);
            }
            if (m.group(3) != null) {
                result = computeValidTime(result, 0, Integer.valueOf(m.group(4)), 0);
            }
            if (m.group(5) != null) {
                // Weeks are turned into days, so P1W adds 1 × 7 = 7 days.
                result = computeValidTime(result, 0, 0, Integer.valueOf(m.group(6)) * 7);
            }
            if (m.group(7) != null) {
                result = computeValidTime(result, 0, 0, Integer.valueOf(m.group(8)));
            }
        }
        return String.valueOf(result);
    }

    /**
     * Calendar.getInstance uses the default time zone and locale. add keeps dates valid at month
     * ends, so 31 Jan plus one month gives the last day of February.
     */
    private long computeValidTime(long currentTime, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime);
        // Minutes, seconds and milliseconds are reset
        c.add(Calendar.YEAR, year);
        // Fields are added from largest to smallest, so a year step lands before the month and day
        // steps are applied.
        c.add(Calendar.MONTH, month);
        c.add(Calendar.DATE, day);
        c.add(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
