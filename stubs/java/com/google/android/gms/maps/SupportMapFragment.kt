// Stand-in for Google Maps' SupportMapFragment (Google Play services and a map renderer, which
// this host lacks): a fragment whose view is the plain view of its GoogleMap stand-in.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback {
  fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
  private var mMap: GoogleMap? = null
  private val mCallbacks = mutableListOf<OnMapReadyCallback>()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return GoogleMap(inflater.context).also { mMap = it }.view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    mCallbacks.forEach { it.onMapReady(mMap!!) }
    mCallbacks.clear()
  }

  /** Hands the map to the callback once the fragment's view exists. */
  fun getMapAsync(callback: OnMapReadyCallback) {
    mMap?.let { callback.onMapReady(it) } ?: mCallbacks.add(callback)
  }
}
