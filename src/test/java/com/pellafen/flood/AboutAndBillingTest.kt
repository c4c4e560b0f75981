/*
 * Tests the About screen and buying ad removal, each test starting from AppTest's fresh process
 * with nothing paid and no purchases. While BillingClient.paid is false a purchase attempt must
 * fail with a toast and leave ads on. With it true, the purchase is acknowledged and the paused
 * main screen hides its banner on resume. The banner stays off after restartProcess, because the
 * purchase list outlives that reset. The last test drives BillingHelper directly: price, purchase,
 * consume, and then an ownership query.
 */
package com.pellafen.flood

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.pellafen.shared.AdsActivity
import com.pellafen.shared.BillingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutAndBillingTest : AppTest() {

  /**
   * Only VISIBLE counts as shown, so INVISIBLE and GONE both give false; a missing view throws
   * instead of giving false.
   */
  private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

  @Test
  fun aboutShowsTheVersionAndOptionsAndNothingIsBoughtUnpaid() {
    val about = openAbout()
    assertEquals("1.12.0", about.findViewById<TextView>(R.id.versionTextView).text)
    assertTrue(shown(about, R.id.remove_ads))
    assertTrue(shown(about, R.id.adSettingsView))

    // With paid false the billing flow answers BILLING_UNAVAILABLE, which the app reports as this
    // toast; false rather than null for mIsAdvertisingDisabled proves billing did answer the
    // purchase query.
    about.findViewById<View>(R.id.remove_ads).performClick()
    assertEquals(about.getString(R.string.error_billing_flow_launch_failed), ShadowToast.getTextOfLatestToast())
    assertTrue(BillingClient.purchases.isEmpty())
    assertEquals(false, AdsActivity.mIsAdvertisingDisabled)
  }

  @Test
  fun adSettingsOpensTheConsentForm() {
    openAbout().findViewById<View>(R.id.adSettingsView).performClick()
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
  }

  @Test
  fun boughtAdRemovalIsAcknowledgedAndTurnsAdsOffForGood() {
    // Set before launch so the purchase clicked below goes through.
    BillingClient.paid = true
    val main = launchController()
    assertTrue(shown(main.get(), R.id.adView))
    // Pausing first means the banner can only be hidden by onResume, which the resume below
    // exercises.
    main.pause()
    openAbout(main.get()).findViewById<View>(R.id.remove_ads).performClick()
    // single() requires exactly one purchase, and handlePurchases must have acknowledged it.
    assertTrue(BillingClient.purchases.single().isAcknowledged)
    assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
    assertFalse(shown(main.resume().get(), R.id.adView))
    assertFalse(shown(openAbout(main.get()), R.id.remove_ads))

    // restartProcess clears the static flags and BillingHelper's cached client but not
    // BillingClient.purchases, so the new launch must learn of the purchase from the store query.
    restartProcess()
    val next = launch()
    assertFalse(shown(next, R.id.adView))
    assertFalse(shown(openAbout(next), R.id.remove_ads))
  }

  @Test
  fun billingHelperGivesThePriceAndConsumesAPurchase() {
    BillingClient.paid = true
    val activity = launch()
    var received = ""
    BillingHelper.getAdRemovalPrice(activity, object : BillingHelper.PriceListener {
      override fun onPriceReceived(price: String) { received = price }
    })
    // Asserted right after the call, so this relies on the price listener having run before
    // getAdRemovalPrice returns.
    assertEquals("$0.99", received)
    BillingHelper.startAdRemovalIap(activity)
    // Consuming removes the purchase from the store list, so the ownership query below must report
    // false.
    BillingHelper.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(BillingClient.purchases.single().purchaseToken).build())
    // Starts as null so a callback that never runs fails the assertion instead of passing it.
    var purchased: Boolean? = null
    BillingHelper.isItemPurchasedAsync(activity, activity.getString(R.string.disable_ads_sku_id), object : BillingHelper.ItemPurchaseListener {
      override fun onPurchaseResponseReceived(isPurchased: Boolean) { purchased = isPurchased }
    })
    assertEquals(false, purchased)
  }
}
