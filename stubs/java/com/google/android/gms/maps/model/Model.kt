// Stand-in for Google Maps' model classes (Google Play services, which this host lacks).
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Coordinates are kept as given, whereas Google Maps' LatLng clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Parcelable {
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeDouble(latitude)
    dest.writeDouble(longitude)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<LatLng> {
      override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
      override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
    }
  }
}

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
  val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)
}

data class CameraPosition(val target: LatLng, val zoom: Float) {
  companion object {
    fun fromLatLngZoom(target: LatLng?, zoom: Float) = CameraPosition(target!!, zoom)
  }
}

class MarkerOptions {
  var position: LatLng? = null
    private set

  fun position(latLng: LatLng) = apply { position = latLng }
}

class Marker internal constructor(val position: LatLng)
