/*
 * Wraps the Play Billing client in one shared object for buying and checking one-off in-app
 * products, mainly the ad-removal item. getInstance must run first: it stores the activity as the
 * BillingListener, connects, and then caches the product details that showBuyPrompt and the cached
 * price path need. Every public entry either runs through connectToBillingService, so its work
 * waits until a connection is ready, or uses the client directly and does nothing while no client
 * exists. Results come back asynchronously through the listener interfaces, never as return
 * values.
 */
package com.pellafen.shared

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Helper class for handling in-app purchases.
 */
object BillingHelper {

    private const val TAG = "BillingHelper"

    /**
     * Filled only by queryForInAppProductDetails on a successful query and kept until the next
     * success; null means buying is refused and prices are fetched live.
     */
    private var mSkuDetailsList: List<SkuDetails>? = null
    /**
     * Created lazily once and reused for the life of the process, so it stays bound to the first
     * activity passed in.
     */
    private var mBillingClient: BillingClient? = null

    /**
     * The activity given to getInstance; each new getInstance call replaces it.
     */
    private var mCallback: BillingListener? = null

    /**
     * Any purchase update, from any flow, re-checks the ad-removal ownership before passing the
     * raw list, which may be null, to the callback.
     */
    private fun getBillingClient(activity: Activity): BillingClient {
        return BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { _, purchases ->
                    checkAdvertisingDisabled(activity)
                    if (mCallback != null) {
                        mCallback!!.handlePurchases(purchases)
                    }
                }
                .build()
    }

    fun consumePurchase(consumePurchaseParams: ConsumeParams) {
        mBillingClient?.consumeAsync(consumePurchaseParams) { _, _ ->
            Log.d(TAG, "ConsumeResponseListener was called.")
        }
    }

