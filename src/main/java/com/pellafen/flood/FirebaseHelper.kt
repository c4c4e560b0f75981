/*
 * Reads two remote-config values, a URL prefix and a boolean flag, for the rest of the app. Both
 * getters go through getConfig, which initializes Firebase on every call. On the first call it
 * also installs the XML defaults and starts one background fetch. Until that fetch succeeds and is
 * activated, callers get default or previously activated values.
 */
package com.pellafen.flood

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.TimeUnit

/** Wraps the interactions between the app and Firebase.  */
object FirebaseHelper {

    private const val REMOTE_CONFIG_URL_PREFIX_ID = "printToolUrlPrefix"
    private const val REMOTE_CONFIG_USE_CUSTOM_TM_ID = "useCustomTm"

    private var isInitialized = false

    private fun getConfig(context: Context) : FirebaseRemoteConfig {
        FirebaseApp.initializeApp(context)
        val config = FirebaseRemoteConfig.getInstance()
        if (!isInitialized) {
            isInitialized = true
            config.setDefaults(R.xml.config_defaults)
            // TimeUnit.HOURS.toSeconds(1) gives 3600, so values cached within the last hour are
            // reused instead of being fetched again.
            config.fetch(TimeUnit.HOURS.toSeconds(1))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Fetched values only take effect after activate, so a failed fetch leaves
                        // the earlier values in place.
                        config.activate()
                    }
                }
        }
        return config
    }

    fun getUrlPrefix(context: Context) : String {
        return getConfig(context).getString(REMOTE_CONFIG_URL_PREFIX_ID)
    }

    fun getShouldUseCustomTm(context: Context): Boolean {
        return getConfig(context).getBoolean(REMOTE_CONFIG_USE_CUSTOM_TM_ID)
    }
}
