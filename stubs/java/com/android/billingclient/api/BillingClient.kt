// Stand-in for Google Play Billing (version 4, with SkuDetails; a billing service, not rebuilt
// here). It connects at once and answers unpaid: no purchases are made, and launchBillingFlow
// buys nothing. Only tests may set `paid`, and then a purchase is made and reported to the
// listener. The purchases are kept for the life of the process, as the store keeps them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val mListener: PurchasesUpdatedListener?) {

  object BillingResponseCode {
    const val OK = 0
    const val BILLING_UNAVAILABLE = 3
  }

  object SkuType {
    const val INAPP = "inapp"
  }

  class Builder internal constructor() {
    private var mListener: PurchasesUpdatedListener? = null
    fun enablePendingPurchases() = this
    fun setListener(listener: PurchasesUpdatedListener) = apply { mListener = listener }
    fun build() = BillingClient(mListener)
  }

  companion object {
    var paid = false
    val purchases = mutableListOf<Purchase>()
    private var sPurchaseCount = 0
    private val OK = BillingResult(BillingResponseCode.OK, "")

    fun newBuilder(context: Context) = Builder()
  }

  var isReady = false
    private set

  /**
   * Connects at once and always reports OK, whereas the real client binds to the Play Store
   * service asynchronously and can fail or disconnect.
   */
  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    listener.onBillingSetupFinished(OK)
  }

  /**
   * Every product gets the fixed price $0.99 and skuType is ignored, whereas the real query
   * returns the store's details.
   */
  fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
    listener.onSkuDetailsResponse(OK, params.skusList.map { SkuDetails(it, "$0.99") })

  fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
    listener.onQueryPurchasesResponse(OK, purchases.toList())

  /**
   * No purchase screen is shown. With paid set, the purchase is made and reported before this
   * returns; the real call shows the Play purchase UI and reports later through the listener.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    if (!paid) return BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Nothing can be bought here")
    val purchase = Purchase(params.skuDetails.sku, "token" + ++sPurchaseCount)
    purchases.add(purchase)
    mListener?.onPurchasesUpdated(OK, listOf(purchase))
    return OK
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
    listener.onAcknowledgePurchaseResponse(OK)
  }

  fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
    purchases.removeAll { it.purchaseToken == params.purchaseToken }
    listener.onConsumeResponse(OK, params.purchaseToken)
  }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class SkuDetails(val sku: String, val price: String)

class Purchase(sku: String, val purchaseToken: String) {
  object PurchaseState {
    const val PURCHASED = 1
  }

  val skus = arrayListOf(sku)
  val purchaseState = PurchaseState.PURCHASED
  var isAcknowledged = false
    internal set
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
  class Builder internal constructor() {
    private var mSkus = emptyList<String>()
    private var mType = BillingClient.SkuType.INAPP
    fun setSkusList(skus: List<String>) = apply { mSkus = skus }
    fun setType(type: String) = apply { mType = type }
    fun build() = SkuDetailsParams(mSkus, mType)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
  class Builder internal constructor() {
    private var mSkuDetails: SkuDetails? = null
    fun setSkuDetails(skuDetails: SkuDetails) = apply { mSkuDetails = skuDetails }
    fun build() = BillingFlowParams(mSkuDetails!!)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
  companion object {
    fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
  }
}

class ConsumeParams private constructor(val purchaseToken: String) {
  companion object {
    fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
  }
}

class PurchaseTokenParamsBuilder<T> internal constructor(private val mBuild: (String) -> T) {
  private var mToken = ""
  fun setPurchaseToken(token: String) = apply { mToken = token }
  fun build() = mBuild(mToken)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)
  fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
  fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
  fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