    fun acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams) {
        mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
            Log.d(TAG, "AcknowledgePurchaseResponseListener was called.")
        }
    }

    /**
     * Throws ClassCastException if the activity does not implement BillingListener; the product
     * query runs only once the connection reports OK.
     */
    fun getInstance(activity: Activity): BillingHelper {
        mCallback = activity as BillingListener
        connectToBillingService(activity) { queryForInAppProductDetails(activity) }
        return this
    }

    /**
     * When already connected, the callback is told billing is available and function runs at once.
     * When not, function runs only after setup succeeds; on a failed setup it is dropped and
     * nothing is retried.
     */
    private fun connectToBillingService(activity: Activity, function: () -> Unit) {
        if (mBillingClient == null) {
            Log.d(TAG, "Creating BillingClient...")
            mBillingClient = getBillingClient(activity)
        }
        // Also true after a lost connection is false again, so the next call through here
        // reconnects.
        if (mBillingClient!!.isReady) {
            Log.d(TAG, "Billing already available.")
            if (mCallback != null) {
                mCallback!!.setBillingAvailable(true)
            }
            function.invoke()
        } else {
            Log.d(TAG, "Connecting to Google Play billing service...")
            mBillingClient!!.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            // The billing client is ready. You can query purchases
                            // and in-app products.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Billing is available.")
                                if (mCallback != null) {
                                    mCallback!!.setBillingAvailable(true)
                                }
                                // Refreshes the ad state on every fresh connection; the nested
                                // call finds the client ready and runs straight away.
                                checkAdvertisingDisabled(activity)
                                function.invoke()
                            } else {
                                Log.e(TAG, "Connecting failed: ${billingResult.debugMessage}")
                            }
                        }

                        override fun onBillingServiceDisconnected() {
                            // Try to restart the connection on the next request to
                            // Google Play by calling the startConnection() method.
                            Log.e(TAG, "The connection to the billing service was lost.")
                            if (mCallback != null) {
                                mCallback!!.setBillingAvailable(false)
                            }
                        }
                    }
            )
        }
    }

    /**
     * Passes the purchase result for the ad-removal ID to the callback, so ads switch off or back
     * on to match the account's current purchases.
     */
    fun checkAdvertisingDisabled(activity: Activity) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        isItemPurchasedAsync(activity, skuId, object : ItemPurchaseListener {
            override fun onPurchaseResponseReceived(isPurchased: Boolean) {
                if (mCallback != null) {
                    mCallback!!.setAdvertisingDisabled(isPurchased)
                }
            }
        })
    }

    /**
     * Throws ClassCastException unless the activity is an AdsActivity; its product IDs decide
     * which items showBuyPrompt can later launch.
     */
    internal fun queryForInAppProductDetails(activity: Activity) {
        // Query for products available to buy
        val queryForProductsAvailableToBuyParams = SkuDetailsParams.newBuilder()
                .setSkusList((activity as AdsActivity).getProductIdList())
                .setType(BillingClient.SkuType.INAPP)
                .build()

        mBillingClient?.querySkuDetailsAsync(queryForProductsAvailableToBuyParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null) {
                Log.d(TAG, "Successfully retrieved SKU details from billing service.")
                mSkuDetailsList = skuDetailsList
            } else {
                Log.e(TAG, "Failed to get SKU details from billing service.")
            }
        }
    }

    fun getAdRemovalPrice(activity: Activity, listener: PriceListener) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        getIapPrice(listener, skuId)
    }

    /**
     * Uses the cache only when it is non-empty and useCachedValue is true. If the cache holds
     * products but none matches skuId, an empty price is delivered rather than a fresh query; on a
     * failed live query, or with no client, the listener is never called.
     */
    fun getIapPrice(listener: PriceListener, skuId: String, useCachedValue: Boolean = true) {
        if (mSkuDetailsList != null && mSkuDetailsList!!.isNotEmpty() && useCachedValue) {
            Log.d(TAG, "Retrieved sku price from cached value")
            Log.e(TAG, "mSkuDetailsList=" + mSkuDetailsList)
            val itemOfInterest: SkuDetails? = mSkuDetailsList!!.firstOrNull { skuDetails -> skuDetails.sku == skuId }
            val price: String = itemOfInterest?.price ?: ""
            listener.onPriceReceived(price)
        } else {
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf(skuId))
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            // Asks for just this one ID, so a successful reply normally holds at most the one
            // matching item.
            mBillingClient?.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    Log.d(TAG, "Successfully retrieved SKU price from billing service.")
                    Log.e(TAG, "skuDetailsList=" + skuDetailsList)
                    val itemOfInterest: SkuDetails? = skuDetailsList.firstOrNull { skuDetails -> skuDetails.sku == skuId }
                    val price: String = itemOfInterest?.price ?: ""
                    listener.onPriceReceived(price)
                } else {
                    Log.e(TAG, "SKU list empty, or failed to get price from billing service.")
                }
            }
        }
    }

    /**
     * Runs after connecting, so with a failed setup the listener is never called. For example, a
     * purchase of skuId still in the PENDING state yields false until it becomes PURCHASED.
     */
    fun isItemPurchasedAsync(activity: Activity, skuId: String, listener: ItemPurchaseListener) {
        connectToBillingService(activity) {
            val purchasesResponseListener = PurchasesResponseListener { _, purchases ->
                Log.e(TAG, "purchasesList=" + purchases)
                val itemAlreadyPurchased: Boolean = purchases.any {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.contains(skuId)
                }

                listener.onPurchaseResponseReceived(itemAlreadyPurchased)
                if (itemAlreadyPurchased) {
                    Log.d(TAG, "Already purchased: $skuId")
                } else {
                    Log.e(TAG, "Not yet purchased or billing unavailable for: $skuId")
                }
            }
            mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener)
        }
    }

    fun startAdRemovalIap(activity: Activity) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        startBuy(activity, skuId)
    }

    /**
     * Connects first so the buy dialog is never launched on a client that is not ready.
     */
    fun startBuy(activity: Activity, skuId: String) {
        connectToBillingService(activity) { showBuyPrompt(activity, skuId) }
    }

    /**
     * Needs the cached details from getInstance; if the cache is missing, or lacks skuId because
     * the activity's product list omits it, the user sees the launch-failed toast and no flow
     * starts.
     */
    internal fun showBuyPrompt(activity: Activity, skuId: String) {
        if (mSkuDetailsList == null) {
            Log.e(TAG, "SKU details unavailable")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
            return
        }

        val itemOfInterest: SkuDetails = mSkuDetailsList!!
                .firstOrNull { skuDetails -> skuDetails.sku == skuId } ?: run {
            Log.e(TAG, "No matching SKU found for skuId=$skuId. Is getProductIdList() override missing?")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
            return
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(itemOfInterest)
                .build()

        val responseCode = mBillingClient?.launchBillingFlow(activity, billingFlowParams)
        // A null result means no client exists; either case gets the same toast.
        if (responseCode == null || responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing flow not launched. responseCode=${responseCode?.debugMessage}")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Receives true only for a completed purchase of the requested ID.
     */
    interface ItemPurchaseListener {
        fun onPurchaseResponseReceived(isPurchased: Boolean)
    }

    interface PriceListener {
        fun onPriceReceived(price: String)
    }

    /**
     * Implemented by the activity passed to getInstance; all three methods may be called from
     * billing callbacks at any time after connecting.
     */
    interface BillingListener {
        fun handlePurchases(purchases: List<Purchase>?)
        fun setBillingAvailable(available: Boolean)
        fun setAdvertisingDisabled(disabled: Boolean)
    }
}
