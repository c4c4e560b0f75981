package com.pellafen.shared

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase

/**
 * An activity that connects billing and keeps whether billing is available and whether ads are
 * disabled, that is, whether ad removal was bought.
 */
open class AdsActivity : AppCompatActivity(), BillingHelper.BillingListener {

  companion object {
    /** Null until billing answers. */
    var mIsAdvertisingDisabled: Boolean? = null
    var mIsBillingAvailable: Boolean? = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    BillingHelper.getInstance(this)
  }

  /** The in-app products that the app sells. */
  open fun getProductIdList(): List<String> = listOf(getString(R.string.disable_ads_sku_id))

  /** The id of the ad view, 0 where the screen shows no ad. */
  open fun getAdViewResourceId(): Int = 0

  override fun setBillingAvailable(available: Boolean) {
    mIsBillingAvailable = available
  }

  /** Ads may have been turned off on another screen while this one was paused. */
  override fun onResume() {
    super.onResume()
    hideAdViewIfAdvertisingDisabled()
  }

  override fun setAdvertisingDisabled(disabled: Boolean) {
    mIsAdvertisingDisabled = disabled
    hideAdViewIfAdvertisingDisabled()
  }

  private fun hideAdViewIfAdvertisingDisabled() {
    if (mIsAdvertisingDisabled == true) {
      findViewById<View>(getAdViewResourceId())?.visibility = View.GONE
    }
  }

  override fun handlePurchases(purchases: List<Purchase>?) {
    purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }?.forEach {
      BillingHelper.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build())
    }
  }

  /** The remove-ads option's onClick. */
  fun onRemoveAdsClick(view: View) {
    BillingHelper.startAdRemovalIap(this)
  }
}
