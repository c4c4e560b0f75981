// Stand-in for Firebase's app (Google's servers, which this host can't reach): it keeps the
// application's context for Remote Config.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
  companion object {
    private var sInstance: FirebaseApp? = null

    fun initializeApp(context: Context): FirebaseApp =
      sInstance ?: FirebaseApp(context.applicationContext).also { sInstance = it }

    fun getInstance() = sInstance!!
  }
}
