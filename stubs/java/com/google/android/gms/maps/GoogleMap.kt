// Stand-in for Google Maps' GoogleMap and its camera (Google Play services and a map renderer,
// which this host lacks): it keeps the camera, markers and my-location settings that the app
// sets; its view is a plain solid area with a "my location" button while that button is enabled.
package com.google.android.gms.maps

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.log2
import kotlin.math.min

class GoogleMap internal constructor(context: Context) {

  fun interface OnMyLocationButtonClickListener {
    fun onMyLocationButtonClick(): Boolean
  }

  private val mMyLocationButton = Button(context).apply { text = "My location"; visibility = View.GONE }
  internal val view: View = FrameLayout(context).apply {
    setBackgroundColor(0xFFAAD3DF.toInt())
    addView(mMyLocationButton)
  }

  var isMyLocationEnabled = false
  val uiSettings = UiSettings(mMyLocationButton)
  var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
    private set
  val markers = mutableListOf<Marker>()

  fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
    mMyLocationButton.setOnClickListener { listener?.onMyLocationButtonClick() }
  }

  fun moveCamera(update: CameraUpdate) {
    cameraPosition = update.position
  }

  fun animateCamera(update: CameraUpdate) = moveCamera(update)

  fun addMarker(options: MarkerOptions): Marker = Marker(options.position!!).also { markers.add(it) }

  fun clear() = markers.clear()
}

class UiSettings internal constructor(private val mMyLocationButton: View) {
  var isMyLocationButtonEnabled = false
    set(value) {
      field = value
      mMyLocationButton.visibility = if (value) View.VISIBLE else View.GONE
    }
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
  fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)

  /** Centres the bounds, at the zoom whose 256-pixel world fits them in the padded size. */
  fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate {
    val sw = bounds.southwest
    val ne = bounds.northeast
    val pixelsPerDegree = min((width - 2 * padding) / (ne.longitude - sw.longitude), (height - 2 * padding) / (ne.latitude - sw.latitude))
    return CameraUpdate(CameraPosition(bounds.center, log2(pixelsPerDegree * 360 / 256).toFloat()))
  }
}
