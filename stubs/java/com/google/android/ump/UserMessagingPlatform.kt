// Stand-in for Google's User Messaging Platform (ad consent; an ad service, not rebuilt here):
// a consent information update always succeeds with a form available, and the privacy options
// form is a plain dialog.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object UserMessagingPlatform {
  fun getConsentInformation(context: Context): ConsentInformation = ConsentInformation

  fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
    AlertDialog.Builder(activity)
      .setTitle("Privacy options")
      .setMessage("No ads are personalised here.")
      .setPositiveButton(android.R.string.ok, null)
      .setOnDismissListener { listener.onConsentFormDismissed(null) }
      .show()
  }
}

object ConsentInformation {
  fun interface OnConsentInfoUpdateSuccessListener {
    fun onConsentInfoUpdateSuccess()
  }

  fun interface OnConsentInfoUpdateFailureListener {
    fun onConsentInfoUpdateFailure(error: FormError)
  }

  var isConsentFormAvailable = false
    private set

  fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener) {
    isConsentFormAvailable = true
    onSuccess.onConsentInfoUpdateSuccess()
  }
}

class ConsentRequestParameters private constructor() {
  class Builder {
    fun build() = ConsentRequestParameters()
  }
}

class ConsentForm {
  fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
  }
}

class FormError(val message: String)
