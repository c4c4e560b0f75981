// Stand-in for Google Play services' fused location provider (Play services and a device, which
// this host lacks): the last known location comes from the platform's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
  fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient internal constructor(private val mContext: Context) {
  /** The newest of the providers' last known locations, null when there is none. */
  val lastLocation: Task<Location?>
    @SuppressLint("MissingPermission")
    get() {
      val manager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      return Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
    }
}
