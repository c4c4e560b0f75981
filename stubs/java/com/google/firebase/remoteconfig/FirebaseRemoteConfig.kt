// Stand-in for Firebase Remote Config (Google's server, which this host can't reach; the served
// client has no setDefaults(int)): the defaults come from an XML resource, and every fetch fails,
// so the values in force are the defaults.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor() {
  private val mDefaults = mutableMapOf<String, String>()

  /** Reads <defaultsMap><entry><key>…</key><value>…</value></entry>…</defaultsMap>. */
  fun setDefaults(resourceId: Int) {
    val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
    var key: String? = null
    while (parser.next() != XmlResourceParser.END_DOCUMENT) {
      if (parser.eventType != XmlResourceParser.START_TAG) continue
      when (parser.name) {
        "key" -> key = parser.nextText()
        "value" -> mDefaults[key!!] = parser.nextText()
      }
    }
  }

  fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> =
    Tasks.forException(FirebaseRemoteConfigException("No Remote Config server can be reached"))

  /** Nothing was fetched, so nothing is activated. */
  fun activate(): Task<Boolean> = Tasks.forResult(false)

  fun getString(key: String) = mDefaults[key] ?: ""

  fun getBoolean(key: String) = getString(key).toBoolean()

  companion object {
    private val sInstance = FirebaseRemoteConfig()

    fun getInstance() = sInstance
  }
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
