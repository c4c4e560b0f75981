// Stand-in for the Places SDK (Google's server, which this host can't reach). It needs no key.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
  private var mInitialized = false

  fun initialize(context: Context, apiKey: String) {
    mInitialized = true
  }

  fun isInitialized() = mInitialized
}
