package com.pellafen.shared

import android.os.Bundle
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/** An [AdsActivity] that shows a banner ad unless advertising is disabled, and asks for consent. */
open class AdmobAdsActivity : AdsActivity() {

  companion object {
    private const val TAG = "AdmobAdsActivity"
  }

  private lateinit var mConsentInformation: ConsentInformation

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mConsentInformation = UserMessagingPlatform.getConsentInformation(this)
    mConsentInformation.requestConsentInfoUpdate(this, ConsentRequestParameters.Builder().build(),
      { Log.d(TAG, "Consent information updated.") },
      { error -> Log.e(TAG, "Consent information update failed: ${error.message}") })
  }

  /** Runs once the subclass has set its content view; AdsActivity hides the view when ads are off. */
  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    if (mIsAdvertisingDisabled != true) {
      findViewById<AdView>(getAdViewResourceId())?.loadAd(AdRequest.Builder().build())
    }
  }

  fun isConsentFormAvailable() = mConsentInformation.isConsentFormAvailable

  /** The ad settings option's onClick: the privacy options form. */
  fun onAdSettingsClick(view: View) {
    UserMessagingPlatform.showPrivacyOptionsForm(this) { error -> error?.let { Log.e(TAG, it.message) } }
  }
}
